/*
 * Lets the user toggle four login gestures (corner, hold, three-tap, pinch), each backed by a
 * boolean setting and shown as a check icon. onCreate binds the views, then updateIcons shows the
 * icons whose settings are true. Each row click first offers a one-time tip, then flips its icon
 * and writes the new value. Icon visibility is the working state. finish reads it and, when all
 * four icons are GONE, turns off the isShowLogin setting that AppearanceActivity shows as its
 * checkbox.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvivex.db.SettingTable;
import app.guide.GuideKeys;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 登录密码显示选择界面
 *
 */
public class AppearPSWShowActivity extends BaseActivity implements View.OnClickListener {
	public ImageView cornerIcon, holdIcon, threeIcon, pinchIcon;
	public TextView tipView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appear_psw_show);
		setCommonTitle(getString(R.string.appearance_psw_show_title));
		initViews();
		updateIcons();
	}

	/**
	 * This method only turns icons on. Icons whose setting is false keep the visibility the layout
	 * gives them.
	 */
	public final void updateIcons() {
		if (SettingTable.getBooleanSetting("login_Pwd_corner", this)) {
			cornerIcon.setVisibility(View.VISIBLE);
		}
		if (SettingTable.getBooleanSetting("login_Pwd_hold", this)) {
			holdIcon.setVisibility(View.VISIBLE);
		}
		if (SettingTable.getBooleanSetting("login_Pwd_tap", this)) {
			threeIcon.setVisibility(View.VISIBLE);
		}
		if (SettingTable.getBooleanSetting("login_Pwd_pinch", this)) {
			pinchIcon.setVisibility(View.VISIBLE);
		}
		// Restricted UI packages hide the tip text; INVISIBLE keeps its space in the layout.
		if (AppInstallUtil.isRestrictedUiPackage(this)) {// 不显示任何提示信息
			tipView.setVisibility(View.INVISIBLE);
		}
	}

	public final void initViews() {
		cornerIcon = (ImageView) findViewById(R.id.appear_psw_show_corner_imageview);
		holdIcon = (ImageView) findViewById(R.id.appear_psw_show_hold_imageview);
		threeIcon = (ImageView) findViewById(R.id.appear_psw_show_tap_three_imageview);
		pinchIcon = (ImageView) findViewById(R.id.appear_psw_show_pinch_imageview);
		tipView = (TextView) findViewById(R.id.appear_psw_show_tip_textview);
	}

	/**
	 * 只显示一次提示框.
	 */
	public final void showTipOnce() {
		// A false flag means the tip has not been shown yet. The flag is saved as true before the
		// dialog opens, so later clicks skip it however the dialog is closed.
		boolean isFirstTip = SettingTable.getBooleanSetting(GuideKeys.setLockScreenAlert, this);
		if (!isFirstTip) {
			SettingTable.saveBooleanSetting(GuideKeys.setLockScreenAlert, true, this);
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.Key_6717);
			messageDialog.setMessageText(getResources().getString(R.string.Key_6718));
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
		}
	}

	/**
	 * 四个按钮对应的值都为false时，保存到数据库的登录选项也要为false.
	 */
	@Override
	public void finish() {
		// Each of the four must be exactly GONE. If any icon is visible, isShowLogin is left as it
		// is; this method never sets it to true.
		if (cornerIcon.getVisibility() == View.GONE && holdIcon.getVisibility() == View.GONE
				&& threeIcon.getVisibility() == View.GONE && pinchIcon.getVisibility() == View.GONE) {
			SettingTable.saveBooleanSetting("isShowLogin", false, this);
		}
		super.finish();
	}

	/**
	 * 监听每个点击事件.
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.appear_psw_show_corner_relativelayout:
			// Called on every row click, but the dialog appears only the first time.
			showTipOnce();
			boolean isCorner = true;
			// Any visibility other than GONE counts as on. For example, tapping a visible corner
			// icon hides it and saves login_Pwd_corner as false.
			if (cornerIcon.getVisibility() == View.GONE) {
				isCorner = true;
				cornerIcon.setVisibility(View.VISIBLE);
			} else {
				isCorner = false;
				cornerIcon.setVisibility(View.GONE);
			}
			SettingTable.saveBooleanSetting("login_Pwd_corner", isCorner, this);
			break;
		case R.id.appear_psw_show_hold_relativelayout:
			// Same toggle as the corner row, saved under login_Pwd_hold.
			showTipOnce();
			boolean isHold = true;
			if (holdIcon.getVisibility() == View.GONE) {
				isHold = true;
				holdIcon.setVisibility(View.VISIBLE);
			} else {
				isHold = false;
				holdIcon.setVisibility(View.GONE);
			}
			SettingTable.saveBooleanSetting("login_Pwd_hold", isHold, this);
			break;
		case R.id.appear_psw_show_tap_three_relativelayout:
			// Same toggle, saved under login_Pwd_tap.
			showTipOnce();
			boolean isThree = true;
			if (threeIcon.getVisibility() == View.GONE) {
				isThree = true;
				threeIcon.setVisibility(View.VISIBLE);
			} else {
				isThree = false;
				threeIcon.setVisibility(View.GONE);
			}
			SettingTable.saveBooleanSetting("login_Pwd_tap", isThree, this);
			break;
		case R.id.appear_psw_show_pinch_relativelayout:
			// Same toggle, saved under login_Pwd_pinch.
			showTipOnce();
			boolean isPinch = true;
			if (pinchIcon.getVisibility() == View.GONE) {
				isPinch = true;
				pinchIcon.setVisibility(View.VISIBLE);
			} else {
				isPinch = false;
				pinchIcon.setVisibility(View.GONE);
			}
			SettingTable.saveBooleanSetting("login_Pwd_pinch", isPinch, this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
