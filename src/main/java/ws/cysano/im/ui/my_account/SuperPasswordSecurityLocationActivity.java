/*
 * Lets the user pick a geo-fence square on a Google map, then sends a change-super-password
 * command whose latitude and longitude fields are that square's grid indices. The first network
 * location, or a searched point passed in the intent, is snapped to a 0.0018-degree grid, drawn as
 * a square and stored on the application object; zoom changes can re-snap it. The Next button
 * checks that a location was stored and, after a confirmation dialog, opens
 * SuperPasswordInputAlertContentActivity, forwarding its OK result. Broadcasts drive the rest: a
 * GET_SPACEURL reply triggers the command, which re-wraps a random key under a password-derived
 * and a location-derived key, and a MODIFY_SUPERPASSWORD success either uploads the key file and
 * space URL or finishes directly.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.config2.KeyInfoIndex;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import j.a.a.g.crypto.AesCipher;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.locale.LocaleFileWriter;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.view.MapRectView;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

/**
 * Implements OnMapReadyCallback so the fragment requested in readIntentExtras reports back through
 * onMapReady, and OnClickListener for the title-bar back and Next areas.
 */
public class SuperPasswordSecurityLocationActivity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {

    private RelativeLayout googleMapLayout;
    private RelativeLayout baiduMapLayout;
    private RelativeLayout showLocationLayout;

    private GoogleMap googleMap;
    private LocationManager locationManager;

    private LoadingDialog progressDialog;
    private TextView titleRightText;
    private String userEmail = "";
    private String fromAction;
    private boolean fromSearch;
    private double searchLatitude;
    private double searchLongitude;

    /**
     * Cleared by the first non-null location update, so later updates are ignored and the listener
     * is removed after one reading.
     */
    private boolean firstLocationPending = true;
    /**
     * When true, a successful connection indication (handler message 100000) resends the
     * change-super-password command.
     */
    private boolean changePasswordOnConnect;

    private UserSession session;
    private IClientInstance clientInstance;
    private Jucore jucore;
    private String spaceUrl; // from service return
    private String encryptedKeyOne; // random key encrypted with the password-derived key
    private String encryptedKeyTwo; // random key encrypted with the location-derived key
    private String emailMd5Source; // bound email
    /**
     * Counts failures in onConnectFailed; the first two show the retry dialog 7, the third and
     * later show dialog 8.
     */
    private int retryCount = 0;
    /**
     * IDs passed to showWarningDialog; ids 7, 8 and 10 are used there as bare literals.
     */
    private final int dialogSecurityWarning = 0;

    private final int dialogVerifyFail = 2;
    private final int dialogMasterWarning = 3;
    private final int dialogPasswordWarning = 4;
    private final int dialogWarningFive = 5;
    private final int dialogWarningSix = 6;
    private final int dialogLocationWarning = 9;

    /**
     * Left-time value from a failed MODIFY_SUPERPASSWORD broadcast (errCode 80853); it chooses
     * between dialogs 4 and 5.
     */
    private int leftTimeSeconds;
    /**
     * Hours left, rounded up from the extra_left_hour value, shown in the master-password warning
     * dialog.
     */
    private int remainingHours;

    /**
     * Set by encryptKeysVersion1 after keys.txt is written; on MODIFY_SUPERPASSWORD success it
     * sends the flow to uploadSpaceUrl instead of finishing at once.
     */
    private boolean keysUploaded = false;
    private boolean useGpsFirst = true;
    /**
     * In search mode, lets the first location callback reveal the Next button once; later
     * callbacks do nothing.
     */
    private boolean retryLocation = true;
    private MapRectView squareView;
    private MapRectView googleSquareView;

    /**
     * Zoom for the next camera move; mapZoomSaved is the last accepted zoom, restored when the
     * user zooms outside 13 to 16.
     */
    private float mapZoom = 15;
    private float mapZoomSaved = 15;

    private CameraPosition cameraPosition;

    /**
     * The first location update received, kept after the listener is removed.
     */
    private Location currentLocation;
    /**
     * Message 1 dismisses the waiting dialog; message 100000 carries a ClientConnectedIndication
     * under the key connect.
     */
    private Handler handler = new ActivityHandler(this);
    /**
     * Registered in onResume and unregistered in onPause, so these broadcasts are handled only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(intent
                    .getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing errCode reads as -1 and falls to the default case, leaving the page as
                // it is.
                int errCode = intent.getIntExtra(
                        "errCode", -1);

                switch (errCode) {
                    // Persists UserSession.loadContacts, which changeSuperPasswordRequest set to
                    // the newly built secure cookie.
                    case 0:
                        // save to my account
                        AccountHelper.saveString(
                                SuperPasswordSecurityLocationActivity.this,
                                UserSession.getInstance().loadContacts);
                        // save space url.
                        if (keysUploaded) {
                            // Keys were generated by encryptKeysVersion1, so keys.txt and the
                            // space URL are uploaded first; the SET_SPACEURL reply then finishes
                            // the page.
                            uploadSpaceUrl(context);
                        } else {
                            // Finishes before starting the upload thread; the thread receives
                            // getSlideshowSettings, which changeSuperPasswordRequest set to the
                            // triple-MD5 token, and the bound email re-read from settings.
                            finishAndReturn();
                            emailMd5Source = SettingTable.getStringSetting(PreferenceStore.bindedEmail, SuperPasswordSecurityLocationActivity.this);
                            new CloudKeyUploadThread(SuperPasswordSecurityLocationActivity.this, UserSession.getInstance().getSlideshowSettings, emailMd5Source).start();
                        }
                        break;
                    case 80853:
                        leftTimeSeconds = intent.getIntExtra("extra_left_time", -1);
                        // A left-time value of 3 or more shows dialog 4, anything lower shows
                        // dialog 5, and the verify-fail toast follows in both cases.
                        if (leftTimeSeconds >= 3) {
                            showWarningDialog(dialogPasswordWarning);
                        } else if (leftTimeSeconds >= 1) {
                            showWarningDialog(dialogWarningFive);
                        } else {
                            showWarningDialog(dialogWarningFive);
                        }
                        showWarningDialog(dialogVerifyFail);
                        break;
                    case 80865:
                        // The seconds value is rounded up to whole hours, e.g. 5400 gives 1.5 and
                        // then 2; the -1 default gives 0.
                        remainingHours = (int) Math.ceil(intent.getIntExtra("extra_left_hour", -1) / 3600.0);
                        showWarningDialog(dialogMasterWarning);
                        break;

                    default:
                        break;
                }


            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                //after setSpaceUrl, finish current page and return.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // Only errCode 0 finishes; any other code just dismisses the dialog and leaves the
                // page open.
                if (errCode == 0) {
                    finishAndReturn();
                }
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // The secure cookie is kept in spaceUrl and later split on dots in
                    // changeSuperPasswordRequest; the separate space URL is saved to settings only
                    // when present.
                    spaceUrl = intent.getStringExtra("extra_user_secure_cookie");
                    String url = intent.getStringExtra("extra_user_space_url");
                    if (url != null) {
                        SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, url, context);
                    }
                    AccountHelper.saveString(SuperPasswordSecurityLocationActivity.this, spaceUrl);
                    // The command is built only after the cookie arrives, because the key
                    // re-wrapping reads its version, salt and encrypted key fields.
                    changeSuperPasswordRequest();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password_security_location_layout);

        ((TextView) findViewById(R.id.common_title_tv)).setText(R.string.Key_6415_set_up_geo_fence);

        // userEmail receives the phone code of the SIM country detected by PhoneCallUtil.
        userEmail = PhoneCallUtil.detectSimCountry(this).phoneCode;

        bindViews();

        // Must follow bindViews, because readIntentExtras sets the visibility of layouts that
        // bindViews looks up.
        readIntentExtras();
    }

    private void bindViews() {
        googleMapLayout = (RelativeLayout) findViewById(R.id.google_map_rl);
        baiduMapLayout = (RelativeLayout) findViewById(R.id.baidu_map_rl);
        showLocationLayout = (RelativeLayout) findViewById(R.id.set_super_password_show_location_rl);
        titleRightText = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightText.setText(R.string.Key_5159_next);
        squareView = (MapRectView) findViewById(R.id.square_view);
        googleSquareView = (MapRectView) findViewById(R.id.google_square_view);

    }

    private void readIntentExtras() {

        Intent intent = getIntent();
        // The from extra decides later whether dialog 10 passes modifypwd on to the next activity.
        fromAction = intent.getStringExtra("from");
        fromSearch = intent.getBooleanExtra("search", false);
        // Searched coordinates are read only in search mode and default to 0 when absent.
        if (fromSearch) {
            searchLatitude = intent.getDoubleExtra("latitude", 0);
            searchLongitude = intent.getDoubleExtra("longitude", 0);
        }

        session = UserSession.getInstance();
        jucore = Jucore.getInstance();
        // The client instance is fetched again in onResume in case Jucore hands out a different
        // one.
        clientInstance = jucore.getClientInstance();
        emailMd5Source = SettingTable.getStringSetting(PreferenceStore.bindedEmail,this);


        googleMapLayout.setVisibility(View.VISIBLE);
        // Only the Google map layout is used; the other map layout is hidden.
        baiduMapLayout.setVisibility(View.GONE);

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // The map arrives asynchronously in onMapReady, which starts location updates and sets the
        // camera listener.
        fragment.getMapAsync(this);


        // The loading dialog stays up until the first location arrives or the 5-second timeout
        // posts message 1.
        showProgressDialog();
        // The result is ignored here; onClick checks storage again before moving on.
        FileUtils.isStorageReady(this);
    }

    /**
     * Called from onMapReady before any camera move, so the first square is shown at zoom 14
     * instead of the field default 15.
     */
    private void resetMapZoom() {
        mapZoom = 14;
        mapZoomSaved = 14;
    }

    private void showProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(true);
        // Cancelable, so the user can close it before a location arrives.
        progressDialog.show();

        // dismiss the waiting dialog if no location arrives within 5 seconds
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Static and holding a SoftReference so a delayed message does not keep the activity strongly
     * reachable; messages are dropped once the activity is collected or finishing.
     */
    public static class ActivityHandler extends Handler {

        public SoftReference<SuperPasswordSecurityLocationActivity> activityReference;

        public ActivityHandler(SuperPasswordSecurityLocationActivity activity) {
            activityReference = new SoftReference<SuperPasswordSecurityLocationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SuperPasswordSecurityLocationActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.dismissWaitingDialog();
                    break;
                case 100000:
                    Bundle bundle1 = msg.getData();
                    ClientConnectedIndication indication = (ClientConnectedIndication) bundle1
                            .getSerializable("connect");
                    // Only a zero result counts as connected, and the resend additionally needs
                    // changePasswordOnConnect.
                    if (indication.result == 0) {
                        if (activity.changePasswordOnConnect) {
                            activity.changeSuperPasswordRequest();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();

        // Chooses the callback class by package; both get the handler, which handles a connection
        // indication as message 100000.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback myVaultClientInstCallback = new MyVaultClientInstCallback(this);
            myVaultClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myVaultClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }

        clientInstance = jucore.getClientInstance();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the onResume registrations, so neither the callback nor the receiver fires while
        // paused.
        jucore.unRegistInstCallback();
        unregisterReceiver(receiver);
        SoftInputUtil.hideSoftInput(this);
        KexinApp app = (KexinApp) getApplication();
        // Also stops the pending timeout, and may show the location warning if no location has
        // been stored.
        dismissWaitingDialog();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener in case the first location update never came; after one arrives the
        // listener is already removed.
        if (this.locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the soft keyboard when the user touches outside a focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_SPACEURL");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        if (googleMap != null) {
            resetMapZoom();
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Location updates start only once the map exists, because the first update draws on
            // it.
            requestLocationUpdates2();

            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition newPosition) {
                    // A zoom outside 13 to 16 is undone by animating back to mapZoomSaved, e.g.
                    // pinching out to 12 returns to the last accepted zoom such as 14.
                    if (newPosition.zoom < 13.0f || newPosition.zoom > 16.0f) {
                        SuperPasswordSecurityLocationActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoomSaved));
                        return;
                    }
                    // Re-snaps only while the static MapRectView.highlighted flag is true;
                    // moveCameraToLocation sets it false, so the camera animation it starts does
                    // not re-enter this branch.
                    if (MapRectView.highlighted) {
                        mapZoomSaved = newPosition.zoom;
                        mapZoom = newPosition.zoom;
                        LatLng position = newPosition.target;
                        // The camera target becomes a Location so it can go through the same
                        // snapping path as a real reading; the provider name only labels it.
                        Location location = new Location(LocationManager.GPS_PROVIDER);
                        location.setLatitude(position.latitude);
                        location.setLongitude(position.longitude);
                        handleLocation(location);
                    }
                }
            });

            // In search mode the square is placed on the passed coordinates; network updates still
            // run, but onLocationChanged ignores them.
            if (fromSearch) {
                moveToCurrentLocation();
            }
        }
    }

    /**
     * Moves to the coordinates passed by the search intent, not to a device reading.
     */
    private void moveToCurrentLocation() {
        Location searchLocation = new Location(LocationManager.GPS_PROVIDER);
        searchLocation.setLatitude(searchLatitude);
        searchLocation.setLongitude(searchLongitude);
        moveCameraToLocation(searchLocation);
    }

    private void requestLocationUpdates2() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The best provider is computed only for the log line; the request below always uses the
        // network provider.
        String provider = locationManager.getBestProvider(buildLocationCriteria(),
                true);
        Logger.logInfo("requestLocationUpdates provider", "provider = " + provider);
        // Registers for network updates every 500 ms with no distance limit when that provider
        // exists and is enabled; otherwise nothing is registered and the 5-second timeout ends the
        // wait.
        if (locationManager.getAllProviders().contains((android.location.LocationManager.NETWORK_PROVIDER))
                && locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    android.location.LocationManager.NETWORK_PROVIDER, 500, 0,
                    locationListener);
        } else {
            Logger.logInfo("SuperPasswordSecurityLocationActivity", "no register");
        }
    }

    private Criteria buildLocationCriteria() {
        // Fine accuracy, low power, no cost, altitude or bearing; used only to pick the logged
        // provider.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return criteria;
    }

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Re-registers the same listener for network updates on each status change, then logs
            // the new status.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0,
                    locationListener);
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

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // In search mode readings never move the square; the first one only reveals the Next
            // button.
            if (fromSearch) {
                if (retryLocation) {
                    retryLocation = false;
                    showTitleRightView();
                }

                return;
            }

            if (location == null) {
                return;
            }

            // Only the first non-null reading is used; the flag is cleared at once so later
            // callbacks skip this block.
            if (firstLocationPending) {

                showTitleRightView();
                firstLocationPending = false;

                currentLocation = location;
                Logger.logInfo("log", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());

                if (currentLocation != null) {
                    if (locationManager != null) {
                        // Stops updates after the first reading so the square does not jump as the
                        // location refines.
                        locationManager.removeUpdates(locationListener);
                    }
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    // The timeout is replaced by an immediate message 1; it is only queued, so
                    // saveLocationToApp below runs before dismissWaitingDialog checks
                    // lastLatitude.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    handler.sendEmptyMessage(1);
                }

                saveLocationToApp(location);
                // Drawing needs the map; the grid indices are stored even if it is not ready yet.
                if (googleMap != null) {
                    handleLocation(currentLocation);
                }
            }
        }
    };

    private void showTitleRightView() {
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
    }

    /**
     * Toasts on a null location; otherwise delegates to moveCameraToLocation, which repeats the
     * same check.
     */
    private void handleLocation(Location location) {
        if (location == null) {
            Toast.makeText(SuperPasswordSecurityLocationActivity.this, "Location Failed", Toast.LENGTH_SHORT).show();
            return;
        }

        moveCameraToLocation(location);
    }

    private void saveLocationToApp(Location location) {
        KexinApp app = (KexinApp) getApplication();
        // Stores grid cell indices, not degrees: latitude 10.0001 gives ceil(100.0001 / 0.0018) =
        // ceil(55555.61) = 55556.
        app.lastLatitude = Math.ceil((location.getLatitude() + 90) / 0.0018);
        app.lastLongitude = Math.ceil((location.getLongitude() + 180) / 0.0018);
    }


    /**
     * Shows a dialog or toast by id; ids outside the listed cases do nothing.
     */
    public void showWarningDialog(int id) {
        switch (id) {
            case dialogSecurityWarning:
                MessageDialog dialog0 = new MessageDialog(this);
                dialog0.setTitle(R.string.warning);
                dialog0.setMessage(R.string.Key_5168_security_fences_warning_1);
                dialog0.setSingleButton(R.string.ok, null);
                dialog0.show();
                break;
            case dialogVerifyFail:
                ToastUtils.showToast(this, "password verify fail");
                break;
            case dialogMasterWarning:
                MessageDialog dialog2 = new MessageDialog(this);
                dialog2.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                // The rounded hour count from the 80865 broadcast is formatted into the message.
                dialog2.setMessageText(getString(R.string.Key_5106_master_password_login_box_warning_3_content, "" + remainingHours));
                dialog2.setSingleButton(R.string.cancel, null);
                dialog2.show();
                break;
            case dialogPasswordWarning:
                MessageDialog dialog4 = new MessageDialog(this);
                // The title differs depending on whether a super password is already set.
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog4.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                } else {
                    dialog4.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                }
                dialog4.setMessage(R.string.Key_5174_login_password_box_warning);
                dialog4.setSingleButton(R.string.ok, null);
                dialog4.show();
                break;

            case dialogWarningFive:
                MessageDialog dialog5 = new MessageDialog(this);
                dialog5.setTitle(R.string.warning);
                dialog5.setMessage(R.string.Key_5174_login_password_box_warning);
                dialog5.setSingleButton(R.string.ok, null);
                dialog5.show();
                break;
            case dialogWarningSix:
                MessageDialog dialog6 = new MessageDialog(this);
                dialog6.setTitle(R.string.warning);
                dialog6.setMessage(R.string.Key_5174_login_password_box_warning);
                dialog6.setSingleButton(R.string.ok, null);
                dialog6.show();
                break;

            case 7:
                MessageDialog dialog7 = new MessageDialog(this);
                dialog7.setTitle(R.string.net_error_title2);
                dialog7.setMessage(R.string.net_error2);
                // The OK button retries the connection through pingServer.
                dialog7.setSingleButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pingServer();
                    }
                });
                dialog7.show();
                break;

            case 8:
                MessageDialog dialog8 = new MessageDialog(this);
                dialog8.setTitle(R.string.net_error_title2);
                dialog8.setMessage(R.string.net_error3);
                dialog8.setNegativeButton(R.string.ok, null);
                dialog8.setPositiveButton(R.string.report, null);
                dialog8.show();
                break;
            case dialogLocationWarning:
                MessageDialog dialog9 = new MessageDialog(this);
                dialog9.setTitle(R.string.warning);
                dialog9.setMessage(R.string.Key_5291_get_location);
                dialog9.setSingleButton(R.string.ok, null);
                dialog9.show();
                break;


            case 10:
                MessageDialog dialog10 = new MessageDialog(this);
                dialog10.setTitle(R.string.warning);
                dialog10.setMessage(R.string.Key_6421_2nd_make_sure_fence);
                // Confirms the chosen fence, then opens the next input screen with request code 1,
                // which onActivityResult handles; modifypwd is passed on when this page was opened
                // with it.
                dialog10.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if ("modifypwd".equals(fromAction)) {
                            Intent intent = new Intent(SuperPasswordSecurityLocationActivity.this, SuperPasswordInputAlertContentActivity.class);
                            intent.putExtra("from", "modifypwd");
                            startActivityForResult(intent, 1);
                        } else {
                            Intent intent = new Intent(SuperPasswordSecurityLocationActivity.this, SuperPasswordInputAlertContentActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    }
                });
                dialog10.setNegativeButton(R.string.cancel, null);
                dialog10.show();
                break;
            default:
                break;
        }
    }

    /**
     * Removes any pending timeout first so the dialog is not dismissed twice, then warns if no
     * location was stored.
     */
    private void dismissWaitingDialog() {
        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }

        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
        KexinApp app = (KexinApp) getApplication();
        // A stored index is at least 1 for any latitude above -90, so 0 here means no location has
        // been saved yet.
        if (app.lastLatitude == 0 && !isFinishing()) {
            showWarningDialog(dialogLocationWarning);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Forwards the next screen's OK result and data to this page's caller; a cancel
                // leaves this page open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    /**
     * Ignored while finishing; retryCount 1 and 2 show dialog 7 with a retry button, and from 3 on
     * isSecondaryNumber becomes 4 and dialog 8 is shown.
     */
    private void onConnectFailed() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            retryCount++;
            if (retryCount > 2) {
                UserSession.getInstance().isSecondaryNumber = 4;
                showWarningDialog(8);
            } else {
                showWarningDialog(7);
            }
        }
    }

    /**
     * Pings with 10000 as the argument on the calling thread; isSecondaryNumber is 3 while
     * pinging, 1 after a successful connect and 0 on error codes -1 and -2, which count as a
     * failed attempt.
     */
    private void pingServer() {
        progressDialog.show();

        UserSession.getInstance().isSecondaryNumber = 3;
        PingRespond respond = clientInstance.Ping(10000);
        switch (respond.errorCode) {
            case 0:
                clientInstance.Connect(respond.bestServerPing, respond.nPort);
                UserSession.getInstance().isSecondaryNumber = 1;
                break;

            case -1:
            case -2:
                UserSession.getInstance().isSecondaryNumber = 0;
                onConnectFailed();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Double taps within the debounce window are dropped.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                // Next proceeds only with storage ready and a stored location; without a location
                // dialog 9 is shown instead of the confirmation dialog 10.
                if (FileUtils.isStorageReady(this)) {
                    KexinApp app = (KexinApp) getApplication();
                    if (app.lastLatitude == 0) {
                        showWarningDialog(9);
                        return;
                    }
                    showWarningDialog(10);
                }
                break;
        }
    }

    /**
     * Finishes the flow after a successful change: re-encrypts the main hint, optionally shows the
     * success page, sets RESULT_OK and clears temp files.
     */
    private void finishAndReturn() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        //refresh main hint in my account.
        AesStringCodec codec = new AesStringCodec();
        String encryptedMainHint = KexinUserTable.getMainHint(this);
        // The hint is decrypted with the current authToken and re-encrypted under the double MD5
        // of pendingToken; decryption must come first because the stored hint is read only once.
        byte[] hintRaw = codec.decryptBase64Aes(UserSession.getInstance().authToken, encryptedMainHint);
        String newMainHint = codec.encryptToBase64(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.getInstance().pendingToken)), hintRaw);
        KexinUserTable.setMainHint(this, newMainHint);


        // The success page is opened only when the session's isPaused flag is set.
        if (UserSession.getInstance().isPaused) {
            Intent it = new Intent(this, SetSuperPasswordSuccessActivity.class);
            startActivity(it);
        }
        setResult(RESULT_OK);
        FileUtils.clearTempFiles(this);
        finish();
    }

    /**
     * Builds and sends ChangeSuperPasswordCmd from session values, the stored grid indices and the
     * key material parsed from the secure cookie in spaceUrl.
     */
    private void changeSuperPasswordRequest() {
        KexinApp app = (KexinApp) getApplication();
        UserSession session = UserSession.getInstance();
        ChangeSuperPasswordCmd changeSuperPasswordCmd = new ChangeSuperPasswordCmd();

        // oldPasswordToken is the triple MD5 of pendingToken and is sent as passwordToken;
        // pendingTokenCalc is the double MD5, encrypted into the new cookie.
        String oldPasswordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));
        String pendingTokenCalc = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
        String deviceId = clientInstance.GetDeviceID(null, 0);
        long userId = clientInstance.GetUserID();
        changeSuperPasswordCmd.deviceId = deviceId;
        changeSuperPasswordCmd.userId = userId;
        changeSuperPasswordCmd.token = clientInstance.GetLoginToken();
        changeSuperPasswordCmd.emailMd5 = clientInstance.MD5Digest(emailMd5Source);
        changeSuperPasswordCmd.oldPasswordToken = clientInstance.MD5Digest(session.authToken);
        // Grid indices are sent as whole numbers, e.g. 55556.0 becomes "55556"; these must be set
        // before the key methods, which build the location secret from them.
        changeSuperPasswordCmd.latitude = String.valueOf((long) app.lastLatitude);
        changeSuperPasswordCmd.longitude = String.valueOf((long) app.lastLongitude);

        changeSuperPasswordCmd.radius = 1;

        byte[] encrypt = new AesCipher().encryptAesWithIv(session.backgroundUrl.getBytes(), KexinApp.keyMaterial);
        // gpsHint is the AES-with-IV encryption of session.backgroundUrl under
        // KexinApp.keyMaterial, encoded as URL-safe Base64 without line breaks.
        changeSuperPasswordCmd.gpsHint = Base64.encodeToString(encrypt, Base64.URL_SAFE | Base64.NO_WRAP);

        // Saved for CloudKeyUploadThread, which the MODIFY_SUPERPASSWORD success path starts.
        UserSession.getInstance().getSlideshowSettings = oldPasswordToken;

        if (spaceUrl != null) {
            // The cookie is dot-separated; KeyInfoIndex gives the positions of the version,
            // algorithm, salt and encrypted key fields.
            String[] securityCodes = spaceUrl.split("\\.");
            String version = securityCodes[KeyInfoIndex.VERSION];
            String algorithm = securityCodes[KeyInfoIndex.ALGORITHM];
            KeyManager keyManager = new KeyManager();
            // version2 cookies and six-field version1 cookies decrypt the existing random key and
            // re-wrap it; a three-field version1 cookie gets a fresh key and keys.txt.
            if ("version2".equals(version)) {
                decryptRandomKey(session, securityCodes, keyManager);
                encryptKeysVersion2(session, changeSuperPasswordCmd, keyManager);
            } else if ("version1".equals(version)) {
                if (securityCodes.length == 3) {
                    encryptKeysVersion1(session, changeSuperPasswordCmd, keyManager);
                } else if (securityCodes.length == 6) {
                    decryptRandomKey(session, securityCodes, keyManager);
                    encryptKeysVersion2(session, changeSuperPasswordCmd, keyManager);
                }
            }
        }

        try {
            // The new cookie has seven dot-separated fields: version2, 200, the encrypted token,
            // algver1, the salt and the two encrypted keys; URL-safe Base64 contains no dots, so
            // splitting on dots later recovers them.
            changeSuperPasswordCmd.secureCookie = "version2.200." + Base64.encodeToString(new AesCipher().encryptAesWithIv(pendingTokenCalc.getBytes(), KexinApp.keyMaterial), Base64.URL_SAFE | Base64.NO_WRAP) + ".algver1." +
                    session.initContacts + "." + encryptedKeyOne + "." + encryptedKeyTwo;

            Logger.logInfo("SuperPasswordSecurityLocationActivity", "change superpassword new secureCookie built");

            // Kept in the session so the MODIFY_SUPERPASSWORD success path can persist it; if
            // building fails, the exception is printed and loadContacts keeps its old value.
            UserSession.getInstance().loadContacts = changeSuperPasswordCmd.secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }
        changeSuperPasswordCmd.passwordToken = oldPasswordToken;
        // buildSecureQAs may return null, which is then sent as is.
        changeSuperPasswordCmd.secureQAs = buildSecureQAs();
        clientInstance.ChangeSuperPassword(0, 7, changeSuperPasswordCmd, 0);
    }

    /**
     * Returns a JSON array with a single object whose q and a are double-MD5 hashes of the
     * session's question and answer, or null if building throws.
     */
    private String buildSecureQAs() {

        UserSession session = UserSession.getInstance();
        JSONObject entry1 = null;
        try {
            entry1 = new JSONObject();
            entry1.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(session.question)));
            entry1.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(session.answer)));

            List entryList = new ArrayList();
            entryList.add(entry1);
            JSONArray qas = new JSONArray();
            qas.addAll(entryList);
            return qas.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void uploadSpaceUrl(Context context) {
        uploadKeysToCloud(context);

    }

    /**
     * Reuses the saved space URL or creates one from the bound email, saves it, sends it with the
     * URL-encoded triple-MD5 token, then uploads keys.txt in the background.
     */
    private void uploadKeysToCloud(Context context) {
        String url = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);
        if (TextUtil.isEmpty(url)) {
            url = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(emailMd5Source);
        }

        if (!TextUtil.isEmpty(url)) {
            SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, url, context);
            // Same triple-MD5 token as passwordToken in the change command.
            String tokenToSet = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));
            String emailNumberMd5 = clientInstance.MD5Digest(emailMd5Source);

            try {
                String encodedPwdToken = URLEncoder.encode(tokenToSet, "utf-8");
                Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, emailNumberMd5,
                        encodedPwdToken, url, 0);
                // The uploads run on a new thread so the retry loop does not block the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new AesKeyManager().generateAes256Key();

                        String uploadFlag = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, SuperPasswordSecurityLocationActivity.this);

                        // try the upload up to three times
                        for (int index = 0; index < 3 && !Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud(
                                StoragePaths.keyDirPath + "keys.txt", "keys.txt", null, null,
                                null, "text/plain", emailMd5Source, uploadFlag).completed; index++) {
                        }

                        // The flag is saved after the loop whether or not an attempt completed.
                        SettingTable.saveBooleanSetting("uploadCloud", true, SuperPasswordSecurityLocationActivity.this);
                    }

                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Shown only when neither a saved nor a newly created space URL is available.
            ToastUtils.showToast(SuperPasswordSecurityLocationActivity.this, "获取 spaceUrl失败");
        }


    }

    /**
     * Snaps the location to the 0.0018-degree grid, stores its indices, centres the camera on the
     * fence square and sizes the on-screen square view.
     */
    private void moveCameraToLocation(Location location) {
        if (location == null) {
            Toast.makeText(SuperPasswordSecurityLocationActivity.this, "Location Failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // Clears earlier map overlays before the new camera move.
        googleMap.clear();
        double lat = 0.0;
        double lng = 0.0;

        // square
        if (location != null) {
            // snap to a 0.0018-degree grid; adding 180 and 90 keeps the values positive.
            lng = Math.ceil((location.getLongitude() + 180) / 0.0018) * 0.0018 - 180;
            lat = Math.ceil((location.getLatitude() + 90) / 0.0018) * 0.0018 - 90;
        }

        saveLocationToApp(location);

        // Cleared so the camera listener does not re-snap during this animation.
        MapRectView.highlighted = false;

        // The target sits 0.0009 below and left of the snapped point, which is the centre of the
        // square drawn below.
        cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat - 0.0009, lng - 0.0009))
                .zoom(mapZoom)
                .bearing(0)
                .tilt(30)
                .build();


        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Corners run from 0.0018 above to 0.0036 below the snapped point in each axis, a square
        // three grid cells (0.0054 degrees) on a side.
        showMapRect(new LatLng(lat + 0.0018, lng + 0.0018),
                new LatLng(lat - 0.0018 * 2, lng + 0.0018),
                new LatLng(lat - 0.0018 * 2, lng - 0.0018 * 2),
                new LatLng(lat + 0.0018, lng - 0.0018 * 2));


    }

    /**
     * Projects the first two corners to screen points; their vertical gap is the square's height
     * in pixels, and the other two corners are projected but not used.
     */
    private void showMapRect(LatLng coordinate1,
                             LatLng coordinate2,
                             LatLng coordinate3,
                             LatLng coordinate4) {

        Projection projection = googleMap.getProjection();
        if (projection != null) {
            // google map

            Point point1 = projection.toScreenLocation(coordinate1);
            Point point2 = projection.toScreenLocation(coordinate2);

            Point point3 = projection.toScreenLocation(coordinate3);
            Point point4 = projection.toScreenLocation(coordinate4);
            // The second corner is further south, so it has the larger screen y; half the pixel
            // height goes to the square view.
            setMapRectDistance((point2.y - point1.y) / 2, googleSquareView);
            Logger.logInfo("SuperPasswordSecurityLocationActivity", "show google map rect y1 = " + point2.y + " y2 = " + point1.y);
        } else {
            Logger.logInfo("SuperPasswordSecurityLocationActivity", "projection null");
        }

    }

    private void setMapRectDistance(int distance, MapRectView mapRectView) {
        // Heights of 25 pixels or less, and a null view, leave the square view unchanged.
        if (mapRectView == null || distance <= 25) {
            return;
        }

        mapRectView.setDistance(distance);
        mapRectView.invalidate();
    }

    /**
     * Creates a fresh 128-bit random key, wraps it under a password-derived key and a
     * location-derived key, and writes a backup of a new 256-bit key to keys.txt.
     */
    private void encryptKeysVersion1(UserSession session, ChangeSuperPasswordCmd changeSuperPasswordCmd, KeyManager keyManager) {
        AesKeyManager keyGenerator = new AesKeyManager();
        byte[] rawKey = keyGenerator.generateAes128Key();

        // The 16-character random salt is stored as session.initContacts and later placed in the
        // cookie so decryptRandomKey can read it back.
        String passwordHash = TextUtil.randomString(16);
        session.initContacts = passwordHash;

        String oldPasswordTokenNew = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
        // Key one comes from the double MD5 of pendingToken, salted with the salt plus
        // session.apiKey, with session.initAll and 256 as the remaining arguments.
        byte[] aesKeyOne = keyManager.pbkdf2Bytes(oldPasswordTokenNew, (passwordHash + session.apiKey).getBytes(), session.initAll, 256);
        byte[] aesKeyOneEnc = new AesCipher().encryptAesWithIv(rawKey, aesKeyOne);
        encryptedKeyOne = Base64.encodeToString(aesKeyOneEnc, Base64.URL_SAFE | Base64.NO_WRAP);
        // Key two's secret joins email, grid latitude, grid longitude, question and answer with
        // underscores, so the same fence cell and answers reproduce it.
        String fallbackData = emailMd5Source + "_" + changeSuperPasswordCmd.latitude
                + "_" + changeSuperPasswordCmd.longitude + "_" + session.question
                + "_" + session.answer;

        String md5 = clientInstance.MD5Digest(fallbackData);
        session.fallbackSecret = md5;
        byte[] aesKeyTwo = keyManager.pbkdf2Bytes(md5, (passwordHash + session.apiSecret).getBytes(), session.keySalt, 256);
        byte[] aesKeyTwoEnc = new AesCipher().encryptAesWithIv(rawKey, aesKeyTwo);

        encryptedKeyTwo = Base64.encodeToString(aesKeyTwoEnc, Base64.URL_SAFE | Base64.NO_WRAP);

        // Save the encrypted master key to file:

        byte[] contentKey = keyGenerator.generateAes256Key();

        String encodeKey = Base64.encodeToString(rawKey, Base64.NO_WRAP);
        // The backup key is derived from the Base64 form of the random key and encrypts a new
        // 256-bit key with the non-IV encryptAes call.
        byte[] backUpKey = keyManager.pbkdf2Bytes(encodeKey, (passwordHash + session.backupKey).getBytes(), session.initBilling, 256);
        byte[] encBackUp = new AesCipher().encryptAes(contentKey, backUpKey);

        String backUpKeyEncoded = Base64.encodeToString(encBackUp, Base64.NO_WRAP);
        LocaleFileWriter fileWriter = new LocaleFileWriter();

        try {
            // A write failure is only printed; keysUploaded is still set below.
            fileWriter.writeFile(StoragePaths.keyDirPath, "keys.txt", backUpKeyEncoded);
        } catch (IOException e) {
            e.printStackTrace();
        }

        keysUploaded = true;
    }

    /**
     * Re-wraps session.avatarBytes under keys derived from pendingToken and the location secret;
     * decryptRandomKey must run first, since it sets both that key and session.initContacts.
     */
    private void encryptKeysVersion2(UserSession session, ChangeSuperPasswordCmd changeSuperPasswordCmd, KeyManager keyManager) {
        //Use random key to encrypt.

        byte[] rawKey = session.avatarBytes;
        String oldPasswordTokenNew = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
        byte[] aesKeyOne = keyManager.pbkdf2Bytes(oldPasswordTokenNew, (session.initContacts + session.apiKey).getBytes(), session.initAll, 256);
        byte[] aesKeyOneEnc = new AesCipher().encryptAesWithIv(rawKey, aesKeyOne);
        encryptedKeyOne = Base64.encodeToString(aesKeyOneEnc, Base64.URL_SAFE | Base64.NO_WRAP);
        String fallbackData = emailMd5Source + "_" + changeSuperPasswordCmd.latitude
                + "_" + changeSuperPasswordCmd.longitude + "_" + session.question
                + "_" + session.answer;

        String md5 = clientInstance.MD5Digest(fallbackData);
        session.fallbackSecret = md5;
        byte[] aesKeyTwo = keyManager.pbkdf2Bytes(md5, (session.initContacts + session.apiSecret).getBytes(), session.keySalt, 256);
        byte[] aesKeyTwoEnc = new AesCipher().encryptAesWithIv(rawKey, aesKeyTwo);
        encryptedKeyTwo = Base64.encodeToString(aesKeyTwoEnc, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Takes the salt from the cookie, derives a key from the double MD5 of session.superPassword
     * and decrypts the stored random key into session.avatarBytes.
     */
    private void decryptRandomKey(UserSession session, String[] securityCodes, KeyManager keyManager) {
        session.initContacts = securityCodes[KeyInfoIndex.SALT];

        byte[] aesKeyOne = keyManager.pbkdf2Bytes(clientInstance.MD5Digest(clientInstance.MD5Digest(session.superPassword)), (session.initContacts + session
                .apiKey).getBytes(), session.initAll, 256);

        byte[] rawKey = Base64.decode(securityCodes[KeyInfoIndex.ENCRYPTED_KEY], Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] masterKeyBytes = new AesCipher().decryptAes(rawKey, aesKeyOne);

        session.avatarBytes = masterKeyBytes;

        Logger.logError("randomkey", String.valueOf(session.avatarBytes));

        // When decryption yields null, a fresh 128-bit key is put in its place so
        // encryptKeysVersion2 still has a key to wrap.
        if (masterKeyBytes == null) {
            AesKeyManager aesCipher = new AesKeyManager();
            session.avatarBytes = aesCipher.generateAes128Key();
        }

    }
}
