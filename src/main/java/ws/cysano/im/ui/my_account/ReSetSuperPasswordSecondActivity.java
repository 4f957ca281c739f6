/*
 * Runs the second step of changing or recovering a super password: the user picks a security
 * question, types an answer and taps Next to ask the server for secure info. On Next the answer is
 * length-checked, saved with the question index in the UserSession, and sent at once, or after a
 * ping-and-connect when the session state reads as disconnected; the connect result comes back
 * through the handler. The server's reply arrives as a MODIFY_SUPERPASSWORD broadcast. Its
 * receiver either decodes the returned cookie into a session token and key material and opens
 * SetSuperPasswordActivity, or shows an error dialog chosen by error code. A forget-answer link
 * emails the user their question, and a shared CountdownTimer drives the resend button through the
 * same handler.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.crypto.AesKeyManager;
import app.config2.AppContextHolder;
import app.config2.StorageConfig;
import j.a.a.g.crypto.AesCipher;
import app.crypto2.KeyManager;
import app.plan.Base64Util;
import app.plan.RsaCipher;
import app.superpassword.SuperPasswordHelper;
import j.a.a.g.session.CountdownTimer;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ReSetSuperPasswordSecondActivity extends BaseActivity implements
		View.OnClickListener {
	public RelativeLayout chooseLayout;
	public TextView questionLabel;
	public EditText answerEdit;
	/**
	 * Chosen question index as a decimal string, set from the picker result; null until a question
	 * is picked, then copied into the session as the question that buildSecureQAs hashes.
	 */
	public String selectedQuestionIndex;
	public TextView rightTitleTv;
	public String from;
	public Jucore jucore;
	public IClientInstance clientInstance;
	public String[] securityQuestions;
	public LoadingDialog progressDialog = null;
	public UserSession userSettings = null;
	public TextView titleTv;
	public KexinApp app;
	public TextView locationTipTv;
	public String gpsHint;
	public LocationManager locationManager;
	public boolean pending = false;
	public RelativeLayout locationLayout;
	public String accountName = "";
	public TextView sendAnswer2EmailTv;
	public RelativeLayout sendAnswer2EmailLayout;
	public TextView forgetAnswerTv;
	public TextView alertTitleTv;
	public TextView forgetAnswerTipTv;
	/**
	 * Shared CountdownTimer singleton fetched on every resume; its static running flag, not this
	 * reference, decides whether a new countdown may start.
	 */
	public CountdownTimer pushManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_super_password_second_step);

		// initUI must run first: it sets userSettings and the title and alert views that initData
		// reads and writes.
		initUI();
		initData();
	}

	@Override
	public void onDestroy() {
		// Dismissing the loading dialog before the window goes away avoids a leaked-window error
		// from the framework.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}

		// The timer is stopped only while its static flag says it is running, and the reference is
		// dropped with it.
		if (pushManager !=null && CountdownTimer.running) {
			pushManager.stop();
			pushManager = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Callbacks and receiver are registered in onResume and removed here, so connect results
		// and secure-info broadcasts reach only a visible activity.
		jucore.unRegistInstCallback();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which the empty catch absorbs.
			unregisterReceiver(secureInfoReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The singleton is re-bound to this handler on each resume, so its 60 (tick) and 50 (done)
		// messages update this screen's email button.
		pushManager = CountdownTimer.getInstance();
		pushManager.setHandler(handler);
		registerModifyReceiver();
		// The connect result (100000) of a Next made while disconnected comes to handler.
		if (AppInstallUtil.isVaultPackage(this)) {
			MyVaultClientInstCallback vaultClientInstCallback = new MyVaultClientInstCallback(this);
			vaultClientInstCallback.registHandler(handler);
			jucore.registInstCallback(vaultClientInstCallback);
		} else {
			MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
			clientInstCallback.registHandler(handler);
			jucore.registInstCallback(clientInstCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public final void registerModifyReceiver() {
		IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
		// From Android 13 a receiver registered at runtime must declare whether it is exported;
		// NOT_EXPORTED keeps this broadcast inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(secureInfoReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(secureInfoReceiver, intentFilter);
		}
	}

	public final void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		securityQuestions = getResources().getStringArray(R.array.security_question_array);
		accountName = PhoneCallUtil.detectSimCountry(ReSetSuperPasswordSecondActivity.this).phoneCode;
		// Arriving from the login warning overrides the title; the rewrite_ strings are chosen
		// whenever a super password already exists.
		if (userSettings.fromLoginWarning) {
			if (SuperPasswordHelper.hasSuperPassword()) {
				titleTv.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
			} else {
				titleTv.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
			}
		}
		// The answer field stays disabled until a question is picked in onActivityResult case 3,
		// so Next with no question always hits the too-short toast on an empty answer.
		answerEdit.setEnabled(false);
		if (SuperPasswordHelper.hasSuperPassword() || userSettings.newSecureProcess) {
			alertTitleTv.setText(getString(R.string.rewrite_Key_5188_forget_master_password_note));
		} else {
			alertTitleTv.setText(getString(R.string.Key_5188_forget_master_password_note));
		}
		forgetAnswerTipTv.setText(getString(R.string.Key_6916,userSettings.currentUserName));
	}

	public final void initUI() {
		userSettings = UserSession.getOrCreate(this);
		locationTipTv = (TextView) findViewById(R.id.reset_super_password_second_step_location_tip_tv);
		chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
		chooseLayout.setOnClickListener(this);

		questionLabel = (TextView) findViewById(R.id.label);
		answerEdit = (EditText) findViewById(R.id.set_super_password_answer_edit_text);
		titleTv = (TextView) findViewById(R.id.common_title_tv);
		Intent intent = ReSetSuperPasswordSecondActivity.this.getIntent();
		from = intent.getStringExtra("from");
		rightTitleTv = (TextView) findViewById(R.id.common_title_right_tv);
		rightTitleTv.setText(R.string.Key_5159_next);
		(findViewById(R.id.common_title_right_tv_rl)).setVisibility(View.VISIBLE);
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		locationLayout.setVisibility(View.GONE);
		// "modifypwd" means a change flow; any other or missing "from" extra is treated as the
		// forgot-password flow.
		if ("modifypwd".equals(from)) {
			if (SuperPasswordHelper.hasSuperPassword()) {
				// 改变超级密码
				titleTv.setText(getString(R.string.rewrite_Key_5238_change_master_password));
			} else {
				titleTv.setText(getString(R.string.Key_5238_change_master_password));
			}
		} else {
			// 忘记超级密码
			if (SuperPasswordHelper.hasSuperPassword()
					|| userSettings.newSecureProcess) {
				titleTv.setText(getString(R.string.rewrite_Key_5283_forget_master_password));
			} else {
				titleTv.setText(getString(R.string.Key_5283_forget_master_password));
			}
		}
		// The location tip text comes from the caller, but the location row is hidden here, so the
		// tip is not shown.
		gpsHint = intent.getStringExtra("gpshint");
		locationTipTv.setText(gpsHint);
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		locationLayout.setVisibility(View.GONE);
		// 发送超级密码问题答案到邮箱
		sendAnswer2EmailTv = (TextView) findViewById(R.id.tv_send_answer2email);
		sendAnswer2EmailLayout = (RelativeLayout) findViewById(R.id.send_answer2email_layout);
		sendAnswer2EmailLayout.setOnClickListener(this);
		forgetAnswerTv = (TextView) findViewById(R.id.tv_forget_answer);
		forgetAnswerTv.setVisibility(View.VISIBLE);
		forgetAnswerTv.setOnClickListener(this);

		progressDialog = new LoadingDialog(this);
		progressDialog.setMessage(getString(R.string.loading));

		alertTitleTv = (TextView) findViewById(R.id.reset_super_password_second_step_alert_title_tv);
		forgetAnswerTipTv = (TextView) findViewById(R.id.tv_forget_answer_tip);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2 is SetSuperPasswordActivity: if it succeeds, this screen also finishes with
		// RESULT_OK so the caller sees the flow completed. Request 3 is the question picker.
		switch (requestCode) {
		case 1:
			if (requestCode == 2 && resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case 3:
			if (data != null) {
				if (resultCode == RESULT_OK) {
					String q = data.getStringExtra("question");
					if (!TextUtil.isEmpty(q)) {
						questionLabel.setText(q);
						// Choosing a question clears any earlier answer, so an answer is never
						// sent with the wrong question.
						answerEdit.setText("");
						if (!answerEdit.isEnabled()) {
							answerEdit.setEnabled(true);
						}
						// A result without an index is stored as "-1".
						selectedQuestionIndex = "" + data.getIntExtra("index", -1);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Repeated taps inside the debounce window are dropped, so one Next press sends one
		// request.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.common_title_right_tv_rl:
			Logger.logInfo("ReSetSuperPasswordSecondActivity", "On click reset_super_password_seconde_step_next_step next step");
			FileUtils.hideSoftKeyboard(this);
			// Trimming and lowercasing before hashing means case and surrounding spaces never
			// change the hash the server compares.
			String uAnswer = answerEdit.getText().toString().trim().toLowerCase();
			int uAnswerCharLen = uAnswer.length();
			// Below 4 chars the UTF-8 byte count is used instead, so multi-byte answers can pass:
			// "你好" is 2 chars but 6 bytes and is accepted, while "abc" is 3 bytes and is rejected.
			int uAnswerByteLen = uAnswerCharLen < 4 ? uAnswer.getBytes().length : uAnswerCharLen; // 当uAnswerCharLen < 4，证明不一定是英文，那就用字节长度判断
			if (uAnswerByteLen < 4) {
				Toast toast = Toast.makeText(ReSetSuperPasswordSecondActivity.this, R.string.shape_psw_answer_too_short, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				app = (KexinApp) getApplication();
				// Only the old process needs a location; a zero latitude grid value is treated as
				// no fix and shows the location dialog (type 9) instead of sending.
				if (app.lastLatitude == 0 && !SuperPasswordHelper.isSuperPasswordSet() && !userSettings.newSecureProcess) {
					showDialogByType(9);
				} else {
					// The answer and question are stored before the request because buildSecureQAs
					// reads them back from UserSession.getInstance() rather than taking arguments.
					userSettings.answer = uAnswer;
					userSettings.question = selectedQuestionIndex;
					progressDialog.show();
					// When disconnected, the request is deferred: pendingConnect makes the handler
					// send it once the connect result with code 0 arrives.
					if (isDisconnected()) {
						pendingConnect = true;
						pingAndConnect();
					} else {
						requestSecureInfo();
					}
				}
			}
			break;
		case R.id.send_answer2email_layout:	//发送邮件
			// In the old process, change-password flow, the question goes by the client's
			// SendEmail to the bound email; every other case uses the encrypted HTTP request in
			// sendSecureQuestionEmail.
			if (!userSettings.newSecureProcess && "modifypwd".equals(from)) {
				Toast.makeText(this, R.string.Key_6131_send_secret_question, Toast.LENGTH_SHORT).show();
				String content = getString(R.string.send_email_secure_question,securityQuestions[userSettings.secureQuestionIndex]);
				String email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
				// The countdown is started only if none is running, and the static flag is set
				// here so later taps do not restart it.
				if (!CountdownTimer.running) {
					pushManager.start();
					CountdownTimer.running = true;
				}
				Jucore.getInstance().getClientInstance().SendEmail(0, 0, email, getString(R.string.send_email_secure_question_title), content, null, null, null);
			} else {
				sendSecureQuestionEmail();
			}
			break;
		case R.id.tv_forget_answer:
			forgetAnswerTv.setVisibility(View.GONE);
			sendAnswer2EmailLayout.setVisibility(View.VISIBLE);
			sendAnswer2EmailLayout.setEnabled(true);
			break;
		case R.id.choose_layout:
			Intent chooseIntent = new Intent(this, SelectSecurityQuestionActivity.class);
			int index = -1;
			// The current choice is passed to the picker, with -1 when none has been made yet.
			if (!TextUtil.isEmpty(selectedQuestionIndex)) {
				index = Integer.valueOf(selectedQuestionIndex);
			}
			chooseIntent.putExtra("index", index);
			startActivityForResult(chooseIntent, 3);
			break;
		}
	}

	/**
	 * Connection states written to the session's isSecondaryNumber field: 0 none, 1 sent, 3
	 * connecting, 4 failed. stateFailed also selects the lockout dialog in showDialogByType.
	 */
	public final int stateNone = 0;
	public final int stateSent = 1;
	public final int stateWaiting = 2;
	public final int stateConnecting = 3;
	public final int stateFailed = 4;
	public final int stateRetry = 3;
	/**
	 * Set when Next is pressed while disconnected; cleared by the first successful connect result,
	 * which then calls requestSecureInfo exactly once.
	 */
	public boolean pendingConnect = false;
	/**
	 * Counts ping failures for this activity instance; it is not reset anywhere in this class.
	 */
	public int retryCount = 0;

	public final void requestSecureInfo() {
		KexinApp app = (KexinApp) getApplication();
		UserSession session = UserSession.getInstance();

		// Only the MD5 digest of the account name is sent, not the name itself.
		String emailMd5 = clientInstance.MD5Digest(session.currentUserName);

		String secureQas = buildSecureQAs();
		long userId = clientInstance.GetUserID();
		// When the client reports user id 0, the id cached in the session is used instead.
		if (userId == 0) {
			userId = session.userId;
		}

		// The new process sends email hash and Q&A through the generic REST call. The old process
		// also sends the grid-encoded latitude and longitude from KexinApp.
		if (SuperPasswordHelper.isSuperPasswordSet() || session.newSecureProcess) { // 判断是否新流程
			Logger.logInfo("GetSecureteCookieInfo", "new process");
			String content = "&emailMd5=" + emailMd5 + "&secureQAs=" + secureQas + "&apiVersion=1";
			clientInstance.CommonRestCall(0, 30, content, "getSecureInfo", userId);
		} else {
			String latitude = String.valueOf(app.lastLatitude);
			String longitude = String.valueOf(app.lastLongitude);
			Logger.logInfo("GetSecureteCookieInfo", "emailMd5:" + emailMd5 + " latitude:" + latitude + " longitude:" + longitude
					+ " userId:" + userId);
			clientInstance.GetSuperPasswordSecureInfo(0, 8, emailMd5, latitude, longitude,
					secureQas, userId);
		}
	}

	/**
	 * Only state 0 counts as disconnected. After three failures the state is 4, so the next Next
	 * skips the ping and calls requestSecureInfo directly.
	 */
	public final boolean isDisconnected() {
		return userSettings.isSecondaryNumber == stateNone;
	}

	public final void pingAndConnect() {
		final UserSession session = UserSession.getInstance();
		// The state is marked connecting before the thread starts, so a second Next during the
		// ping does not start another ping.
		session.isSecondaryNumber = stateConnecting;
		new Thread(new Runnable() {
			@Override
			public void run() {
				PingRespond pingRespond = clientInstance.Ping(12000);
				int iRet = pingRespond.errorCode;
				// Code 0 connects to the best server returned by the ping. Codes -1 and -2 report
				// failure on the UI thread, because onConnectFailed touches dialogs.
				if (iRet == 0) {
					session.isSecondaryNumber = stateSent;
					clientInstance.Connect(pingRespond.bestServerPing,
							pingRespond.nPort);
				} else if (iRet == -1 || iRet == -2) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onConnectFailed();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Builds a one-element JSON array [{"q":…, "a":…}] where each value is MD5 applied twice to
	 * the session's question index string and lowercased answer. Returns null if building throws.
	 */
	public final String buildSecureQAs() {
		UserSession session = UserSession.getInstance();
		try {
			JSONArray arr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(session.question)));
			obj.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(session.answer)));
			List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
			jsonObjects.add(obj);
			arr.addAll(jsonObjects);
			return arr.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Listens for a single fix: updates are removed on the first non-null location.
	 */
	public final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case 0:
				System.out.println("Network location out of service\n");
				break;
			case 1:
				System.out.println("Network location temporarily unavailable\n");
				break;
			case 2:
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
			if (location != null && locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
			if (location != null) {
				Logger.logInfo("googleLocation", "Location changed : Lat: "
						+ location.getLatitude() + " Lng: "
						+ location.getLongitude());
				KexinApp app = (KexinApp) getApplication();
				// Coordinates become grid cells of 0.0018 degrees counted from -90/-180. For
				// example, latitude 0 gives ceil(90/0.0018) = 50000 and longitude 0 gives 100000.
				app.lastLatitude = Math.ceil((location.getLatitude() + 90.0) / 0.0018);
				app.lastLongitude = Math.ceil((location.getLongitude() + 180.0) / 0.0018);
				// 获取到坐标
				if (progressDialog != null && progressDialog.isShowing()) {
					// Any queued 5 is replaced, so the loading dialog is hidden once per fix.
					if (handler.hasMessages(5)) {
						handler.removeMessages(5);
					}
					handler.sendEmptyMessage(5);
				}
			}
		}
	};

	public final int errorLocation = 9;

	/**
	 * Types map to receiver error codes: 0 email not found (80854), 1 Q&A not set (80861), 2 and 3
	 * wrong answer or fence (80851, 80852), 4 lockout (80865); 5 and 6 are network errors and 9 is
	 * no location.
	 */
	public void showDialogByType(int type) {
		MessageDialog messageDialog = null;
		switch (type) {
		case errorLocation: // 获取不到有效坐标
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.warning);
			messageDialog.setMessage(R.string.Key_5291_get_location);
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
			break;
		case 0:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.warning);
			messageDialog.setMessageText("Email not found");
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
			break;
		case 1:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.warning);
			messageDialog.setMessageText("supper password qas not set");
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
			break;
		case 2:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.Key_5253_verification_failed);
			messageDialog.setMessageText(getString(R.string.Key_5252_wrong_fence));
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
			break;
		case 3:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.Key_5253_verification_failed);
			messageDialog.setMessageText(getString(R.string.Key_5252_wrong_fence));
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
			break;
		case stateFailed:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
			// "24" is passed as the value for the lockout message's placeholder.
			messageDialog.setMessageText(getString(R.string.Key_5106_master_password_login_box_warning_3_content, "24"));
			messageDialog.setSingleButton(R.string.cancel, null);
			messageDialog.show();
			break;
		case 5:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.net_error_title2);
			messageDialog.setMessage(R.string.net_error2);
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
			break;
		case 6:
			messageDialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
			messageDialog.setTitle(R.string.net_error_title2);
			messageDialog.setMessage(R.string.net_error3);
			messageDialog.setPositiveButton(R.string.ok, null);
			messageDialog.setNegativeButton(R.string.report, null);
			messageDialog.show();
			break;
		default:
			break;
		}
	}

	public final void onConnectFailed() {
		// Failures that arrive after the activity starts finishing are ignored, so no dialog is
		// shown on a closing window.
		if (isFinishing())
		{
			return;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();			// hide connect dialog
		}
		// First and second failures show the plain network dialog (5). The third and later set
		// state 4 and show the report dialog (6). For example, retryCount goes 1→5, 2→5, 3→6.
		retryCount++;
		if (retryCount > 2) {
			UserSession session = UserSession.getInstance();
			session.isSecondaryNumber = stateFailed;
			int msg = 6;
			showDialogByType(msg);
		} else {
			showDialogByType(5);
		}
	}

	/**
	 * Handles: 100000 connect result from the client callback, 5 hide loading after a location
	 * fix, 50 countdown finished (button enabled again), and 60 countdown tick with seconds left
	 * in arg1 (button disabled).
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int wParam = msg.what;
			switch (wParam) {
			case 100000: {
				ClientConnectedIndication conIndication = null;
				Bundle bundle = msg.getData();
				conIndication = (ClientConnectedIndication) bundle
						.getSerializable("connect");
				// The deferred request is sent only on result 0; other results leave
				// pendingConnect set for a later successful connect.
				if (conIndication.result == 0) {
					if (pendingConnect) {
						pendingConnect = false;
						requestSecureInfo();
					}
				}
			}
				break;
			case 5:
				hideLoading();
				break;
			case 50:
				sendAnswer2EmailLayout.setEnabled(true);
				sendAnswer2EmailTv.setText(getString(R.string.Key_6131_send_secret_question));
				sendAnswer2EmailTv.setTextColor(getResources().getColor(R.color.contact_text_color_blue));
				break;
			case 60:
				sendAnswer2EmailLayout.setEnabled(false);
				int secondsLeft = msg.arg1;
				sendAnswer2EmailTv.setText(getString(R.string.Key_6132_send_secret_question_again, String.valueOf(secondsLeft)));
				sendAnswer2EmailTv.setTextColor(getResources().getColor(R.color.contact_text_color_light_gray));
				break;
			}

		}
	};

	public final void hideLoading() {
		// Queued 5 messages are cleared too, so a late one does not act after the dialog is
		// already gone.
		if (handler != null && handler.hasMessages(5)) {
			handler.removeMessages(5);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Receives the server's secure-info reply. Code 0 stores token and key material and moves to
	 * SetSuperPasswordActivity; known failure codes pick a dialog; unknown codes only close the
	 * loading dialog.
	 */
	public BroadcastReceiver secureInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(action)) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);
				// The do/while(false) runs the switch once; each break leaves only the switch.
				do {
					switch (errCode) {
					case 0: {
						String cookieStr = intent.getStringExtra("extra_cookie");
						// The cookie is dot-separated, and it must hold at least as many parts as
						// the largest AppContextHolder index read below.
						final String[] cookies = cookieStr.split("\\.");
						userSettings.languageCodes = cookies;
						final String passwordToken = cookies[AppContextHolder.codeTwo];
						String errorCode = cookies[AppContextHolder.codeOne];
						// The token part is URL-safe Base64 without line wrapping, and it is
						// AES-decrypted with KexinApp.keyMaterial before use as the session
						// authToken.
						byte[] passwordTokenByte = Base64.decode(passwordToken, Base64.URL_SAFE | Base64.NO_WRAP);
						byte[] passwordTokenByteDeAes = new AesCipher().decryptAes(passwordTokenByte,KexinApp.keyMaterial);
						// Cookie lat/lng are stored only when the error-code part is present and
						// not "100". The fallback secret below depends on them, so this step must
						// come first.
						if(!TextUtil.isEmpty(errorCode) && !errorCode.equals("100")){
							int cLat = intent.getIntExtra("extra_user_secure_cookie_lat", -1);
							int cLng = intent.getIntExtra("extra_user_secure_cookie_lng", -1);
							userSettings.secureCookieLng = cLng;
							userSettings.secureCookieLat = cLat;
						}
						String tokenD = new String(passwordTokenByteDeAes);
						userSettings.authToken = tokenD;
                        // The version part is kept in the session. Only "version2" carries a salt
                        // and an encrypted key to recover.
                        String version = cookies[AppContextHolder.zeroCode];
                        userSettings.initCalls = version;
                        KeyManager keyManager = new KeyManager();
                        if("version2".equals(version)){
                        	    byte[] pbkdf2GeneratedKeyBytes = null;
                        	    String pbkdf2Salt = cookies[AppContextHolder.codeFour];
                        	    if(!TextUtil.isEmpty(errorCode) && !errorCode.equals("100")){
                        	    	// The fallback secret is MD5 of
                        	    	// "name_lat_lng_question_answer". From it, PBKDF2 with the
                        	    	// salt plus session suffix and the session's iteration count
                        	    	// derives a 256-bit key that decrypts the cookie's key part.
                        	    	userSettings.fallbackSecret = clientInstance.MD5Digest(userSettings.currentUserName+"_"+userSettings.secureCookieLat+"_"+userSettings.secureCookieLng+"_"+userSettings.question+"_"+userSettings.answer);
                        	    	byte[] pbkdf2Bytes = keyManager.pbkdf2Bytes(userSettings.fallbackSecret, (pbkdf2Salt+userSettings.keySaltSuffix).getBytes(), userSettings.keyIterations, 256);
                        	    	byte[] passwordTokenByteDecodeByte = Base64.decode(cookies[AppContextHolder.codeSix], Base64.URL_SAFE | Base64.NO_WRAP);
                        	    	pbkdf2GeneratedKeyBytes = new AesCipher().decryptAesWithFallback(passwordTokenByteDecodeByte,pbkdf2Bytes);
                        	    }
                        	    // When no key was recovered (error part empty or "100", or
                        	    // decryption returned null), a fresh AES-128 key is generated
                        	    // instead.
                        	    if(pbkdf2GeneratedKeyBytes==null){
                        	    	pbkdf2GeneratedKeyBytes = new AesKeyManager().generateAes128Key();
                        	    }
                        	    userSettings.avatarBytes = pbkdf2GeneratedKeyBytes;
                        	    userSettings.initContacts = pbkdf2Salt;
                        }
                        long userId = intent.getLongExtra("extra_user_id", -1);
                        String spaceUrl = intent.getStringExtra("extra_user_space_url");
                        Logger.logInfo("ReSetSuperPasswordSecondActivity", "get secure info spaceUrl:" + spaceUrl);
                        if (spaceUrl != null) {
                        	// The cloud space URL setting is overwritten only when the reply
                        	// includes one.
                        	SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, spaceUrl, ReSetSuperPasswordSecondActivity.this);
                        }
						userSettings.userId = userId;
						userSettings.authToken = tokenD;
						Intent i = new Intent(ReSetSuperPasswordSecondActivity.this, SetSuperPasswordActivity.class);
						i.putExtra("from", "forgetpwd");
						// Request code 2 routes the result to onActivityResult, which finishes
						// this screen on success.
						ReSetSuperPasswordSecondActivity.this.startActivityForResult(i, 2);
						AnalyticsReporter.sendLogEvent(ReSetSuperPasswordSecondActivity.this, "bind email", "重新设置密码", null, 0L);
					}
						break;
                    case 80851:
                        // The new process shows the wrong-answer dialog with the server's
                        // remaining try count, defaulting to 0. The old process shows the fence
                        // dialog.
                        if (SuperPasswordHelper.isSuperPasswordSet() || userSettings.newSecureProcess) {
                            int leftTryTimes = intent.getIntExtra("leftTryTimes", 0);
                            final MessageDialog fail = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
                            fail.setTitle(R.string.Key_5253_verification_failed);
                            fail.setMessageText(getString(R.string.Key_5294_wrong_answer) + getString(R.string.Key_5208_login_page_warning_1_content, leftTryTimes));
                            fail.setSingleButton(R.string.ok, null);
                            fail.show();
                        } else {
                            ReSetSuperPasswordSecondActivity.this.showDialogByType(2);
                        }
                        break;
                    case 80852:
                        ReSetSuperPasswordSecondActivity.this.showDialogByType(3);
                        break;
                    case 80854:
                        ReSetSuperPasswordSecondActivity.this.showDialogByType(0);
                        break;
                    case 80861:
						ReSetSuperPasswordSecondActivity.this.showDialogByType(1);
						break;
					case 80865:
						ReSetSuperPasswordSecondActivity.this.showDialogByType(4);
						break;
					default:
					}
				} while (false);
			}
		}
	};

	/**
	 * Sends the user's current security question to their account email by a separate HTTP
	 * service. Any exception while building the request skips the toast, the countdown and the
	 * request.
	 */
	public final void sendSecureQuestionEmail() {
		AnalyticsReporter.sendLogEvent(this, "bind email", "忘记安全问题请求", null, 0L);
		String myAddr = userSettings.currentUserName;
		org.json.JSONObject request = new org.json.JSONObject();
		try {
			request.put("Email", myAddr);
			request.put("Title",getString(R.string.send_email_secure_question_title));
			// secureQuestionIndex selects the question text from the resource array, so it must be
			// a valid index into that array.
			request.put("Content", getString(R.string.send_email_secure_question, securityQuestions[userSettings.secureQuestionIndex]));
			request.put("EmailMd5", clientInstance.MD5Digest(myAddr));
			String publickeystring = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0mroqtwyYtjiM4xlGw9fCwSwMyBBWdNOcpxPBUSSA+njcUVmqN7CgQ/trC/dmp3Suvj5rf8358b1phX281OUuAB4KzR0R4fJZocL8WVljT0LcEJD8HulpihUOeLHodGoTJA5IAZG5L6R4K+cF5OpUPjPugEoo+lTeRRb4ygLBtQIDAQAB";
			// The whole JSON request is RSA-encrypted with the embedded public key and then
			// Base64-encoded, so only its holder of the private key can read it.
			byte[] content = RsaCipher.encryptWithPublicKey(request.toString().getBytes(), publickeystring);
			String newContext = Base64Util.encode(content);
			// The Base64 text is URL-encoded because it can contain '+', '/' and '=', which would
			// otherwise be altered in a query string.
			final String query = "json=" + URLEncoder.encode(newContext, "utf-8") + "&deviceId=" + clientInstance.GetDeviceID("", 0) + "&TraceCode=" + "111" ;

			Toast.makeText(this, R.string.Key_6131_send_secret_question, Toast.LENGTH_SHORT).show();
			if (!CountdownTimer.running) {
				pushManager.start();
				CountdownTimer.running = true;
			}
			// The request runs on a background thread because network calls on the main thread
			// throw NetworkOnMainThreadException.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The endpoint can be overridden with the securequestion.mail.url system
					// property; otherwise the default is used.
					String url = System.getProperty("securequestion.mail.url", "Https://mail.example/sendEmail") + "?" + query;
					HttpGet httpGet = new HttpGet(url);
					HttpClient client = new DefaultHttpClient();
					try {
						HttpResponse response = client.execute(httpGet);
						Logger.logInfo("open http", "resCode = " + response.getStatusLine().getStatusCode());
						Logger.logInfo("open http", "result = " + EntityUtils.toString(response.getEntity(), "utf-8"));

						// Success is logged for any response, whatever its HTTP status.
						AnalyticsReporter.sendLogEvent(ReSetSuperPasswordSecondActivity.this, "bind email", "忘记安全问题请求返回成功", null, 0L);

					} catch (Throwable e) {
						Logger.logInfo("open http", "failed with exception! " + e.getMessage());
						e.printStackTrace();
					} finally {
						// The connection manager is shut down in finally, so connections are
						// released on both success and failure.
						client.getConnectionManager().shutdown();
					}

				}
			}).start();
		} catch (Exception e) {
		}
	}

}
