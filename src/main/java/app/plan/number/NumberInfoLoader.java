/*
 * Thread that fetches number countries, recycle buffer time and app name/test-account flag in
 * sequence when started.
 */
package app.plan.number;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;

/**
 * 加载号码国家、回收缓冲时间等信息
*/
public class NumberInfoLoader extends Thread {

	@Override
	public void run() {
		super.run();
		CommonRestCall.getNumberCountries();
		CommonRestCall.getNumberRecycleBufferTime();
		CommonRestCall.updateAppNameAndIsTestAccount();
	}
}
