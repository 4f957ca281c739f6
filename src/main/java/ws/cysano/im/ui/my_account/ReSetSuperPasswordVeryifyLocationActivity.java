/*
 * Runs the geofence check for resetting the master password: it finds the device's position, snaps
 * it to a grid cell, shows that cell on a Google map, and sends the cell to the server when the
 * user taps Next. Startup runs onCreate, initViews, then initData, which picks a map layout; the
 * Google path continues in onMapReady, requestGoogleLocation and locationListener. The application
 * object's lastLatitude and lastLongitude hold the snapped cell indexes, and checkLocation reads
 * them. ActivityHandler, superPasswordReceiver and onActivityResult handle the results: success
 * opens the next reset screen, and failure may retry once with converted coordinates.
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
import android.view.View;
import android.view.Window;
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

import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import app.chat.util.EmptyHolder;
import app.ui.dialog.MessageDialog;
import app.util.locale.LocaleUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.my_account.view.MapRectView;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

public class ReSetSuperPasswordVeryifyLocationActivity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {
	/**
	 * Decimal string of the index returned by the question picker (request 3); onClick copies it
	 * into the session's question field before checking location.
	 */
	public String securityQuestionIndex;
	public Jucore jucore;
	public IClientInstance clientInstance;
	public EmptyHolder settings;
	public LoadingDialog loadingDialog = null;
	public UserSession account = null;
	/**
	 * Set from the "search" extra; in this mode the map centres on the passed coordinates and live
	 * fixes are ignored.
	 */
	public boolean isSearchMode;
	public double searchLatitude;
	public double searchLongitude;
	public TextView titleRightView;
	public TextView titleView;
	public String[] securityQuestions;
	public boolean isLoading = false;
	public String accountInfo = "";
	public KexinApp app8;

	public String gpsHint;
	public String fromSource;

	public final int ERROR_EMAIL_NOT_FOUND = 0;
	public final int ERROR_QAS_NOT_SET = 1;
	public final int ERROR_WRONG_FENCE = 2;
	public final int ERROR_WRONG_FENCE_SETTING = 3;
	public final int ERROR_MASTER_PASSWORD = 4;
	public final int ERROR_WRONG_FENCE_ALT = 3;

	public RelativeLayout googleMapLayout;
	public RelativeLayout baiduMapLayout;
	public MapRectView squareView, googleSquareView;

	public boolean isVerifying = false;
	public int retryCount = 0;

	public final int ERROR_GET_LOCATION = 9;
	public LocationManager locationManager;
	/**
	 * Limits the converted-coordinate retry to one per failure round; a second failure while set
	 * shows the wrong-fence dialog, and onRestart clears it.
	 */
	public boolean locationCheckPending = false;
	public boolean retryPending = false;
	/**
	 * Only the first non-null fix is used, after which location updates are removed.
	 */
	public boolean isFirstFix = true;

	public boolean initialCameraPending = true;
	public GoogleMap googleMap;

	public boolean mapPending = true;
	public CameraPosition cameraPosition;

	/**
	 * Message codes: 5 closes loading, from the 5-second timeout or an early fix; 6 carries the
	 * conversion JSON; 8 shows the wrong-fence dialog; 100000 reports a client connection.
	 */
	public Handler handler = new ActivityHandler(this);

	public BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION".equals(action)) {
				final int errCode = intent.getIntExtra("errCode", -1);
				// Any non-zero code counts as failure, including the -1 default when the extra is
				// missing.
				if (errCode != 0) {
					// For China or non-Google-Play installs, the first failure retries once with
					// coordinates converted by convertCoordinates; the retry reaches checkLocation
					// through handler message 6.
					if (LocaleUtil.isChinaOrNonGooglePlay(ReSetSuperPasswordVeryifyLocationActivity.this)) {
						if(!locationCheckPending) {
							locationCheckPending = true;
							convertCoordinates();
						} else {
							showWrongFenceDialog();
						}
                    } else {
                    	showWrongFenceDialog();
					}
				} else {
					dismissDialogs();
					Intent nextIntent = new Intent(ReSetSuperPasswordVeryifyLocationActivity.this, ReSetSuperPasswordSecondActivity.class);
					// Request code 2; onActivityResult finishes this screen with RESULT_OK when
					// that screen returns OK.
					startActivityForResult(nextIntent, 2);
				}
			}
		}

	};

	public final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// In search mode the fix itself is discarded, and only the first callback reveals the
			// Next button.
			if (isSearchMode) {
				if (mapPending) {
					mapPending = false;
					showRightTitleButton();
				}
				return;
			}
			if ((location != null) && isFirstFix) {
				showRightTitleButton();
				isFirstFix = false;
				if (location != null) {
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
					}
				}
				// The pending timeout is replaced with an immediate message 5. The message is
				// queued, so saveLocation below runs first and dismissDialogs then sees a non-zero
				// latitude.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					if (handler.hasMessages(5)) {
						handler.removeMessages(5);
					}
					handler.sendEmptyMessage(5);
				}
				saveLocation(location);
				if (googleMap != null) {
					handleLocation(location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Re-requests network updates on every status change, at a 500 ms minimum interval
			// with no minimum distance; this also happens after the first fix has removed the
			// listener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					System.out.println("Network location out of service\n");
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					System.out.println("Network location temporarily unavailable\n");
					break;
				case LocationProvider.AVAILABLE:
					System.out.println("Network location available again\n");
			}
		}
	};

	public ReSetSuperPasswordVeryifyLocationActivity() {
		super();
	}

	/**
	 * Sends the snapped cell indexes (as saved by saveLocation or handler case 6) with the MD5 of
	 * the current user name. If the client instance reports user id 0, the session's userId is
	 * used instead; the call returns nothing here.
	 */
	public final void checkLocation(double latitude, double longitude) {
		UserSession account = UserSession.getInstance();
		String emailMD5 = clientInstance.MD5Digest(account.currentUserName);
		String lat = String.valueOf(latitude);
		String lon = String.valueOf(longitude);
		long userId = clientInstance.GetUserID();
		if (userId == 0l) {
			userId = account.userId;
		}
		Logger.logInfo("verifyLocation", "emailMd5:" + emailMD5 + " latitude:" + lat + " longitude:" + lon + " userId:" + userId);

		clientInstance.checkLocation(0L, 18, emailMD5, lat, lon, userId);
	}

	/**
	 * Sends the same kind of request as checkLocation, using the application's last cell indexes
	 * plus the hashed question and answer JSON; handler case 100000 calls it after a successful
	 * connection.
	 */
	public final void requestSuperPasswordInfo() {
		KexinApp app = (KexinApp) getApplication();
		UserSession account = UserSession.getInstance();
		String emailMD5 = clientInstance.MD5Digest(account.currentUserName);
		String lat = String.valueOf(app.lastLatitude);
		String lon = String.valueOf(app.lastLongitude);
		String secureQas = buildSecureQaJson();
		long userId = clientInstance.GetUserID();
		if (userId == 0l) {
			userId = account.userId;
		}
		Logger.logInfo("GetSecureteCookieInfo", "emailMd5:" + emailMD5 + " latitude:" + lat + " longitude:" + lon + " userId:" + userId);
		clientInstance.GetSuperPasswordSecureInfo(0L, 8, emailMD5, lat, lon, secureQas, userId);
	}

	/**
	 * Requests a coordinate conversion from the amap REST API and posts the result to the handler.
	 */
	public final void convertCoordinates() {
		// Longitude goes first in the locations parameter; the reply's "locations" field is read
		// back in that order by handler case 6.
		final StringBuilder url = new StringBuilder("http://restapi.amap.com/v3/assistant/coordinate/convert?locations=")
				.append(app8.lastLongitude).append(",").append(app8.lastLatitude)
				.append("&coordsys=baidu&output=json&key=YOUR_AMAP_API_KEY");
		// The HTTP GET runs off the main thread, and only a non-empty reply is posted to the
		// handler; an empty reply or an error posts nothing and leaves the dialog state as is.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String jsonResult = FileUtils.httpGet(url.toString());
				if (!TextUtil.isEmpty(jsonResult) && handler != null) {
					Message msg = handler.obtainMessage();
					msg.obj = jsonResult;
					msg.what = 6;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * True when the session's isSecondaryNumber is 0; in that case onClick connects first instead
	 * of checking location directly.
	 */
	public final boolean isConnectionReady() {
		return account.isSecondaryNumber == 0;
	}

	public final void connectToServer() {
		// Marks the session with 3 before the ping; a successful ping changes it to 1, and
		// repeated failures set 4 in handleConnectFailure.
		UserSession.getInstance().isSecondaryNumber = 3;

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Blocking ping with a 12000 timeout. Error 0 connects to the reported best
				// server, and -1 or -2 go to handleConnectFailure on the UI thread; any other code
				// is ignored.
				PingRespond res = clientInstance.Ping(12000);
				if (res.errorCode == 0) {
					UserSession.getInstance().isSecondaryNumber = 1;
					clientInstance.Connect(res.bestServerPing, res.nPort);
				} else if (res.errorCode == -1 || res.errorCode == -2) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							handleConnectFailure();
						}
					});
				}
			}
		}).start();
	}

	public final void dismissDialogs() {
		// cancel the pending loading timeout
		if (handler != null && handler.hasMessages(5)) {
			handler.removeMessages(5);
		}

		// dismiss loading dialog
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// A latitude of 0 means no location has been saved, so the closing of the loading state
		// (including the 5-second timeout and onPause) shows the location error.
		if (((KexinApp) getApplication()).lastLatitude == 0) {
			showErrorDialog(ERROR_GET_LOCATION);
		}

	}

	public final void showWrongFenceDialog() {
		dismissDialogs();
		showErrorDialog(ERROR_WRONG_FENCE_SETTING);
	}

	/**
	 * Asks for a fine, low-power, free provider without altitude or bearing; requestGoogleLocation
	 * only logs the provider chosen with it.
	 */
	public final Criteria createCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	/**
	 * Builds a one-element array [{"q":…,"a":…}], where each value is the MD5 of the MD5 of the
	 * session's question or answer; returns null if building fails.
	 */
	public final String buildSecureQaJson() {
		UserSession account = UserSession.getInstance();
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(account.question)));
			json.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(account.answer)));
			List<JSONObject> list = new ArrayList<JSONObject>();
			list.add(json);
			JSONArray array = new JSONArray();
			array.addAll(list);
			return array.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Shows the Baidu map layout in place of the Google map.
	 */
	public final void showBaiduMap() {
		baiduMapLayout.setVisibility(View.VISIBLE);
		googleMapLayout.setVisibility(View.GONE);
		showLoadingDialog();
	}

	public final void initData() {
		app8 = (KexinApp) this.getApplication();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();

		// Fully qualified R here refers to the same burnerline resources as the imported R.
		securityQuestions = this.getResources().getStringArray(ws.cysano.burnerline.R.array.security_question_array);

		accountInfo = PhoneCallUtil.detectSimCountry(this).phoneCode;

		if (account.isPaused == true) {
			if(SuperPasswordHelper.hasSuperPassword()) {
				titleView.setText(getResources().getString(ws.cysano.burnerline.R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
			} else {
				titleView.setText(getResources().getString(ws.cysano.burnerline.R.string.Key_5104_master_password_login_box_warning_2_link));
			}
		}

		// with network, use the Google map for the GooglePlay/sanxing channels outside China, else the Baidu map
		if (FileUtils.isNetworkAvailable(this)) {
			String channelName = FileUtils.getChannel(this);
			if (channelName.equals("GooglePlay") || channelName.equals("sanxing")) {
				if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
					showBaiduMap();
				} else {
					googleMapLayout.setVisibility(View.VISIBLE);
					baiduMapLayout.setVisibility(View.GONE);
					((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);
					showLoadingDialog();
				}
			} else {
				showBaiduMap();
			}
			FileUtils.isNetworkAvailable(this);
		}
	}

	/**
	 * Replaces the current loadingDialog and schedules message 5 after 5000 ms, which runs
	 * dismissDialogs as a timeout.
	 */
	public final void showLoadingDialog() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");
		handler.sendEmptyMessageDelayed(5, 5000);
	}

	public final void registerVerifyReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION");
		// Android 13 and later require an export flag for runtime receivers; RECEIVER_NOT_EXPORTED
		// accepts only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(superPasswordReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(superPasswordReceiver, filter);
		}
	}

	public final void initViews() {
		Intent intent = getIntent();
		// The session must be set here, before initData reads account.isPaused.
		account = UserSession.getOrCreate(this);
		titleView = (TextView) findViewById(R.id.common_title_tv);
		titleView.setText(R.string.Key_6422_verify_geo);
		fromSource = intent.getStringExtra("from");

		titleRightView = (TextView) findViewById(R.id.common_title_right_tv);
		titleRightView.setText(R.string.Key_5159_next);

		//change title if it's for modify password
		if ("modifypwd".equals(fromSource)) {
			if(SuperPasswordHelper.hasSuperPassword()) {
				titleView.setText(getString(R.string.rewrite_Key_5238_change_master_password));
			} else {
				titleView.setText(getString(R.string.Key_5238_change_master_password));
			}
		}

		gpsHint = intent.getStringExtra("gpshint");
		isSearchMode = intent.getBooleanExtra("search", false);
		if (isSearchMode) {
			searchLatitude = intent.getDoubleExtra("latitude", 0);
			searchLongitude = intent.getDoubleExtra("longitude", 0);
		}
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));


		googleMapLayout = (RelativeLayout) this.findViewById(R.id.google_map_rl);
		baiduMapLayout = (RelativeLayout) this.findViewById(R.id.baidu_map_rl);
		squareView = (MapRectView) this.findViewById(R.id.square_view);
        googleSquareView = (MapRectView) this.findViewById(R.id.google_square_view);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3:
				// A cancelled pick, or a pick with an empty question, keeps the previous index.
				if (data == null || resultCode != RESULT_OK ||
						TextUtil.isEmpty(data.getStringExtra("question"))) {
					break;
				}

				int index = data.getIntExtra("index", -1);
				securityQuestionIndex = "" + index;
				break;
			case 1:
				if (requestCode == 2 && resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			// Result from ReSetSuperPasswordSecondActivity; OK is passed back so the caller also
			// sees success.
			case 2:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that come too fast after the previous one are dropped, so Next cannot send two
		// checks.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
			case R.id.choose_layout:
				Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
				// Passes the current index so the picker can preselect it, or -1 when none has
				// been chosen.
				intent.putExtra("index", (TextUtil.isEmpty(securityQuestionIndex)) ? -1 : Integer.valueOf(securityQuestionIndex));
				startActivityForResult(intent, 3);
				break;
			case R.id.common_title_right_tv_rl:
				Logger.logInfo("ReSetSuperPasswordVeryifyLocationActivity", "On click reset super password verify location next step");

				String channelName = FileUtils.getChannel(this);
				if (channelName.equals("GooglePlay") || channelName.equals("sanxing")) {
					if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {

					}
				}

				app8 = (KexinApp) getApplication();
				// No saved fix yet (latitude 0), so the error dialog is shown and nothing is sent.
				if (app8.lastLatitude == 0) {
					showErrorDialog(ERROR_GET_LOCATION);
					return;
				}

				Logger.logInfo("ReSetSuperPasswordVeryifyLocationActivity",
						"ResetSuperPasswordVerifyLocationActivity location latitude X:" + app8.lastLatitude
								+ "ResetSuperPasswordVerifyLocationActivity location longitude Y:" + app8.lastLongitude);
				// When the connection check passes, the request waits for a connection:
				// isVerifying lets handler case 100000 send requestSuperPasswordInfo once.
				if (isConnectionReady()) {
					isVerifying = true;
					connectToServer();
				} else {
					// buildSecureQaJson reads account.question, so the chosen index is stored in
					// the session first.
					account.question = securityQuestionIndex;
					loadingDialog.show();
					checkLocation(app8.lastLatitude, app8.lastLongitude);
				}
				break;
			case R.id.common_title_back_rl:
				this.finish();
				break;
		}

	}

	/**
	 * Codes 0 to 4 and 9 come from the constants above, while 5 and 6 are the network-error
	 * dialogs from handleConnectFailure; unknown codes show nothing.
	 */
	public void showErrorDialog(int id) {
		MessageDialog dialog = null;

		switch (id) {
			case ERROR_EMAIL_NOT_FOUND:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.warning);
				dialog.setMessageText("Email not found");
				dialog.setSingleButton(R.string.ok, null);
				dialog.show();
				break;
			case ERROR_QAS_NOT_SET:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.warning);
				dialog.setMessageText("supper password qas not set");
				dialog.setSingleButton(R.string.ok, null);
				dialog.show();
				break;
			case ERROR_WRONG_FENCE:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.Key_5253_verification_failed);
				dialog.setMessageText(getString(R.string.Key_5252_wrong_fence));
				dialog.setSingleButton(R.string.ok, null);
				dialog.show();
				break;
			case ERROR_WRONG_FENCE_SETTING:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.Key_5253_verification_failed);
				dialog.setMessageText(getString(R.string.Key_5293_wrong_fence));
				dialog.setSingleButton(R.string.ok, null);
				dialog.show();
				break;
			case ERROR_MASTER_PASSWORD:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
				dialog.setMessageText(getString(R.string.Key_5106_master_password_login_box_warning_3_content, "24"));
				dialog.setSingleButton(R.string.cancel, null);
				dialog.show();
				break;
			case 5:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.net_error_title2);
				dialog.setMessage(R.string.net_error2);
				dialog.setSingleButton(R.string.ok, null);
				dialog.show();
				break;
			case 6:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.net_error_title2);
				dialog.setMessage(R.string.net_error3);
				dialog.setNegativeButton(R.string.ok, null);
				dialog.setPositiveButton(R.string.report, null);
				dialog.show();
				break;
			case ERROR_GET_LOCATION:
				dialog = new MessageDialog(this);
				dialog.setTitle(R.string.warning);
				dialog.setMessage(R.string.Key_5291_get_location);
				dialog.setSingleButton(R.string.ok, null);
				dialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Counts failures across taps: the first two (retryCount 1 and 2) show dialog 5, and the third
	 * and later show dialog 6 and set the session's isSecondaryNumber to 4.
	 */
	public final void handleConnectFailure() {
		if (isFinishing()) {
			return;
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		retryCount++;
		if (retryCount > 2) {
			UserSession.getInstance().isSecondaryNumber = 4;
			showErrorDialog(6);
		} else {
			showErrorDialog(5);
		}
	}

	/**
	 * A SoftReference is held instead of the activity itself, and messages are dropped once the
	 * activity is gone or finishing.
	 */
	public static class ActivityHandler extends Handler {
		public SoftReference<ReSetSuperPasswordVeryifyLocationActivity> activityRef;

		public ActivityHandler(ReSetSuperPasswordVeryifyLocationActivity activity) {
			activityRef = new SoftReference<ReSetSuperPasswordVeryifyLocationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ReSetSuperPasswordVeryifyLocationActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
					case 100000:
						// Reads the serialized ClientConnectedIndication stored under the
						// "connect" key; only result 0 with a request waiting triggers the info
						// request.
						ClientConnectedIndication connState = (ClientConnectedIndication) msg.getData().getSerializable("connect");
						if (connState.result == 0) {
							if (activity.isVerifying) {
								activity.isVerifying = false;
								activity.requestSuperPasswordInfo();
							}
						}
						break;
					case 8:
						activity.showWrongFenceDialog();
						if(activity.settings != null) {
							throw null;
						}
						break;
					case 5:
						activity.dismissDialogs();
						break;
					case 6:
						String jsonResult = (String) msg.obj;
						try {
							org.json.JSONObject jsonObject = new org.json.JSONObject(jsonResult);
							// The converted reply is "longitude,latitude", so temp[1] is latitude
							// and temp[0] is longitude; each is snapped to the same cell index as
							// saveLocation before the check is sent again.
							String locationStr = (String) jsonObject.get("locations");
							if (!TextUtil.isEmpty(locationStr) && locationStr.contains(",")) {
								String[] temp = locationStr.split(",");
								activity.app8.lastLatitude = Math.ceil((Double.parseDouble(temp[1]) + 90D) / 0.0018D);
								activity.app8.lastLongitude = Math.ceil((Double.parseDouble(temp[0]) + 180D) / 0.0018D);
								activity.checkLocation(activity.app8.lastLatitude, activity.app8.lastLongitude);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		registerVerifyReceiver();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to the activity clears both retry guards, so the next failure can try the
		// conversion again.
		if (locationCheckPending) {
			locationCheckPending = false;
		}
		if (retryPending) {
			retryPending = false;
		}
	}

	@Override
	public void onPause() {
		try {
			// The receiver is registered in onResume; IllegalArgumentException is thrown when it
			// is not currently registered, for example on a second unregister from onDestroy.
			unregisterReceiver(superPasswordReceiver);
		} catch (IllegalArgumentException e) {
			// receiver not registered
		}
		SoftInputUtil.hideKeyboard(this);
		dismissDialogs();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}

		try {
			unregisterReceiver(superPasswordReceiver);
		} catch (IllegalArgumentException e) {
			// receiver not registered
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.reset_super_password_verify_geo_fence);
		initViews();
		initData();
	}

	public final void requestGoogleLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = createCriteria();
		final String provider = locationManager.getBestProvider(criteria, true);
		Logger.logInfo("requestLocationUpdates provider", "provider = " + provider);
		List<String> providerList = locationManager.getAllProviders();
		// Updates are requested only from the network provider, and only when it exists and is
		// enabled; otherwise no fix ever arrives and the 5-second timeout shows the location
		// error.
		if (providerList.contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		if (googleMap != null) {
			setInitialZoom();
			ReSetSuperPasswordVeryifyLocationActivity.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			requestGoogleLocation();
			ReSetSuperPasswordVeryifyLocationActivity.this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					// Zoom is held between 13 and 16 by animating back to the last accepted zoom.
					if (position.zoom < 13 || position.zoom > 16) {
						ReSetSuperPasswordVeryifyLocationActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(targetZoom));
					} else {
						// Within that range, the map re-centres on the camera target only while
						// MapRectView.highlighted is set; moveMapTo clears the flag, so the
						// animation it starts does not trigger another move.
						if (MapRectView.highlighted) {
							targetZoom = position.zoom;
							zoomLevel = position.zoom;
							LatLng target = position.target;
							Location location = new Location(LocationManager.GPS_PROVIDER);
							location.setLatitude(target.latitude);
							location.setLongitude(target.longitude);
							handleLocation(location);
						}
					}
				}
			});
			if (isSearchMode) {
				useSearchLocation();
			}
		} else {
			showBaiduMap();
		}

	}

	/**
	 * Runs when the map is ready and overrides the field defaults of 15 with 14.
	 */
	public final void setInitialZoom() {
		zoomLevel = 14.0F;
		targetZoom = 14.0F;
	}

	public float zoomLevel = 15.0F;
	public float targetZoom = 15.0F;

	public final void saveLocation(Location location) {
		KexinApp application = (KexinApp) getApplication();

		// Stores the cell index on a 0.0018-degree grid, not degrees. Example: latitude 31.2 gives
		// (31.2+90)/0.0018 = 67333.33, which ceil turns into 67334.
		application.lastLatitude = Math.ceil((location.getLatitude() + 90D) / 0.0018D);
		application.lastLongitude = Math.ceil((location.getLongitude() + 180D) / 0.0018D);
	}

	public final void updateSquareDistance(int distance, MapRectView view) {
		if (view == null) {
			return;
		}
		// Half-heights of 25 pixels or less are ignored, and the view keeps its previous distance.
		if (distance <= 25) {
			return;
		}
		view.setDistance(distance);
		view.invalidate();
	}

	public final void useSearchLocation() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(searchLatitude);
		location.setLongitude(searchLongitude);
		moveMapTo(location);
	}

	public final void showRightTitleButton() {
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
	}

	public final void drawSquares(LatLng northWestLocation, LatLng northEastLocation, LatLng southWestLocation, LatLng southEastLocation) {
        Projection projection = googleMap.getProjection();
        if (projection != null) {
            Point northWestPoint = projection.toScreenLocation(northWestLocation);
            Point northEastPoint = projection.toScreenLocation(northEastLocation);
            Point southWestPoint = projection.toScreenLocation(southWestLocation);
            Point southEastPoint = projection.toScreenLocation(southEastLocation);
            // Only the two northern corners are used: half the vertical screen distance between
            // them sets the overlay size.
            updateSquareDistance((northEastPoint.y - northWestPoint.y) / 2, googleSquareView);
        } else {
            Logger.logInfo("ReSetSuperPasswordVeryifyLocationActivity", "google projection null");
        }

	}

	public final void moveMapTo(Location location) {
		if (location == null) {
			Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
		} else {
			googleMap.clear();

			double longitude = 0D;
			double latitude = 0D;
			if (location != null) {
				// Snaps each coordinate to the upper edge of its 0.0018-degree cell. Example:
				// longitude 121.47 gives 301.47/0.0018 = 167483.33, ceil 167484, times 0.0018 is
				// 301.4712, minus 180 is 121.4712.
				longitude = Math.ceil((location.getLongitude() + 180D) / 0.0018D) * 0.0018D - 180D;
				latitude = Math.ceil((location.getLatitude() + 90D) / 0.0018D) * 0.0018D - 90D;
			}

			saveLocation(location);
			MapRectView.highlighted = false;

			// Subtracting half a cell (0.0009) centres the camera inside the snapped cell, at the
			// current zoom with a 30-degree tilt.
			cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(latitude - 0.0009D, longitude - 0.0009D))
					.zoom(zoomLevel)
					.bearing(0)
					.tilt(30)
					.build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			// Corners sit one cell beyond the snapped edge and two cells inside it on each axis,
			// so the corner labels do not match compass directions.
			LatLng northWestLocation =  new LatLng(latitude + 0.0018D, longitude + 0.0018D);
            LatLng northEastLocation =  new LatLng(latitude - 0.0036D, longitude + 0.0018D);
            LatLng southWestLocation =  new LatLng(latitude - 0.0036D, longitude - 0.0036D);
            LatLng southEastLocation =  new LatLng(latitude + 0.0018D, longitude - 0.0036D);

			drawSquares(northWestLocation, northEastLocation, southWestLocation, southEastLocation);
		}
	}

	public final void handleLocation(Location location) {
		if (location == null) {
			Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
		} else {
			moveMapTo(location);
		}
	}

}
