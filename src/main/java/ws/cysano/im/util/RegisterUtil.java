/*
 * Runs device registration with the server as one sequence at a time, kept in static fields. init
 * stores the activity and client, reads the SIM country and starts. It then pings and connects,
 * sends a register command with this device's public key, answers the returned active code with an
 * activation command, and on success stores the user ids and logs in. Every step after the connect
 * request is driven by broadcasts that onReceive handles only while state is 1. state becomes 1 in
 * init and returns to 2 on any failure or after activation succeeds. While it is 1, further init
 * calls do nothing.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import user.profile.UserProfile;
import j.a.a.g.model.Country;
import app.crypto.CryptoManager;
import app.notification.push.PushManager;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.PreferenceStore;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.PathConfig;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.Date;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;

public class RegisterUtil extends BroadcastReceiver {
	public static UserProfile accountInfo; // 账号信息
	public static UserSession userSession; // 用户会话信息
	public static Activity activity;
	public static Jucore jucore;
	public static IClientInstance clientInstance;
	public static Country countryInfo; // 国家信息

	/**
	 * Only the values 1 and 2 are used; code compares against the literals rather than named
	 * constants.
	 */
	public static int state = 2; // 状态，1.执行工作中，2.空闲

	/**
	 * 向服务器发送注册命令
	 */
	public static void sendRegisterCmd() {
		// 1. 生成加密用的公钥和私钥
		CryptoManager manager = new CryptoManager();
		manager.isRSAKeyValid(2048, activity);

		String publicKey = manager.getMyPubKeyString();

		// 3. 手机的区域信息上传。

		RegisterCmd registerCmd = new RegisterCmd();
		// The country's phone code must be a numeric string, for example "86" gives 86. init must
		// have loaded countryInfo first.
		registerCmd.countryCode = Integer.parseInt(countryInfo.phoneCode);
		registerCmd.areaCode = 0;

		registerCmd.deviceOSVer = Build.VERSION.SDK;
		registerCmd.deviceName = Build.DISPLAY;
		// track activation with device information
		AnalyticsReporter.trackFirstInstall(activity,
				"activation_deviceid_ga",
				"Activation",
				"input_user_info_&deviceid_activating", null);

		// The model is prefixed by device class, for example "Phone_" followed by Build.MODEL.
		if (FileUtils.isPadDevice(activity)) {
			registerCmd.deviceModel = "Pad_" + Build.MODEL;
		} else {
			registerCmd.deviceModel = "Phone_" + Build.MODEL;
		}

		String imei = PathConfig.basePath;

		registerCmd.osType = 2; // android为从2开始给值
		registerCmd.wholephoneNum = null;
		registerCmd.reaskActiveCode = 0;
		registerCmd.enum_activecode_through = 0;
		registerCmd.enum_activecode_language = 0;

		// 公钥字符串
		registerCmd.publicKey = publicKey;

		// Register and activation commands both draw their cookie and tag from CmdCookieAndTag.
		// Login later passes zeros instead.
		clientInstance.RegisterDevice(CmdCookieAndTag.getIncCmdCookie(), /* 命令cookie */
				CmdCookieAndTag.getIncCmdTag(), /* 命令操作码 */
				registerCmd);
	}

	public static void init(Activity activity) {
		// The guard makes a second init call a no-op while a registration is running.
		if (2 == state) {
			state = 1;
			RegisterUtil.activity = activity;
			jucore = Jucore.getInstance();
			clientInstance = jucore.getClientInstance();
			userSession = UserSession.getOrCreate(activity);
			// countryInfo must be set before startRegister, because startRegister can call
			// sendRegisterCmd synchronously.
			loadCountryInfo();

			accountInfo = userSession.getSettingsStore();
			startRegister(); // 开始注册

		}
	}

	public static void sendAction(String action, Context context) {
		// The explicit intent targets this receiver class, so these broadcasts reach onReceive,
		// which ignores them unless state is 1.
		Intent intent = new Intent(context, RegisterUtil.class);
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	public static void sendActionWithExtras(String action, Context context,
			Bundle extras) {
		Intent intent = new Intent(context, RegisterUtil.class);
		intent.putExtras(extras);
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	public static void loadCountryInfo() {
		countryInfo = PhoneCallUtil.detectSimCountry(activity);
	}

	public static boolean checkUserRegistered() {
		return accountInfo.isValidFor(activity, 0L);
	}

	public static void startRegister() {
		// check path
		if (!FileUtils.checkPath(activity)) {

			// A failed path check ends the attempt at once: state returns to 2 and the failure
			// broadcast goes out.
			notifyRegisterFailed();
			return;
		}

		// decide the logic according to the userSession.isSecondaryNumber (connection state)
		if (isStateIdle()) {
			pingAndConnect();
		} else {
			// isSecondaryNumber 2 means connected, so registration starts at once. The values 1 and 3,
			// which pingAndConnect sets, end in failure.
			if (userSession.isSecondaryNumber == 2) {
				sendRegisterCmd();
			} else {
				notifyRegisterFailed();
			}
		}
	}

	public static void pingAndConnect() {
		// Stage 3 is set before the ping. Ping returns its response synchronously.
		UserSession.getInstance().isSecondaryNumber = 3;
		PingRespond pingRsp = clientInstance.Ping(12000);

		// On errorCode 0 the stage becomes 1 and a connect to the reported best server and port is
		// requested. Its outcome arrives later as the "onClientConnectedResponseOk" broadcast.
		if (0 == pingRsp.errorCode) {
			UserSession.getInstance().isSecondaryNumber = 1;
			clientInstance.Connect(pingRsp.bestServerPing, pingRsp.nPort);
		} else {
			notifyRegisterFailed();
		}
	}

	public static boolean isStateIdle() {
		return userSession.isSecondaryNumber == 0;
	}

	public static void activateDevice(int number) {
		ActivationCmd activationCmd = new ActivationCmd();
		activationCmd.confirmCode = number;
		activationCmd.enum_pushProvider = PushManager.provider;
		activationCmd.pushMsgToken = PushManager.getPushToken();

		// a push token is available: mark it on the session
		if (!TextUtil.isEmpty(activationCmd.pushMsgToken)) {
			// The flag is only ever set here, never cleared, so an empty token leaves any earlier
			// value unchanged.
			UserSession.pushTokenRegistered = true;
		}

		clientInstance.ActivationDevice(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), activationCmd);
	}

	public static void notifyRegisterFailed() {
		// Every failure path funnels through here, including path, ping, connect, register and
		// activation errors.
		state = 2; // 此处明确：注册失败后，状态还原为2，表示空闲！

		BroadcastSender.sendBroadcast("notifyActivityRegisterFailed", activity);
	}

	public static void loginAfterRegister() {
		CryptoManager cryptoManager = new CryptoManager();
		cryptoManager.initKeys(activity);
		// The registration time is stored as the formatted current date.
		PreferenceStore.putString2("RegistTime", DateUtil.formatDate(new Date(System
				.currentTimeMillis())), activity);
		LoginCmd loginCmd = new LoginCmd();
		loginCmd.enum_PRESENCE = 2;
		loginCmd.presenceMessage = "";
		// These account and register flags are set before the Login command is issued.
		accountInfo.blocked = true;
		FileUtils.setRegisterFlag(true); // 注册成功后，设置注册标志为true
		FileUtils.clearRegisterFlags();
		clientInstance.Login(0L, 0, loginCmd);

		AnalyticsReporter.sendLogEvent(activity,
				"Login",
				"Login", null, 0L);
	}

	public static void saveActivationResult(Bundle bundle) {
		long userId = bundle.getLong("userID");
		long publicUserId = bundle.getLong("publicUserID");

		// Bundle.getLong yields 0 for a missing key, so a missing or non-positive id returns
		// without storing anything or logging in. onReceive still resets state to 2 afterwards.
		if (userId <= 0 || publicUserId <= 0) {
			return;
		}

		accountInfo.publicUserId = publicUserId;
		accountInfo.userId = userId;
		Jucore.myUserId = userId;
		// Login follows only when the account passes isValidFor with a zero argument.
		if (checkUserRegistered()) {
			loginAfterRegister();
		}
	}

	public static boolean hasUserId() {
		UserSession session = UserSession.getInstance();
		if (session == null) {
			return false;
		}

		// A public user id of 0 counts as not registered; a missing session also returns false.
		return session.getSettingsStore().publicUserId != 0L;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts arriving while idle are ignored, so stray responses cannot restart or fail a
		// finished sequence.
		if (1 != state) {
			return;
		}

		Bundle bundle = intent.getExtras();
		if ("onClientConnectedResponseOk".equals(intent
				.getAction())) {
			if (bundle != null) {
				ClientConnectedIndication connection = (ClientConnectedIndication) bundle
						.getSerializable("connect");
				// A result of 0 means connected, and registration proceeds; any other value fails
				// the attempt.
				if (connection.result == 0) {
					sendRegisterCmd();
				} else {
					notifyRegisterFailed();
				}
			}
		} else if ("onRegisterResponseOk".equals(intent.getAction())) {
			if (bundle != null) {
				int activeCode = bundle.getInt("returnedActiveCode");
				// getInt yields 0 if the key is absent, and that 0 is still sent as the confirm
				// code.
				activateDevice(activeCode);
			}
		} else if ("onActivationResponseOk"
				.equals(intent.getAction())) {
			if (bundle != null) {
				int errorCode = bundle.getInt("errorCode");
				if (errorCode == 0) {
					saveActivationResult(bundle);

					// A successful activation frees the sequence whether or not the ids were valid
					// enough to log in.
					state = 2;// 此处明确：注册成功后，状态还原为2，，表示空闲！
					if (userSession != null) {
						userSession.isPremium = false;
					}
				} else {
					notifyRegisterFailed();
				}
			}

		} else if ("onPingResponse"
				.equals(intent.getAction())) {
			if (bundle != null) {
				// While busy, a ping response carrying extras is treated as a failure regardless
				// of its content.
				notifyRegisterFailed();
			}

		} else if ("responseFailed"
				.equals(intent.getAction())) {
			notifyRegisterFailed();
		} 
	}
}
