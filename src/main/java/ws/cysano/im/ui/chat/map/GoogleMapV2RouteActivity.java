/*
 * Draws a driving route from the viewer's position to a position shared by a sender. The sender's
 * point is parsed from a "lng,lat,zoom" extra, and the screen finishes if it does not have three
 * parts. Once the map is ready, locateMe shows a loading dialog, registers for updates from the
 * best enabled provider, and takes a first position from the last known fix or a fixed fallback.
 * The first fix while the dialog is showing, or the 5-second handler timeout, dismisses the dialog
 * and calls drawRoute. drawRoute places both markers and draws the route as a red line after
 * fetching it on a background thread. A received level-2 locked message is deleted once, guarded
 * by messageDeleted, when the screen is left.
 */
package ws.cysano.im.ui.chat.map;

import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.chat.groupsend.SendMsgUtil;
import app.common.core.feature.chat.route.RouteFetcher;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.LoadingDialog;
import app.util.Logger;

import java.util.ArrayList;

import org.w3c.dom.Document;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GoogleMapV2RouteActivity extends FragmentActivity implements View.OnClickListener,
        OnMapReadyCallback {

    /**
     * The provider getBestProvider returned; null means none matched, and initLocation then
     * finishes the screen.
     */
    public String provider;

    public LoadingDialog loadingDialog = null;

    /**
     * Raw "lng,lat,zoom" string from the intent, as produced by the picker screen's returnResult.
     */
    public String senderPosition;

    public LatLng senderLatLng;

    public Double latitude;

    public Double longitude;
    public float senderZoom;

    public GoogleMap map;

    public LocationManager locationManager;
    public CameraPosition cameraPosition;

    /**
     * Start point of the route: first set from getMyLatLng, then replaced by every fix.
     */
    public LatLng myLatLng;

    public Location lastLocation;

    public ChatGroupMessage chatMessage;
    public boolean backPressed = false;
    /**
     * Makes markMessageRead a one-time action, since onStop, onDestroy and back can each call it.
     */
    public boolean messageDeleted = false;

    /**
     * Timeout path: the route is drawn from whatever myLatLng holds, which may be the last known
     * or the fixed fallback position.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The isFinishing check keeps drawRoute from touching the map of a screen that
                    // is closing.
                    if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                        loadingDialog.dismiss();
                        drawRoute();
                    }
                    break;
            }
        }
    };

    // delete a received level-2 locked message once it has been viewed
    public final void markMessageRead() {
        // Unlike the picker, there is no view-mode check here: any received (isSelf 0), level-2
        // message passed in "cgm" is deleted. kexinId must parse as a long.
        if (chatMessage != null && !messageDeleted && (chatMessage.isSelf == 0) && (chatMessage.lockLevel == 2)) {
            messageDeleted = true;
            ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId, chatMessage.kexinId,
                    chatMessage.isSelf, GoogleMapV2RouteActivity.this, chatMessage);
            SendMsgUtil.sendDelete(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
            setResult(12);
        }
    }

    // get latest location
    public final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;
                // Replaces the myLatLng taken in locateMe, which may be the fixed fallback.
                myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                Logger.logInfo("log", "Location changed : Lat: " + location.getLatitude() + " Lng: "
                        + location.getLongitude());
                // Only the first fix while the dialog is showing draws the route. Later fixes
                // update lastLocation and myLatLng only; the drawn route stays.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                    drawRoute();
                }
            }
        }

        public void onProviderDisabled(String provider) {
            // Provider被disable时触发此函数，比如GPS被关闭
        }

        public void onProviderEnabled(String provider) {
            // Provider被enable时触发此函数，比如GPS被打开
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // GPS状态变化时触发
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    System.out.println("Network location out of service\n");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    System.out.println("Network location temporarily unavailable\n");
                    break;
                case LocationProvider.AVAILABLE:
                    System.out.println("Network location available again\n");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.google_map_path);
        ((TextView) findViewById(R.id.common_title_tv)).setText(getString(R.string.chat_clip_location));
        initUi();

        // parseArguments needs extras that contain senderPosition; a split that does not give
        // exactly three parts ends the screen here.
        if (!parseArguments()) {
            Logger.logInfo("GoogleMapV2RouteActivity", "args error senderPos = " + senderPosition);
            finish();
            return;
        }

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.mapview);
        // Nothing location-related starts until onMapReady.
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location callbacks, which would otherwise keep reaching a destroyed screen.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // markMessageRead also runs here on every destroy; messageDeleted keeps it to one delete.
        markMessageRead();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {
            Logger.logInfo("GoogleMapV2RouteActivity", "map null");
            finish();
            return;
        }
        // Turns on the map's own my-location layer; the route itself uses myLatLng.
        map.setMyLocationEnabled(true);
        locateMe();
        // A null provider has already called finish inside initLocation; this only logs it.
        if (provider == null) {
            Logger.logInfo("GoogleMapV2RouteActivity", "provider null");
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!backPressed)
            markMessageRead();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissLoading();
    }

    /**
     * For example "118.75,31.97,15" gives longitude 118.75, latitude 31.97 and zoom 15. The zoom
     * must be integer text, since "15.5" makes Integer.parseInt throw NumberFormatException, and
     * non-numeric parts throw the same way.
     */
    public final boolean parseArguments() {
        Bundle bundle = getIntent().getExtras();
        senderPosition = bundle.getString("senderPosition");
        chatMessage = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");

        String[] sLocations = senderPosition.split(",");
        if (null != sLocations && sLocations.length == 3) {
            latitude = Double.parseDouble(sLocations[1]);
            longitude = Double.parseDouble(sLocations[0]);
            senderZoom = Integer.parseInt(sLocations[2]);
            senderLatLng = new LatLng(latitude, longitude);
            return true;
        } else {
            return false;
        }

    }

    // show Dialog
    public final void showLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        initLocation();
        if (provider == null) {
            return;
        }

        handler.sendEmptyMessageDelayed(1, 5 * 1000);
    }

    /**
     * myLatLng is set after registration; fixes arrive later on the main thread and overwrite it.
     */
    public final void locateMe() {
        showLoadingDialog();
        if (provider == null) {
            return;
        }

        myLatLng = getMyLatLng();
    }

    /**
     * Reuses lastLocation when the listener has set it, otherwise asks getLastKnownLocation. The
     * fixed fallback is also stored in lastLocation, so later calls return it too.
     */
    public final LatLng getMyLatLng() {
        if (lastLocation == null) {
            lastLocation = getLastKnownLocation(this);
        }
        // falls back to fixed coordinates when no location is known
        if (lastLocation != null) {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
            lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
            lastLocation.setLatitude(31.9781161);
            lastLocation.setLongitude(118.7567787);
            return new LatLng(31.9781161, 118.7567787);
        }
    }

    /**
     * move camera to target location
     */
    public final void moveCamera(LatLng latlng) {
        // Clearing removes earlier markers and route lines, so drawRoute must add its markers
        // after this call.
        map.clear();
        // Move the camera to the location with a zoom of 13.
        cameraPosition = new CameraPosition.Builder().target(latlng).zoom(13).bearing(0).tilt(30).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public final void dismissLoading() {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Nulling the dialog makes both the listener's check and the handler's check fail, so
        // after a pause neither a later fix nor the timeout draws the route.
        loadingDialog = null;
    }

    @SuppressWarnings("deprecation")
    public final void initLocation() {
        // set locationManager object
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // check the Providers
        boolean isGpsProvier = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGpsProvier) {
            Logger.logInfo("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
        }
        if (!isNetworkProvider) {
            Logger.logInfo("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
        }
        Criteria criteria = createCriteria();
        // Passing true limits the choice to enabled providers that match the criteria.
        provider = locationManager.getBestProvider(criteria, true);
        Logger.logInfo("requestLocationUpdates provider", "provider = " + provider);
        if (provider == null) {
            finish();
            return;
        }

        // Zero time and zero distance ask for every update the provider delivers.
        final long minTime = 0l;
        final float minDistance = 0.0f;
        locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
    }

    public final Criteria createCriteria() {
        Criteria criteria = new Criteria();

        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;

    }

    /**
     * Relies on myLatLng being non-null, which locateMe ensures through the fallback. The camera
     * centers on the viewer, with a red marker for the viewer and a green one for the sender.
     */
    public final void drawRoute() {
        moveCamera(myLatLng);
        addMarker(myLatLng, false);
        addMarker(senderLatLng, true);

        // The route is fetched off the main thread; its line is drawn back on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RouteFetcher fetcher = new RouteFetcher();
                Document doc = fetcher.fetchRouteDocument(myLatLng, senderLatLng, "driving");
                // With no route document the two markers stay and no line is drawn.
                if (doc == null) {
                    return;
                }
                final ArrayList<LatLng> points = fetcher.parseRoutePoints(doc);

                // Map objects may only be changed on the main thread, so the line is added from
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);

                        for (int i = 0; i < points.size(); i++) {
                            rectLine.add(points.get(i));
                        }

                        map.addPolyline(rectLine);
                    }
                });
            }
        }).start();
    }

    public final void addMarker(LatLng latlng, boolean isSender) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latlng);
        if (isSender) {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        }
        map.addMarker(markerOptions);
    }

    // get lastknown location
    public final Location getLastKnownLocation(Context context) {
        // GPS is tried first and the network provider only when GPS has no stored fix; the result
        // is also written to lastLocation.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); // gps location

        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); // network location
        }
        return lastLocation;
    }

    /**
     * Back deletes a locked message once and sets backPressed so onStop does not try again.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                markMessageRead();
                backPressed = true;
                finish();
                break;
            default:
                break;
        }

    }

    public final void initUi() {
    }

}
