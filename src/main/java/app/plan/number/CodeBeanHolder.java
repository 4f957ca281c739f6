/*
 * Holds the last CodeBean in a lazily created singleton, stamping codeTime whenever it is set. It
 * can also ask the server to lock a random number for direct purchase.
 */
package app.plan.number;

import android.content.Context;

import app.telvivex.gift.PhoneNumberGiftController;
import app.session.UserSession;
import app.util.DateUtil;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * 缓存CodeBean对象
 *
 */
public class CodeBeanHolder {

	public static CodeBeanHolder instance;
	public CodeBean codeBean;
	public long codeTime;
	public Context context;
	
	public CodeBeanHolder() {
		context = UserSession.getInstance().getAppContext();
	}
	
	public static CodeBeanHolder getInstance() {
		if (instance == null) {
			instance = new CodeBeanHolder();
		}
		return instance;
	}

	public CodeBean getCodeBean() {
		return codeBean;
	}
	
	/**
	 * 请求随机锁定一个号码
	 */
	public void requestLockPhoneNumber(int type) {
		// Only type 1 is handled, and only when the free-trial alert has not been shown and the
		// gift controller's freeChance is 1.
		if (type != 1) {
			return;
		}
		if (TrialNumberManager.getInstance().isFreeTrailAlertShown()) {
			return;
		} 
		if (1 == PhoneNumberGiftController.getInstance().freeChance) {
			CommonRestCall.randomLockPhoneNumberForDirectBuy(type);
		}
	}


	public void setCodeBean(CodeBean codeBean) {
		this.codeBean = codeBean;
		codeTime = DateUtil.currentTimeMillis();
	}
	
}
