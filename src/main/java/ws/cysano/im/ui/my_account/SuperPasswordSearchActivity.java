/*
 * Shows a Google map centred on the device's network location, plus an address autocomplete field
 * whose chosen entry is handed on as latitude and longitude to the next step of the geo-fence
 * flow. onCreate binds views, then initData reads the "from" extra, asks for the map and shows a
 * loading dialog that closes itself after five seconds. When the map is ready, onMapReady starts
 * network location updates and attaches the search adapter. The first location fix stops updates,
 * closes the dialog through the handler and drops a pin. Picking an address checks the
 * fine-location permission and opens the setup screen (no "from" or "modifypwd") or the verify
 * screen ("resetpwd"); an OK result from either is passed back and this screen finishes.
 */
package ws.cysano.im.ui.my_account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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

import app.permission.PermissionManager;
import app.search.geo.AddressSearchAdapter;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.lang.ref.SoftReference;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

/**
 * Hosts both the map callback and the click handling; the map is not usable until onMapReady has
 * run.
 */
public class SuperPasswordSearchActivity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {
	public final int modeDefault = 0;
	public TextView titleView;
	// google map layout
	public RelativeLayout googleMapLayout;
	public RelativeLayout locationLayout;
	// baidu map layout
	public RelativeLayout baiduMapLayout;
	public GoogleMap googleMap;
	public MarkerOptions markerOptions;
	public CameraPosition cameraPosition;
	public String from;
	/**
	 * Request code used when the setup-location screen is opened; onActivityResult handles it.
	 */
	public final int requestSetupLocation = 2;
	/**
	 * Request code used when the verify-location screen is opened for the "resetpwd" flow.
	 */
	public final int requestVerifyLocation = 3;
	public final int requestResult4 = 4;
	public final int requestResult5 = 5;
	public final int requestResult6 = 6;
	public final int requestResult9 = 9;
	public final int requestSetupLocationAlt = 2;
	public final int requestVerifyLocationAlt = 3;
	public Intent launchIntent;
	/**
	 * Filled in onCreate with the phone code of the country detected from the SIM.
	 */
	public String accountName = "";
	public Location location;
	/**
	 * Zoom applied by drawLocationMarker's camera position; with zoom gestures and controls turned
	 * off, the map stays at this level.
	 */
	public float zoomLevel = 15f;
	public LocationManager locationManager;
	public LoadingDialog progressDialog;
	public boolean needsLocation = true;

	/**
	 * Bound in findViews; it gets its suggestion adapter only once the map is ready.
	 */
	public AutoCompleteTextView searchEditText = null;
	public ArrayAdapter<String> addressAdapter = null;
	/**
	 * Runs message 1 on the main thread to close the loading dialog. It keeps the activity only
	 * through a SoftReference, so a pending delayed message does not hold the activity in memory.
	 */
	public static class ActivityHandler extends Handler {
		public SoftReference<SuperPasswordSearchActivity> activity;

		public ActivityHandler(SuperPasswordSearchActivity activity) {
			this.activity = new SoftReference<SuperPasswordSearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The reference may already be cleared if the activity was collected, so get can
			// return null.
			SuperPasswordSearchActivity activity = this.activity.get();

			// A finishing or collected activity is left alone, so a late message does not touch
			// its dialog.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
				// Message 1 is posted twice over: delayed by showLoading as a five-second timeout,
				// and at once by the location listener. Either way it ends in dismissDialogs.
				case 1:
					activity.dismissDialogs();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Created at field setup, so it exists before showLoading posts to it.
	 */
	public Handler handler = new ActivityHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android throws if a window feature is requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_search_layout);
		accountName = PhoneCallUtil.detectSimCountry(this).phoneCode;
		// findViews must come first, because initData writes to titleView and the map layouts.
		findViews();
		initData();
	}


	@Override
	public void onPause() {
		super.onPause();
		SoftInputUtil.hideKeyboard(this);
		KexinApp kexinApp = (KexinApp) getApplication();
		// Cancels any pending timeout message and closes the dialog, so nothing is left showing
		// while the screen is paused.
		dismissDialogs();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		KexinApp kexinApp = (KexinApp) getApplication();
		// Stops the listener from getting fixes after the activity is gone. Setting the field to
		// null also makes the listener skip its own removeUpdates call.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called only for touches no child view consumed, so a tap on empty space hides the
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
				((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {

		// Taps that come too fast after the previous one are ignored.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.common_title_back_rl:
				this.finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from either next screen is returned to this screen's caller with its data,
		// and this screen closes so the whole flow unwinds. A cancel keeps this screen open for
		// another search.
		switch (requestCode) {
			case requestSetupLocation:
			case requestVerifyLocation:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data);
					finish();
				}
				break;
		}
	}

	public final void initData() {
		launchIntent = this.getIntent();
		from = launchIntent.getStringExtra("from");
		// The "resetpwd" flow swaps the setup title from findViews for the verify title.
		if ("resetpwd".equals(from)) {
			titleView.setText(R.string.Key_6422_verify_geo);
		}
		KexinApp kexinApp = (KexinApp) getApplication();
		googleMapLayout.setVisibility(View.VISIBLE);
		baiduMapLayout.setVisibility(View.GONE);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
		// onMapReady is called later with the map; location updates and search are started only
		// from there.
		mapFragment.getMapAsync(this);
		// The dialog covers the wait for the first fix; it closes on the fix or after the timeout,
		// whichever comes first.
		showLoading();
		FileUtils.checkNetwork(this);
	}

	public final void showLoading() {
		// Each call makes a new dialog. It is cancelable, so the user can close it before any fix
		// arrives.
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.show();
		// 5 * 1000 = 5000 ms. If no fix has arrived by then, message 1 closes the dialog anyway.
		handler.sendEmptyMessageDelayed(1, 5 * 1000);
	}

	public final void setupSearchAdapter() {
		final AddressSearchAdapter adapter = new AddressSearchAdapter(this, R.layout.super_password_search_address_item);
		searchEditText.setAdapter(adapter);
		searchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes the adapter's Address list, so that list must stay
				// in the same order as the suggestions shown.
				Address address = adapter.getAddresses().get(position);
				double latitude = address.getLatitude();
				double longitude = address.getLongitude();
				openNextStep(latitude, longitude);
			}
		});
	}

	public final void findViews() {
		titleView = (TextView) findViewById(R.id.common_title_tv);
		// Default title; initData replaces it for the "resetpwd" flow.
		titleView.setText(R.string.Key_6415_set_up_geo_fence);

		googleMapLayout = (RelativeLayout) findViewById(R.id.google_map_rl);
		baiduMapLayout = (RelativeLayout) findViewById(R.id.baidu_map_rl);
		locationLayout = (RelativeLayout) findViewById(R.id.set_super_password_show_location_rl);

		searchEditText = (AutoCompleteTextView) findViewById(R.id.set_super_password_search_edittext);
	}

	public final void requestNetworkLocation() {

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// The best enabled provider for buildCriteria is only logged; updates below are requested
		// from the network provider.
		String provider = locationManager.getBestProvider(buildCriteria(), true);
		Logger.logInfo("requestLocationUpdates provider", "provider = " + provider);
		// Register the listener with the Location Manager to receive location updates
		List<String> allProviders = locationManager.getAllProviders();
		// Updates are registered only if the network provider exists and is enabled. Otherwise no
		// fix arrives, and the dialog is closed only by the five-second timeout. The arguments ask
		// for at most one update every 500 ms, with no minimum distance.
		if (allProviders.contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
	}

	/**
	 * Asks for fine accuracy at low power and no cost, and does not need altitude or bearing.
	 */
	public final Criteria buildCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	public final void dismissDialogs() {
		// Removing message 1 stops the pending timeout from firing later on a dialog that is
		// already closed.
		if (handler != null && handler.hasMessages(1)) {
			handler.removeMessages(1);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * use google map
	 */
	public final void drawLocationMarker(Location location) {
		// A null fix only shows a toast; the map and any existing pin stay as they are.
		if (location == null) {
			Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
		} else {
			// Clearing first removes the previous pin, so the map shows only one marker.
			googleMap.clear();
			markerOptions = new MarkerOptions();
			double longt = 0;
			double lat = 0;
			if (location != null) {
				longt = location.getLongitude();
				lat = location.getLatitude();
			}
			markerOptions.position(new LatLng(lat, longt));
			markerOptions.draggable(false);
			markerOptions.visible(true);
			// Anchoring at 0.5, 0.5 puts the centre of the icon on the coordinate.
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin));
			googleMap.addMarker(markerOptions);
			// The camera faces north (bearing 0), uses zoomLevel (15) and tilts 30 degrees.
			cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, longt)).zoom(zoomLevel).bearing(0).tilt(30).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}

	}

	public final void clearSearchText() {
		searchEditText.setText("");
	}

	public final void openNextStep(final double latitude, final double longitude) {
		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		PermissionManager permissionManager = PermissionManager.getInstance();
		// When checkAndRequest returns false, the method stops here. If the permission is granted,
		// onAllowed calls openNextStep again with the same coordinates; a denial does nothing.
		if (!permissionManager.checkAndRequest("SuperPasswordSearchItem", "location", true, permissions, new PermissionManager.ResultCallback() {
			@Override
			public void onAllowed(PermissionManager.RequestResult result) {
				openNextStep(latitude, longitude);
			}

			@Override
			public void onDenied(PermissionManager.RequestResult result, boolean neverAsk) {

			}
		}, this)) {
			return;
		}
		// An empty "from" or "modifypwd" leads to the setup screen, and "resetpwd" leads to the
		// verify screen. Any other value launches nothing.
		if ("modifypwd".equals(from) || TextUtil.isEmpty(from)) {
			Intent intent = new Intent(SuperPasswordSearchActivity.this, SuperPasswordSecurityLocationActivity.class);
			if ("modifypwd".equals(from)) {
				intent.putExtra("from", "modifypwd");
			}
			// The next screen gets a "search" flag and the picked coordinates as double extras.
			intent.putExtra("search", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivityForResult(intent, requestSetupLocation);
			// The field is emptied so it is blank when the user comes back to this screen.
			clearSearchText();
		} else if ("resetpwd".equals(from)) {
			Intent intent = new Intent(SuperPasswordSearchActivity.this, ReSetSuperPasswordVeryifyLocationActivity.class);
			intent.putExtra("from", "resetpwd");
			// The hint and question index are passed on from this screen's own launch intent; the
			// index defaults to 0.
			intent.putExtra("gpshint", launchIntent.getStringExtra("gpshint"));
			intent.putExtra("questionIndex", launchIntent.getIntExtra("questionIndex", 0));
			intent.putExtra("search", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivityForResult(intent, requestVerifyLocation);
			clearSearchText();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			// Zoom gestures and controls are both off, so the zoom set in drawLocationMarker is
			// what the user sees.
			googleMap.getUiSettings().setZoomGesturesEnabled(false);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Location and search start only here, after googleMap has been assigned.
			requestNetworkLocation();
			setupSearchAdapter();
		}

	}

	/**
	 * Kept in a field because removeUpdates must get the same instance that requestLocationUpdates
	 * registered.
	 */
	public final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				SuperPasswordSearchActivity.this.location = location;

				Logger.logInfo("log", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());

				// After the first non-null fix, updates are removed, so only one fix is used.
				if (SuperPasswordSearchActivity.this.location != null && locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}
				// If the dialog is still up, the pending timeout is cancelled and message 1 is
				// posted at once, so the handler closes the dialog.
				if (progressDialog != null && progressDialog.isShowing()) {
					if (handler.hasMessages(1)) {
						handler.removeMessages(1);
					}
					handler.sendEmptyMessage(1);
				}

				// A fix may arrive before the map is ready; in that case it is only stored.
				if (googleMap != null) {
					drawLocationMarker(SuperPasswordSearchActivity.this.location);
				}

			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Registers network updates again on every status change, then only logs the new
			// status.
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
					break;
			}
		}

		// Provider enable and disable events are not acted on.
		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
}
