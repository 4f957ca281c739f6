/*
 * Shows one private number, looked up in the local table from the phone_number extra, and lets the
 * user make it primary, pause it, delete it, replace it or open its setting screens. Primary and
 * pause changes go out through TelviVexSetting with cookie 4 and tag 0 or 1. The broadcast
 * receiver registered in onCreate applies the reply to phoneBean, writes it back to the table,
 * sends a package-details broadcast and redraws the switches. refreshPhoneDetails rebuilds
 * phoneBean and callplan from the tables on resume, on package-details broadcasts and after
 * activity results. It closes the screen when the number or its plan can no longer be found.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.guide.GuideManager;
import app.phone.number.PhoneNumberParser;
import app.phone.TelviVexDialogs;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.util.dialog.CustomDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/**
 * The activity which displays the details and settings of one private number, such as call forwarding and voicemail.
 */
public class PrivatePhoneNumberDetailsActivity extends BasePrivateActivity implements View.OnClickListener {
	/**
	 * Reflects phoneBean.primaryFlag; updateSwitches disables it and drops its listener once the
	 * number is primary.
	 */
	public CMCheckBoxNew defaultCheckBox;
	public CMCheckBoxNew pauseCheckBox;

	public TextView voicemailStatusView;
	public TextView callForwardStatusView;
	public TextView phoneNameView;
	public String userId;
	public String phoneNumber;
	/**
	 * Set true when a primary change is confirmed and false when it fails.
	 */
	public boolean primaryChanging = false;
	/**
	 * Stays true until refreshPhoneDetails first gets past the phoneBean lookup. While true, that
	 * refresh marks the number read and takes the network-error path if no call plan exists.
	 */
	public boolean firstLoad = true;
	public PhoneBean phoneBean;
	public Callplan callplan;
	/**
	 * Derived from the call plan's productId on every refresh that finds a plan.
	 */
	public boolean hasCallPlan;
	/**
	 * Set by any package-details broadcast; if one arrives before the first refresh finds no plan,
	 * the loading dialog is not shown.
	 */
	public boolean packageLoaded = false;

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is dropped while isDialogAllowed returns false, including the table
			// updates it would otherwise make.
			if (!isDialogAllowed()) return;

			final String action = intent.getAction();
			int cmdCookie = intent.getIntExtra("cmdCookie", -1);
			// 4 is the first argument this activity passes to TelviVexSetting, so this branch
			// only sees replies to its own primary or pause requests.
			if (cmdCookie == 4) {
				if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
					boolean result = intent.getBooleanExtra("param_staus", false);
					// The tag matches the second TelviVexSetting argument: 0 comes from
					// setPrimaryNumber and 1 from togglePauseSetting.
					int setType = intent.getIntExtra("command_tag", 0);

					if (result) {
						// Holds the primary flag as it was before any flip, so updatePhoneItem
						// receives the old state; for example, a non-primary number being made
						// primary passes false.
						boolean changed = phoneBean.primaryFlag;
						if (setType == 0) {
							primaryChanging = true;
							phoneBean.primaryFlag = !phoneBean.primaryFlag;

							new PhoneNumberParser().checkVoicemailFlags(phoneBean.silentFlag, phoneBean.suspendFlag, phoneBean.phoneNumber);
							TelviVexTableOperation.updatePhoneItem(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean, changed);
						} else if (setType == 1) {
							phoneBean.suspendFlag = !phoneBean.suspendFlag;

							new PhoneNumberParser().checkVoicemailFlags(phoneBean.silentFlag, phoneBean.suspendFlag, phoneBean.phoneNumber);
							TelviVexTableOperation.updatePhoneItem(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean, changed);
						}
						// The broadcast sent here carries no command_tag, so this same receiver
						// reads tag 0 and calls refreshPhoneDetails(2).
						broadcastPackageDetailsRequest();
						updateSwitches();
					} else {
						// Only a failed primary change offers the retry dialog; a failed pause
						// change shows just the toast.
						if (setType == 0) {
							primaryChanging = false;
							showSaveFailedDialog();
						}
						Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
					}
					dismissProgress();
				}
			} else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
				packageLoaded = true;
				int itemType = intent.getIntExtra("command_tag", 0);

				// Tag 4 is handled like a resume refresh. A missing errCode defaults to -1, so it
				// also shows the timeout toast.
				if (itemType == 4) {
					refreshPhoneDetails(1);

					int errCode = intent.getIntExtra("errCode", -1);
					if (errCode == -2
							|| errCode == -1) {
						Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
					}

				} else {
					refreshPhoneDetails(2);
				}
			} else if ("ws.cysano.im.model.constant.BIND_PHONE_NUMBER".equals(action)) {
				int itemType = intent.getIntExtra("command_tag", 0);
				// Tag 54 marks the reply to deleteBoundPhoneNumber; a result of 1 is success, and
				// any other value shows the message for errCode.
				if (itemType == 54) {
					int result = intent.getIntExtra("result", 0);
					int errCode = intent.getIntExtra("errCode", 0);
					if (1 == result) {
						Toast.makeText(context, R.string.key_bl_burn_number_delete_success, Toast.LENGTH_LONG).show();
						// 将此电话号码状态更改为止用，并通知主界面
						TelviVexTableOperation.updatePhoneNumberStatus(userId, phoneNumber, 4);
						// The result is set before finish so the calling screen receives RESULT_OK
						// with the deleted number.
						setResultWithPhoneNumber();
						finish();
					} else {
						Toast.makeText(context, TelviVexDialogs.getErrorMessage(errCode, context), Toast.LENGTH_LONG)
								.show();;
					}

					dismissProgress();
				}
			}
			// Any broadcast with tag 4 or cookie 4 ends the progress dialog here, even when its
			// branch above has already done so.
			if (intent.getIntExtra("command_tag", 0) == 4 || (cmdCookie == 4)) {
				dismissProgress();
			}
		}
	};

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Registers for all three actions the receiver checks; onDestroy unregisters it.
	 */
	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		filter.addAction("ws.cysano.im.model.constant.BIND_PHONE_NUMBER");
		registerReceiverSafely(receiver, filter);
	}

	/**
	 * Shows progress and asks the server to delete this number. When isDeleteHistory is false, the
	 * call history for this number and its chat group are first removed locally; when it is true
	 * they are kept.
	 */
	public final void deleteBoundPhoneNumber(boolean isDeleteHistory) {
		showDialog();

		if (!isDeleteHistory) {
			PrivateHistoryTableOperation.deleteHistoryByCaller(userId, phoneNumber);
			try {
				// The group id is the number's digits parsed as a long. A parse failure, such as
				// digits that don't fit a long, is swallowed so the delete request still goes out.
				ChatGroupTable.deleteGroupWithMembers(this, Long.parseLong(PhoneNumberHelper.extractDigits(phoneNumber)));
			} catch (Exception ex) {
			}
		}

		CodeBean bean = new CodeBean();
		bean.phoneType = phoneBean.payType;
		bean.phoneNumber = phoneBean.phoneNumber;
		bean.countryCode = phoneBean.countryCode;
		bean.areaCode = phoneBean.areaCode;
		bean.expiredFlag = phoneBean.defaultFlag;
		bean.packageServiceId = phoneBean.packageServiceId;
		bean.providerId = phoneBean.providerId;

		// The receiver's BIND_PHONE_NUMBER branch with tag 54 reports the outcome and dismisses
		// the progress dialog.
		CommonRestCall.delBindedPhoneNumber(bean, CallPlanState.getInstance().getPlanId());

	}

	public final void setResultWithPhoneNumber() {
		Intent intent = new Intent();
		intent.putExtra("phoneNumber", phoneNumber);
		setResult(RESULT_OK, intent);
	}

	/**
	 * Queries the account balance.
	 */
	public final void queryBalance() {
		try {
			// Any exception is logged and the screen carries on without a balance.
			ws.cysano.im.JucoreAdp.Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 4);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PrivatePhoneNumberDetailsActivity", e.getMessage());
		}
	}

	/**
	 * Does nothing when phoneBean is null. Otherwise it passes the current number and the
	 * keep-local-data choice to the region picker.
	 */
	public final void openSelectRegion(boolean isKeepLocalData) {
		if (phoneBean != null) {
			Intent intent = new Intent(this, PrivateSelectRegionActivity.class);
			intent.putExtra("oldPhoneNumber", phoneBean.phoneNumber);
			intent.putExtra("isKeepLocalData", isKeepLocalData);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nums_details_page_view);
		initViews();
		// Registered after initViews, because replies call updateSwitches and set text on those
		// views.
		registerActionReceiver();
		queryBalance();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiverSafely(receiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume makes changes made in the sub-screens (name, forwarding,
		// voicemail) show up on return.
		refreshPhoneDetails(1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request codes 1 and 2 refresh, with caller 3, which closes the screen if the call
		// plan has gone.
		if (requestCode == 1 || requestCode == 2) {
			refreshPhoneDetails(3);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Formats the forwarding number for display. Country code 86 gives the formatted number with
	 * no prefix, and a non-US forward uses its international form. Anything else gets "+", the
	 * code and a space; for example, code 1 gives "+1 " followed by the formatted number.
	 */
	public final String getForwardDisplayNumber() {
		int countryCode = phoneBean.forwardCountryCode;
		if (countryCode == 86) {
			String number = TelviVexUtil.formatPhoneNumber(phoneBean.forwardNumber, countryCode);
			return number;
		} else if (phoneBean.isForwardNonUs()) {
			return phoneBean.getForwardInternationalNumber();
		} else {
			// return string format of countryCode & phone number
			int inputCount = phoneBean.forwardCountryCode;
			return "+" + inputCount + " "
					+ TelviVexUtil.formatPhoneNumber(phoneBean.forwardNumber, phoneBean.forwardCountryCode);
		}
	}

	/**
	 * Refresh the details of particular private number
	 * 
	 * @param timesFromLoading
	 *            caller of the refresh: 1 on resume or package details with command tag 4,
	 *            2 other package details, 3 activity result.
	 */
	public final void refreshPhoneDetails(int timesFromLoading) {
		// The user id and number are reread on every refresh rather than cached.
		userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
		phoneNumber = getIntent().getStringExtra("phone_number");

		if (firstLoad) {
			// A go_to extra of 1 skips marking the number read; a missing extra reads as -1 and
			// does mark it.
			int goTo = getIntent().getIntExtra("go_to", -1);
			if (goTo != 1) {
				TelviVexTableOperation.markPhoneNumberRead(userId, phoneNumber);
			}
		}

		phoneBean = TelviVexTableOperation.queryActivePhoneBean(userId, phoneNumber);
		// With no active entry the screen closes before any dialog or view is touched.
		if (phoneBean == null) {
			Logger.logInfo("PrivatePhoneNumberDetailsActivity", "没查找到号码, phone:" + phoneNumber);
			finish();
			return;
		}

		// The loading dialog is created once and cannot be cancelled by the user.
		if (dialog == null) {
			dialog = new LoadingDialog(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
		}

		callplan = TelviVexTableOperation.queryCallPlanByPhoneNumber(userId, phoneBean.phoneNumber);
		if (callplan == null) {

			// With no plan on the first load, progress is shown only if no package-details
			// broadcast has arrived yet, and the network-error dialog follows.
			if (firstLoad) { // first load
				firstLoad = false;
				if (!packageLoaded) {
					showDialog();
				}
				showNetworkErrorDialog();
			} else {
				// Later refreshes with no plan act by caller. Caller 1 keeps the screen for source
				// types 0 and 4 and otherwise toasts and closes. Caller 2 stores an empty Callplan
				// but still returns before the views are updated. Caller 3 closes.
				switch (timesFromLoading) {
				case 1:
					if (phoneBean.sourceType == 0 || phoneBean.sourceType == 4) {
						break;
					}
					Logger.logInfo("PrivatePhoneNumberDetailsActivity", "没查找到号码, phone:" + phoneNumber);
					ToastUtils.showToastResId(this, R.string.private_toast_server_failure);
					finish();
					break;
				case 2:
					callplan = new Callplan();
					break;
				case 3:
					finish();
					break;
				}
			}
			return;
		}
		// Clearing firstLoad here also covers the first pass that does find a plan.
		firstLoad = false;
		hasCallPlan = AndroidPaySubsManager.isArGroupPackage(callplan.productId);

		updateSwitches();

		TextView phoneNumberTextView = (TextView) findViewById(R.id.phone_number_tv);
		// Non-US numbers are shown in international form, and others use the bean's formatted
		// number.
		String number = phoneBean.isNonUsNumber() ? phoneBean.getInternationalNumber()
				: phoneBean.getFormattedPhoneNumber();
		phoneNumberTextView.setText(number);

		phoneNameView.setText(phoneBean.displayName);

		// The off text is shown both when forwarding is off and when it is on with an empty
		// forward number.
		if (phoneBean.callForwardFlag) {
			if (!TextUtil.isEmpty(phoneBean.forwardNumber)) {
				String displayedForwardNumber = getForwardDisplayNumber();
				callForwardStatusView.setText(displayedForwardNumber);
			} else {
				callForwardStatusView.setText(R.string.voicemail_off_textview);
			}
		} else {
			callForwardStatusView.setText(R.string.voicemail_off_textview);
		}
	}

	public final void initViews() {
		defaultCheckBox = (CMCheckBoxNew) findViewById(R.id.iv_default);
		pauseCheckBox = (CMCheckBoxNew) findViewById(R.id.iv_pause);
		voicemailStatusView = (TextView) findViewById(R.id.tv_voicemail_status);
		callForwardStatusView = (TextView) findViewById(R.id.tv_call_forward_status);
		phoneNameView = (TextView) findViewById(R.id.tv_phone_name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_number_back:
			TelviVexUtil.hideKeyboard(this, v);
			onBackPressed();
			break;
		case R.id.common_title_right_question_rl:
			Intent intent = new Intent();
			intent.setClass(this, PrivateMultiCountryCallingRatesActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_phone_name:
			intent = new Intent(this, PrivateModifyPhoneNameActivity.class);
			intent.putExtra("phone_number", phoneBean.phoneNumber);
			startActivity(intent);
			break;
		case R.id.iv_default:
			// A second tap on the primary box within 3000 ms is ignored.
			if (ClickDebounce.isFastClickOnButton(3000L, v.getId())) {
				return;
			}
			setPrimaryNumber();
			break;
		case R.id.rl_voicemail_set:
			// Without premium, the guide opens instead of the voicemail settings.
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B4", this);
				return;
			}
			intent = new Intent(this, VoiceMailSetActivity.class);
			intent.putExtra("phone_number", phoneBean.phoneNumber);
			startActivity(intent);
			break;
		case R.id.rl_personal_notification:
			intent = new Intent();
			intent.setClass(this, PrivateNotificationActivity.class);
			intent.putExtra("phone_number", phoneBean.phoneNumber);
			this.startActivity(intent);
			break;
		case R.id.rl_call_forward:
			intent = new Intent(this, PrivateTransferActivity.class);
			intent.putExtra("phone_number", phoneBean.phoneNumber);
			intent.putExtra("country_code", phoneBean.countryCode);
			startActivity(intent);
			break;
		case R.id.rl_block_unwant_call:
			intent = new Intent(this, PrivateFilterActivity.class);
			intent.putExtra("phone_number", phoneBean.phoneNumber);
			startActivity(intent);
			break;
		case R.id.iv_pause:
			// The pause box does not send anything directly; a confirmation dialog calls
			// togglePauseSetting.
			showSuspendDialog(phoneBean);
			break;
		case R.id.replace_phone_tv:
			showReplaceConfirmDialog();
			break;
		case R.id.burn_phone_tv:
			showDeleteConfirmDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the number's full current settings with only the pause flag inverted, as tag 1. The
	 * receiver then flips phoneBean.suspendFlag on success. Source type 4 is refused with a toast
	 * and no request.
	 */
	public final void togglePauseSetting() {
		int sourceType = phoneBean.sourceType;
		if (sourceType == 4) {
			Toast.makeText(this, R.string.private_toast_number_lapsed, Toast.LENGTH_LONG).show();
			return;
		}

		showDialog();
		TelviVexSettingParam settingParam = new TelviVexSettingParam();
		settingParam.phoneNumber = phoneBean.phoneNumber;
		settingParam.displayName = phoneBean.displayName;
		settingParam.primaryFlag = phoneBean.primaryFlag ? 1 : 0;
		settingParam.silentFlag = phoneBean.silentFlag ? 1 : 0;
		// Inverted on purpose: a paused number sends 0 and an active one sends 1.
		settingParam.suspendFlag = phoneBean.suspendFlag ? 0 : 1;
		settingParam.callForwardFlag = phoneBean.callForwardFlag ? 1 : 0;
		settingParam.forwardNumber = phoneBean.forwardNumber;
		settingParam.forwardCountryCode = phoneBean.forwardCountryCode;
		settingParam.forwardDestCode = phoneBean.forwardDestCode;
		settingParam.useVoicemail = phoneBean.useVoicemail;
		settingParam.defaultGreetings = phoneBean.defaultGreetings;
		settingParam.autoSMSReply = phoneBean.autoSMSReply;
		settingParam.voicemailId = phoneBean.voicemailId;
		settingParam.autoSMSContent = phoneBean.autoSMSContent;
		Logger.logInfo("PrivatePhoneNumberDetailsActivity", "pause: " + settingParam.suspendFlag);
		try {
			ws.cysano.im.JucoreAdp.Jucore.getInstance().getBriveToInst()
					.TelviVexSetting(4L, 1, settingParam);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PrivatePhoneNumberDetailsActivity", e.getMessage());
			// On a failed call the progress is dismissed, but the network-error dialog below is
			// still shown in both cases.
			dismissProgress();
		}
		showNetworkErrorDialog();
	}

	/**
	 * Once the number is primary, the box is locked on. The else branch only re-enables it and
	 * leaves its checked state and listener as they are.
	 */
	public final void updateSwitches() {
		if (phoneBean.primaryFlag) {
			defaultCheckBox.setOnClickListener(null);
			defaultCheckBox.setEnabled(false);
			defaultCheckBox.setChecked(true);
		} else {
			defaultCheckBox.setEnabled(true);
		}

		pauseCheckBox.setChecked(phoneBean.suspendFlag);
		// A useVoicemail value of 1 shows on; any other value shows off.
		if (phoneBean.useVoicemail == 1) {
			voicemailStatusView.setText(R.string.voicemail_on_textview);
		} else {
			voicemailStatusView.setText(R.string.voicemail_off_textview);
		}
	}

	public final void showReplaceConfirmDialog() {
		CustomDialog.AlertDialogBuilder alertDialogBuilder = new CustomDialog.AlertDialogBuilder(this);
		CustomDialog alertDialog = alertDialogBuilder.setCancelable(true)
				.setMessage(getString(R.string.key_bl_burn_number_tip))
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.pwd_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A which value of 1 opens the region picker keeping local data; any other
						// value does not keep it.
						if (1 == which) {
							openSelectRegion(true);
						} else {
							openSelectRegion(false);
						}
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();

	}

	public final void showDeleteConfirmDialog() {
		CustomDialog.AlertDialogBuilder alertDialogBuilder = new CustomDialog.AlertDialogBuilder(this);
		CustomDialog alertDialog = alertDialogBuilder.setCancelable(true)
				.setMessage(getString(R.string.key_bl_burn_number_tip))
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.pwd_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // A which value of 1 keeps history; any other value deletes the local
                        // history and chat group first.
                        if(1 == which){
                            deleteBoundPhoneNumber(true);
                        } else {
                            deleteBoundPhoneNumber(false);
                        }
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}

	public final void broadcastPackageDetailsRequest() {
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		// Limited to this app's package; the receiver above picks it up as a package-details
		// broadcast with tag 0.
		intent.setPackage(getPackageName());
		intent.putExtra("result", true);
		this.sendBroadcast(intent);
	}

	/**
	 * Silently returns when the bean is not usable or is already primary. Otherwise it sends the
	 * current settings with primaryFlag inverted as tag 0. Source type 4 is refused with a toast.
	 */
	public final void setPrimaryNumber() {
		int sourceType = phoneBean.sourceType;
		if (sourceType == 4) {
			Toast.makeText(this, R.string.private_toast_number_lapsed, Toast.LENGTH_LONG).show();
			return;
		}

		boolean usable = TelviVexTableOperation.isPhoneBeanUsable(String.valueOf(UserSession.getInstance()
				.getCurrentUserId()), phoneBean);
		if (!usable) {
			return;
		}

		if (phoneBean.primaryFlag) {
			return;
		}

		showDialog();

		TelviVexSettingParam settingParam = new TelviVexSettingParam();
		settingParam.phoneNumber = phoneBean.phoneNumber;
		settingParam.displayName = phoneBean.displayName;
		// The method has returned for a primary number, so this always sends 1.
		settingParam.primaryFlag = phoneBean.primaryFlag ? 0 : 1;
		settingParam.silentFlag = phoneBean.silentFlag ? 1 : 0;
		// Sent as the current pause state. On success only primaryFlag is flipped
		// locally.
		settingParam.suspendFlag = phoneBean.suspendFlag ? 1 : 0;
		settingParam.callForwardFlag = phoneBean.callForwardFlag ? 1 : 0;
		settingParam.forwardNumber = phoneBean.forwardNumber;
		settingParam.forwardCountryCode = phoneBean.forwardCountryCode;
		settingParam.forwardDestCode = phoneBean.forwardDestCode;
		settingParam.useVoicemail = phoneBean.useVoicemail;
		settingParam.defaultGreetings = phoneBean.defaultGreetings;
		settingParam.autoSMSReply = phoneBean.autoSMSReply;
		settingParam.voicemailId = phoneBean.voicemailId;
		settingParam.autoSMSContent = phoneBean.autoSMSContent;
		try {
			ws.cysano.im.JucoreAdp.Jucore.getInstance().getBriveToInst()
					.TelviVexSetting(4L, 0, settingParam);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PrivatePhoneNumberDetailsActivity", e.getMessage());
			dismissProgress();
		}
		// Called whether or not the request threw.
		showNetworkErrorDialog();
	}

	/**
	 * Both branches differ only in the message shown; OK runs togglePauseSetting. The parameter is
	 * the field itself when called from onClick.
	 */
	public final void showSuspendDialog(PhoneBean phoneBean) {
		if (phoneBean.suspendFlag) {
			final MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.info);
			messageDialog.setMessage(R.string.Key_6214_restore_suspended);
			messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					togglePauseSetting();
				}
			});

			messageDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					messageDialog.dismiss();
				}
			});
			messageDialog.show();
		} else {
			final MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.info);
			messageDialog.setMessage(R.string.private_text_dialog_private_number);
			messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					togglePauseSetting();
				}
			});

			messageDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					messageDialog.dismiss();
				}
			});
			messageDialog.show();
		}
	}

	public final void showSaveFailedDialog() {
		// The dialog is built inside a runnable posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MessageDialog messageDialog = new MessageDialog(PrivatePhoneNumberDetailsActivity.this);
				messageDialog.setTitle(R.string.info);
				messageDialog.setMessage(R.string.private_number_save_black_white_list_failed);
				// The button labelled Cancel only dismisses progress. Retry calls setPrimaryNumber
				// again, so its guards and debounce-free request run again.
				messageDialog.setPositiveButton(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissProgress();
					}
				});
				messageDialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setPrimaryNumber();
					}
				});
				messageDialog.show();
			}
		});
	}

	/**
	 * Shared by the receiver, the request methods and the failure dialog to end the loading
	 * dialog.
	 */
	public final void dismissProgress() {
		dismissDialog();
	}
}
