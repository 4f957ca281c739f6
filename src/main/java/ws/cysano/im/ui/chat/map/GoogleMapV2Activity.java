/*
 * Lets the user pick a location on a Google map and send it back as an encrypted snapshot, or view
 * a location that was already shared. With no "from" extra, it asks the network provider for
 * location updates and shows a loading dialog with a 5-second timeout. The first fix, or the
 * timeout, is routed through handler message 1 to showLocation. Pressing done snapshots the map,
 * crops it and encrypts it to a timestamped file, then posts message 2 so returnResult hands back
 * the path and a "lng,lat,zoom" string. With "from" set, the point is parsed from that string, the
 * done button is hidden and no updates are requested. A received level-2 locked message is deleted
 * when the screen is left.
 */
package ws.cysano.im.ui.chat.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import user.profile.FileRecord;
import app.chat.groupsend.SendMsgUtil;
import app.chat.util.PhotoUtil;
import app.util.BitmapUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.telvivex.db.ChatGroupMessageTableOperation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

public class GoogleMapV2Activity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {
    public LoadingDialog loadingDialog = null;

    public GoogleMap map;
    public MsgDeleteBroadcastReceiver msgDeleteReceiver;

    public LocationManager locationManager;
    public ImageView relocationButton;
    public RelativeLayout topMenu;

    /**
     * Set only by showLocation, so it stays null until a location has been drawn; returnResult
     * then falls back to zoom 13.
     */
    public CameraPosition cameraPosition;
    public Intent intent;
    public MarkerOptions markerOptions;
    // current user; its record id is used to encrypt the map snapshot
    public FileRecord userInfo;

    /**
     * Written by buildSnapshotPath inside the snapshot callback and read by returnResult after
     * message 2 arrives.
     */
    public String mapPath;
    /**
     * Filled by the listener in pick mode or parsed from "from" in view mode; while it is null
     * returnResult refuses to return a result.
     */
    public Location location;
    public View mapView;
    /**
     * Defaults to -1 when the extra is absent; handed to the delete receiver so it can watch this
     * message.
     */
    public long msgId;
    /**
     * A "lng,lat" string of a shared location; non-null switches the screen to view-only mode.
     */
    public String from;
    public String fromActivity;

    /**
     * Set before leaving through back so that onStop does not run markMessageRead a second time;
     * markMessageRead itself has no guard against repeats.
     */
    public boolean backPressed = false;

    public ChatGroupMessage chatMessage;

    public final void initViews() {
        topMenu = (RelativeLayout) findViewById(R.id.top_menu);
        mapView = findViewById(R.id.mapview_relativelayout);
        relocationButton = (ImageView) findViewById(R.id.relocation_imageview);
        relocationButton.setOnClickListener(this);
        // In view mode the done button is hidden, so no snapshot can be taken.
        if (from != null) {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
        }
        updateTitle();
    }

    // delete a received level-2 locked message once it has been viewed
    public final void markMessageRead() {
        // Only in view mode, only for messages received from others (isSelf 0) and only at lock
        // level 2. kexinId must parse as a long or Long.parseLong throws NumberFormatException.
        if (from != null && chatMessage != null && (chatMessage.isSelf == 0) && (chatMessage.lockLevel == 2)) {
            ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId, chatMessage.kexinId,
                    chatMessage.isSelf, GoogleMapV2Activity.this, chatMessage);
            SendMsgUtil.sendDelete(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
            // Result code 12 is also what the route screen sets after the same deletion.
            setResult(12);
        }
    }

    /**
     * Message 1 comes either from the 5-second timeout or from the listener after a fix; message 2
     * comes from the snapshot callback once the file write has been tried.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Acting only while the dialog is showing keeps the location from being drawn
                    // twice: whichever of the fix and the timeout arrives first dismisses the
                    // dialog, and the later one does nothing.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        // If the timeout fires before any fix, location is still null and
                        // showLocation shows the "Location Failed" toast.
                        showLocation(location);
                    }
                    break;
                case 2:
                    returnResult();
                    break;
            }
        }
    };

    /**
     * Runs from onPause so that a pending timeout cannot draw on the map after the screen has gone
     * to the background.
     */
    public final void dismissLoading() {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // get latest location
    public final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                GoogleMapV2Activity.this.location = location;
                Logger.logInfo("log", "Location changed : Lat: " + location.getLatitude() + " Lng: "
                        + location.getLongitude());
                // Updates stop after the first fix, so each initLocation yields one fix; relocate
                // registers the listener again.
                if (GoogleMapV2Activity.this.location != null && locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
                // Dropping the pending 5-second message and posting message 1 at once shows the
                // fix right away, with no second draw later.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    handler.sendEmptyMessage(1);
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
        setContentView(R.layout.google_map);
        TextView titleTv = (TextView) findViewById(R.id.common_title_tv);
        TextView doneTV = (TextView) findViewById(R.id.common_title_right_tv);
        titleTv.setText(R.string.login_location_title);
        (findViewById(R.id.common_title_right_tv_rl)).setVisibility(View.VISIBLE);
        doneTV.setText(R.string.done);

        // Its recordId is the key passed to encryptThumb when the snapshot is written.
        userInfo = UserSession.getInstance().getCurrentUser();

        intent = getIntent();
        from = intent.getStringExtra("from");
        //锁定的map
        fromActivity = intent.getStringExtra("fromActivity");
        msgId = intent.getLongExtra("msgId", -1);
        chatMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
        initViews();

        // Location updates are requested only in pick mode; view mode takes its point from "from".
        if (from == null) {
            initLocation();
        }

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.mapView);
        // onMapReady runs later, and the point is drawn only from there, because showLocation
        // needs map.
        supportMapFragment.getMapAsync(this);
        //监听消息被删除
        msgDeleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId);
        msgDeleteReceiver.registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (msgDeleteReceiver != null) {
            unregisterReceiver(msgDeleteReceiver);
        }
    }

    /**
     * Called once the map is available: sets the normal map type and shows the location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null map finishes the screen, since every later step draws on it.
        map = googleMap;
        if (map == null) {
            Logger.logInfo("GoogleMapV2Activity", "map null");
            finish();
            return;
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        locateFromCoords();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Leaving by any path other than back, such as home or another screen, also deletes the
        // locked message.
        if (!backPressed)
            markMessageRead();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        markMessageRead();
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissLoading();
    }

    public final void returnResult() {
        // saveSuccess starts true and becomes false only after a failed write. Without a location
        // a toast is shown instead of a result, and the screen finishes in both cases.
        if (location != null && saveSuccess) {
            intent = new Intent(this, ChatListViewActivity.class);
            intent.putExtra("mapPath", mapPath);
            // The camera is re-read from the map only after showLocation has run, so any zoom the
            // user has made is included. For example, longitude 116.4, latitude 39.9 and zoom 15.7
            // give "116.4,39.9,15", because the cast truncates. The route screen splits this same
            // lng,lat,zoom order.
            if (cameraPosition != null && map != null) {
                cameraPosition = map.getCameraPosition();
            }
            intent.putExtra("position", location.getLongitude() + "," + location.getLatitude() + "," + (cameraPosition != null ? (int) cameraPosition.zoom : 13));
            Logger.logInfo("GoogleMapV2", "" + location.getLongitude() + "," + location.getLatitude() + "," + (cameraPosition != null ? (int) cameraPosition.zoom : 13));
            setResult(RESULT_OK, intent);
        } else {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.chat_map_invalidate), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * The name is the current time to the second plus ".dat", so two snapshots taken in the same
     * second share one path. The directory is created if it does not exist, and mapDir and the
     * name are joined directly with no separator added.
     */
    public String buildSnapshotPath() {
        String mapSaveRootPath = StoragePaths.mapDir;
        String mapFileName =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()) + ".dat";
        File file = new File(mapSaveRootPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        new File(mapSaveRootPath, mapFileName);
        mapPath = (mapSaveRootPath + mapFileName);
        return mapPath;
    }

    public boolean saveSuccess = true;

    /**
     * Runs on done. With a null map nothing happens: no file, no result, and the screen stays
     * open.
     */
    public void takeSnapshot() {

        GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {

            public void onSnapshotReady(Bitmap bmp) {
                try {
                    String path = buildSnapshotPath();

                    Bitmap bitmap = cropCenter(bmp);
                    try {
                        // The file is created empty first; encryptThumb then writes the JPEG bytes
                        // of the crop, encrypted with the user's recordId.
                        new File(path).createNewFile();

                        byte[] data = BitmapUtils.toJpegBytes(bitmap);
                        new LocalCrypto().encryptThumb(data, path, userInfo.recordId);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        saveSuccess = false;
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        saveSuccess = false;
                    }
                    // Sent even after a failed write so that returnResult can see saveSuccess and
                    // report it. An exception other than an IOException skips this line, reaches
                    // the outer catch, and leaves the screen open.
                    handler.sendEmptyMessage(2);
                    // Both bitmaps are recycled after the bytes have been written, since neither
                    // is used again.
                    PhotoUtil.recycleBitmap(bmp);
                    PhotoUtil.recycleBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (map != null) {
            map.snapshot(snapshotCallback);
        }
    }

    /**
     * Cuts a 200x200 square around the bitmap's center. For a 1080x1920 snapshot, retX = 440 and
     * retY = 860, so the crop covers x 440..640 and y 860..1060. A bitmap narrower or shorter than
     * 200 gives a negative offset, and Bitmap.createBitmap throws IllegalArgumentException.
     */
    public static Bitmap cropCenter(Bitmap bmp) {
        int w = bmp.getWidth(); // 得到图片的宽，高
        int h = bmp.getHeight();
        int retX = w / 2 - 100;
        int retY = h / 2 - 100;

        Bitmap bitmap = Bitmap.createBitmap(bmp, retX, retY, 200, 200);

        return bitmap;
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
        String provider = locationManager.getBestProvider(criteria, true);
        Logger.logInfo("requestLocationUpdates provider", "provider = " + provider);
        // updates always come from the network provider; the best provider is only logged
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
    }

    /**
     * Asks for fine accuracy, low power, no cost, and no bearing or altitude; in this class the
     * result is only used to log a provider name.
     */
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

    public final void showLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        // Schedules the timeout as message 1; the listener removes it if a fix comes first.
        handler.sendEmptyMessageDelayed(1, 5 * 1000);
    }

    /**
     * In pick mode the listener is registered again, because it unregisters itself after each fix;
     * then the loading dialog and timeout start over. In view mode the parsed point is just drawn
     * again.
     */
    public final void relocate() {
        if (from == null) {
            initLocation();
        }
        locateFromCoords();
    }

    /**
     * Pick mode only starts waiting; the point is drawn later by the handler. View mode needs at
     * least two comma-separated numbers, for example "116.4,39.9" giving longitude 116.4 and
     * latitude 39.9. Fewer parts throw ArrayIndexOutOfBoundsException, and a third part is
     * ignored.
     */
    public final void locateFromCoords() {
        if (from == null) {
            showLoadingDialog();
        } else {
            String[] times = from.split(",");
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(times[1]));
            location.setLongitude(Double.parseDouble(times[0]));
            showLocation(location);
        }
    }

    /**
     * The title shows only when fromActivity is non-empty.
     */
    public final void updateTitle() {
        //锁定的map
        if (fromActivity == null || "".equals(fromActivity)) {
            findViewById(R.id.common_title_tv).setVisibility(View.GONE);
        } else {
            findViewById(R.id.common_title_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.common_title_tv)).setText(R.string.chat_clip_location);
        }
    }

    public final void showLocation(final Location location) {
        if (location == null) {
            Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
        } else {
            // Clearing first keeps one pin on the map after each relocate.
            map.clear();
            markerOptions = new MarkerOptions();
            double longitude = 0.0;
            double latitude = 0.0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            LatLng coords = new LatLng(latitude, longitude);
            markerOptions.position(coords);
            markerOptions.draggable(false);
            markerOptions.visible(true);
            // An anchor of 0.5,0.5 puts the center of the pushpin icon, not its bottom, on the
            // point.
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin));
            map.addMarker(markerOptions);
            // Move the camera to the location with a zoom of 13.
            cameraPosition = new CameraPosition.Builder().target(coords).zoom(13).bearing(0).tilt(30).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Back deletes a locked message and sets backPressed before finishing; relocate draws the
     * point again; done starts the snapshot flow.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                markMessageRead();
                backPressed = true;
                finish();
                break;
            case R.id.relocation_imageview:
                relocate();
                break;
            case R.id.common_title_right_tv_rl:
                takeSnapshot();
                break;
            default:
                break;
        }
    }

}
