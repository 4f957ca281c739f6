/*
 * Picks an area code from the cached city name and asks the Jucore BriveTo instance for a number
 * in that area on a background thread. requestAllowed gates the request. requestBriveTo clears it
 * before starting the worker, and it returns to true only when the worker finds verified codes
 * already present or when resetRequest is called.
 */
package app.plan.number;

import android.content.Context;

import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * 1.根据精确的城市信息，查找对应的区号
 * 2.通过网络请求，获取一个虚拟号码
*/
public class AreaCodePreselector {

	/**
	 * volatile so the worker thread's reset is seen by later callers.
	 */
	public static volatile boolean requestAllowed = true;
	
	/***
	 * 根据精确的城市信息，查找对应的区号
	 * @return 针对用户所在城市，最匹配号码的区号
	 */
	public static int getAreaCode() {
		// 0 is returned when no city is cached or the database has no exact match.
		int areaCode = 0;
		Context context = UserSession.getInstance().getAppContext();
		
		String ip2LocCityName = SettingTable.getStringSetting("ip2LocCityName", context);
		if (!TextUtil.isEmpty(ip2LocCityName)) {
			ArrayList<CodeBean> codes = CountryCodeDatabase.getInstance().findCodesByExactArea(ip2LocCityName);
			if (codes != null && !codes.isEmpty()) {
				// Several codes can match one city; the first is used.
				areaCode = codes.get(0).areaCode;
				Logger.logInfo("PreSelectPhoneNumber", "cityName areaCode= " + areaCode);
			} else {
				Logger.logInfo("PreSelectPhoneNumber", "cityName CodeBean list null.cityName = NN" + ip2LocCityName);
			}
		} else {
			Logger.logInfo("PreSelectPhoneNumber", "cityName null");
		}
		
		return areaCode;
	}
	
	/**
	 * 取回对应区号的号码
	 */
	public synchronized static void requestBriveTo(boolean needUpdate) {
		if (!requestAllowed) {
			return;
		}
		
	    // Cleared under the class lock before the thread starts, so a second call made meanwhile
	    // returns at once.
	    requestAllowed = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CodeBean> vcodes = UserSession.getInstance().verifiedCodes;
				// True when verified codes are already loaded; then no request is made and the
				// gate reopens.
				if (vcodes != null && !(vcodes != null && vcodes.isEmpty())) {
					requestAllowed = true;
					return;
				}
				int areaCode = getAreaCode();
				Jucore.getInstance().getBriveToInst()
						.RequestTelviVex(0L, 1, 1, areaCode, -1, new Vector<String>(), 0);
			}
		}).start();
	}
	
	public static void resetRequest() {
		requestAllowed = true;
	}
}
