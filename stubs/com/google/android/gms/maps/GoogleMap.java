// Stand-in for Google Maps' map (play-services-maps; Play services draws it, a program on the phone
// that can't be had here). It keeps the camera the app moves; map type, markers, polylines, settings
// and my-location it takes, as nothing is drawn here. A camera move ends, as on a phone, with the
// camera listener called on the main thread; its projection maps points with that camera onto its
// view (Web Mercator, 256 dp tiles); a snapshot is a bitmap of the view's size in one solid colour.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraChangeListener cameraListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void clear() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        final CameraPosition moved = camera;
        main.post(new Runnable() {
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChange(moved);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view);
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0xE5, 0xE3, 0xDF));
        main.post(new Runnable() {
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
