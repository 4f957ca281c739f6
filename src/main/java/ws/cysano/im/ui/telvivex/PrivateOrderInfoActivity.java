/*
 * Shows the details of a phone-number order passed in by Intent extras and, for an order on hold,
 * lets the user try to repair it. A normal order only gets the details. An abnormal one shows a
 * restore button that either sends the user to pick a number again (sourceType 2) or starts
 * verifying the purchase. Verification shows a progress dialog fed by a background thread through
 * ProgressHandler, and the final outcome arrives as a broadcast matched by productId. If
 * verification cannot go ahead, the handler swaps the progress dialog for a failure dialog once
 * progress passes maxProgress.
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
import android.widget.Button;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.session.UserSession;
import app.billing.BillingExceptionManager;
import app.billing.PurchaseInfo;
import app.phone.PhoneNumberUtils;
import static app.briveto.codec.PhoneNumberUtils.isSpainOrUk;
import app.billing3.PackageDescriber;
import user.profile.UserProfile;
import app.purchase.PurchaseRecord;
import app.chat.util.DateTimeUtils;
import app.util.Logger;
import app.util.TextUtil;
import app.util.dialog.CustomDialog;

import org.json.JSONException;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateOrderInfoActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = "PrivateOrderInfoActivity";
	public TextView phoneText;
	public TextView cysanoIdText;
	public TextView packageText;
	public TextView priceText;
	public TextView statusText;
	public TextView orderNumberText;
	public TextView trTimeText;
	public TextView descText;
	public TextView titleText;

	/**
	 * Values copied from the launching Intent in populateViews. orderPrice is then replaced by the
	 * package description for productId.
	 */
	public String phoneNumber;
	public String packageName;
	public String orderPrice;
	public String orderReceipt;
    /**
     * isNormal picks the done layout with no restore or help button. isValidNumber only chooses
     * the description text for a normal order.
     */
    public boolean isNormal;
    public boolean isValidNumber;
	public long transTime;
    public PhoneBean phoneBean;

    /**
     * dialogBuilder and progressDialog are reused for the progress, success and failure dialogs,
     * so dismissProgressDialog closes whichever of them is showing.
     */
    public CustomDialog.AlertDialogBuilder dialogBuilder;
	/**
	 * Cleared by stopVerify or by a sourceType other than 9. While it is false, the handler
	 * reports failure once progress passes maxProgress.
	 */
	public boolean canVerify = true;
	public CustomDialog progressDialog;
	/**
	 * Progress value beyond which a failed check is reported
	 */
	public int maxProgress = 30;
	/**
	 * The runnable keeps looping only while this field still points at its own thread. Setting it
	 * to null or to a new thread ends the older loop at its next check.
	 */
	public volatile Thread progressThread;
	public ProgressHandler progressHandler = new ProgressHandler();
	/**
	 * Runs on the thread that created it and applies ticks from progressRunnable to the dialog.
	 * Ticks are ignored unless the progress-style dialog is still showing, so a success or failure
	 * dialog stored in the same fields is never updated.
	 */
	public class ProgressHandler extends Handler {

		/**
		 * Set by the dialog's cancel button or by a reported failure. The runnable stops sending
		 * ticks once it is true, and showProgressDialog clears it for each new run.
		 */
		public boolean isCancelled = false;

		public boolean isCancelled() {
			return isCancelled;
		}

		public void setCancelled(boolean cancelled) {
			isCancelled = cancelled;
		}

		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialogBuilder != null && progressDialog != null
					&& progressDialog.isShowing() && dialogBuilder.isShowingProgress()) {
				Logger.logInfo(TAG, "progress bar :" + msg.what + " i:" + i);
				// The bar gets the shared counter i, which the worker has already moved 10 past
				// msg.what.
				dialogBuilder.setProgress(i);

				// Ticks 0, 10, 20, 30 and 40 arrive about one second apart, and the first above 30
				// is 40. An unverifiable restore therefore shows the failure dialog after about
				// five seconds.
				if (!canVerify && msg.what > maxProgress) {
					setCancelled(true);
					dismissProgressDialog();
					showRestoreFailDialog();
				}
			}
		}
	}
	public int retryCount = 0;
	/**
	 * Product of this order, and the key restoreReceiver matches incoming results against.
	 */
	public String productId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_order_info);
		isForeground = true;
		initViews();
		populateViews();
		updateHelpButton();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerRestoreReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isForeground = false;
		// Nulling the thread field ends the progress loop at its next check. Clearing the handler
		// drops ticks already queued, so none act on this activity's dialogs after destruction.
		progressThread = null;
		progressHandler.removeCallbacksAndMessages(null);
		dismissProgressDialog();
		unregisterReceiver(restoreReceiver);
	}

	public final void initViews() {
		phoneText = (TextView) findViewById(R.id.phone_number_tv);
		cysanoIdText = (TextView) findViewById(R.id.cysano_id_tv);
		packageText = (TextView) findViewById(R.id.package_name_tv);
		priceText = (TextView) findViewById(R.id.price_tv);
		statusText = (TextView) findViewById(R.id.payment_status_tv);
		orderNumberText = (TextView) findViewById(R.id.order_number_tv);
		trTimeText = (TextView) findViewById(R.id.tr_time_tv);
		descText = (TextView) findViewById(R.id.order_desc_content);
		titleText = (TextView) findViewById(R.id.common_title_tv);

		titleText.setText(R.string.order_info_title);
	}

    public String proof;
    public String developerPayload;
	public final void populateViews() {
        // Missing boolean extras read as false and a missing long as 0. An Intent without isNormal
        // therefore shows the abnormal, restorable layout.
        isNormal = getIntent().getBooleanExtra("isNormal", false);
        isValidNumber = getIntent().getBooleanExtra("isValidNumber", false);
		phoneNumber = getIntent().getStringExtra("phoneNumber");
		packageName = getIntent().getStringExtra("packageName");
		orderPrice = getIntent().getStringExtra("orderPrice");
		orderReceipt = getIntent().getStringExtra("orderReceipt");
		transTime = getIntent().getLongExtra("transTime", 0);
		productId = getIntent().getStringExtra("productId");
        phoneBean = getIntent().getParcelableExtra("phoneBean");
		proof = getIntent().getStringExtra("proof");
		developerPayload = getIntent().getStringExtra("developerPayload");

		// Each empty value is shown as a dash placeholder instead of a blank field.
		if (TextUtil.isEmpty(phoneNumber)) {
			phoneText.setText("- - - - - - ");
		}else {
			phoneText.setText(phoneNumber);
		}
		
		if (TextUtil.isEmpty(packageName)) {
			packageText.setText("- - - - - - ");
		}else {
			packageText.setText(packageName);
		}

        // The price shown comes from the package description for productId, not from the
        // orderPrice extra read above.
        orderPrice = PackageDescriber.getDescription(productId);
        if (TextUtil.isEmpty(orderPrice)) {
            priceText.setText("- - - - - - ");
        } else {
            priceText.setText(
                    getString(R.string.private_number_renew_price,
                            orderPrice));
        }

		if (TextUtil.isEmpty(orderReceipt)) {
			orderNumberText.setText("- - - - - - ");
		}else {
			orderNumberText.setText(orderReceipt);
		}
		updateTradeTime();

        // A normal order hides the restore area. An abnormal one shows it and sets the red hold
        // status.
        if (isNormal) {
            statusText.setText(getString(R.string.done));
            statusText.setTextColor(getResources().getColor(R.color.color_14C07B));
            if (isValidNumber) {
                descText.setText(getString(R.string.invalid_number_content));
            } else {
                descText.setText(getString(R.string.purchase_success));
            }

            findViewById(R.id.restore_bill_rl).setVisibility(View.GONE);
            titleText.setText(getString(R.string.normal_order_title));
			DtAnalytics.trackEventNoLabel("phone_number","phone_order_info_normal_view");
		} else {
			statusText.setText(getString(R.string.phone_status_hold));
			statusText.setTextColor(getResources().getColor(R.color.color_FF4313));
            findViewById(R.id.restore_bill_rl).setVisibility(View.VISIBLE);
            // For sourceType 2 the restore button becomes a reselect button, and the description
            // is formatted with whichever label the button carries.
            if (phoneBean != null && 2 == phoneBean.sourceType) {
                ((Button)findViewById(R.id.restore_bill_btn)).setText(getString(R.string.private_reselect));
                descText.setText(getString(R.string.order_desc_abnormal, getString(R.string.private_reselect)));
            } else {
				descText.setText(getString(R.string.order_desc_abnormal, getString(R.string.restore_bill)));
            }
			DtAnalytics.trackEventNoLabel("phone_number","phone_order_info_abnormal_view");
		}

		// Shows the public user id from the session settings, or the placeholder when there are
		// none.
		UserProfile userProfile = UserSession.getOrCreate(this).getSettingsStore();
		if (null != userProfile) {
			cysanoIdText.setText(String.valueOf(userProfile.publicUserId));
		}else {
			cysanoIdText.setText("- - - - - - ");
		}
	}

	/**
	 * Decides the unit of transTime by its digit count: fewer digits than the current time in
	 * milliseconds means epoch seconds. A 10-digit value is formatted as seconds, a 13-digit one
	 * as milliseconds, and 0 shows the placeholder.
	 */
	public final void updateTradeTime() {
		int tt = String.valueOf(System.currentTimeMillis()).length();
		if (0 == transTime) {
			trTimeText.setText("- - - - - - ");
		} else if (String.valueOf(transTime).length() < tt) {
			trTimeText.setText(DateTimeUtils.formatEpochSecondsDateTimeLong(transTime));
		} else {
			trTimeText.setText(DateTimeUtils.formatMillisDateTime(transTime));
		}
	}

	/**
	 * Shows the help button only for abnormal orders
	 */
	public final void updateHelpButton() {
        if (isNormal) {
            findViewById(R.id.common_title_right_question_rl).setVisibility(View.GONE);
        } else {
            findViewById(R.id.common_title_right_question_rl).setVisibility(View.VISIBLE);
        }
    }

	@Override public void onClick(View view) {
		switch (view.getId()) {
		// The help icon opens the same feedback screen as the failure dialog's feedback button.
		case R.id.common_title_right_question_rl:
            Intent intent = new Intent(this, PrivateOrderFeedbackActivity.class);
            startActivity(intent);
			break;
		case R.id.common_title_back_rl:
			finish();
			break;
        case R.id.restore_bill_btn:
            restoreBill();
            break;
		default:
			break;
		}
	}

    /**
     * Does nothing without a phoneBean. For sourceType 2 it routes to a number picker carrying the
     * old plan and number, then closes this screen. Any other source goes to verifyPurchase.
     */
    public final void restoreBill() {
        if (phoneBean != null) {
            if (2 == phoneBean.sourceType) {
                // A parsed country code replaces the stored one only when it is neither 0 nor 1.
                int countryCode = PhoneNumberUtils.getCountryCode(phoneBean.phoneNumber);
                if( 0 != countryCode && 1 != countryCode) {
                    phoneBean.countryCode = countryCode;
                }
				DtAnalytics.trackEventNoLabel("phone_number","repair_order_reselect");

                Intent intent;
                // Spain, UK and special countries go to the multi-country picker. All other
                // countries use the single-country picker.
                if (isSpainOrUk(phoneBean.countryCode)
                        || PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
                    intent = new Intent(PrivateOrderInfoActivity.this, PrivateMultiCountrySelectNumberActivity.class);
                    intent.putExtra("country_code", phoneBean.countryCode);
                } else {
                    intent = new Intent(PrivateOrderInfoActivity.this, PrivateSelectPhoneNumberActivity.class);
                }

                intent.putExtra("coupon", String.valueOf(phoneBean.planName));
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                intent.putExtra("callPlanId", phoneBean.planType);
                intent.putExtra("country_code", phoneBean.countryCode);
                // The number counts as pretty if the bean's default flag is set or the table lists
                // it as pretty for the current user.
                intent.putExtra("is_pretty_number", phoneBean.defaultFlag ||
                        TelviVexTableOperation.isPrettyNumber(String.valueOf(
                                UserSession.getInstance().getCurrentUserId()),
                                phoneBean.phoneNumber));

                // If a picker is already in the task, the screens above it are closed and it
                // receives this Intent instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PrivateOrderInfoActivity.this.startActivity(intent);
                PrivateOrderInfoActivity.this.finish();
            } else {
                verifyPurchase();
            }
        }
    }

	/**
	 * Always opens the progress dialog first. The only path that keeps canVerify true is
	 * sourceType 9 with productId, proof and developerPayload all present, a stored record that
	 * rebuilds into PurchaseInfo, the helper idle and isHidden unset. Every other path leaves
	 * canVerify false, so the handler later shows the failure dialog.
	 */
	public final void verifyPurchase() {
		showProgressDialog();
		if(9 == phoneBean.sourceType) {
			canVerify = true;
			if (!TextUtil.isEmpty(productId) && !TextUtil.isEmpty(proof) && !TextUtil.isEmpty(developerPayload)) {
				// Looks up the stored purchase by productId and developerPayload. A JSON error
				// while rebuilding PurchaseInfo leaves info null and ends in stopVerify.
				PurchaseRecord purchaseRecord = PurchaseTable.findAndroidPayByPayId(PrivateOrderInfoActivity.this,
						productId, developerPayload);

				PurchaseInfo info = null;
				if (purchaseRecord != null) {
					try {
						info = new PurchaseInfo(
								"inapp", purchaseRecord.extraInfo, purchaseRecord.extraInfo2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (purchaseRecord != null && info != null) {
					BillingExceptionManager verifyHelper = BillingExceptionManager.clientInstance();
					if (!verifyHelper.busy) {
						// With the session's isHidden set, verification is stopped instead of
						// started.
						if (UserSession.getInstance().isHidden) {
							Logger.logInfo(TAG, "waiting check .exception helper isVerifying " + productId);
							stopVerify();
						} else {
							// Once started, canVerify stays true, so the handler never shows
							// failure by itself. The result dialog then comes only from
							// restoreReceiver.
							verifyHelper.start(purchaseRecord, 2);
							verifyHelper.onFinished();
							Logger.logInfo(TAG, "waiting check " + productId);
							DtAnalytics.trackEventNoLabel("phone_number", "repair_order_wait_check");
						}
					} else {
						//已经在进行账单验证了，停止验证流程
						Logger.logInfo(TAG, "waiting check .exception helper runing " + productId);

						stopVerify();
					}
				} else {
					Logger.logInfo(TAG, "receipt null or purchase null " + productId);

					stopVerify();

				}
			} else {
				Logger.logInfo(TAG, "params not all " + productId);
				stopVerify();

			}

		} else {
			canVerify = false;
			//处理其他渠道订单
			DtAnalytics.trackEventNoLabel("phone_number","repair_order_other");
		}
	}

    /**
     * Static, so it is shared by all instances. It is set true in onCreate and false in onDestroy
     * of any instance.
     */
    public static boolean isForeground = false;

	/**
	 * Progress counter shared by the worker thread and the handler. Both the runnable and
	 * showProgressDialog reset it to 0.
	 */
	public int i = 0;

	/**
	 * Marks that no verification will run. This makes the handler show the failure dialog once
	 * progress passes maxProgress.
	 */
	public final void stopVerify() {
		canVerify = false;
	}

	// Advances the restore dialog's progress by 10 every second
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            i = 0;
            // Posts ticks 0 through 100 in steps of 10, one per second, so at most 11 ticks. The
            // check after the sleep drops the pending tick if the thread was replaced or the
            // handler was cancelled.
            while (i <= 100 && progressThread == Thread.currentThread()) {
                Message msg = progressHandler.obtainMessage();
                msg.what = i;
                i += 10;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short. The loop still goes on to the checks
                    // below.
                    e.printStackTrace();
                }

                if (progressThread != Thread.currentThread()
                        || (progressHandler != null && progressHandler.isCancelled())) {
                    break;
                } else {
                    progressHandler.sendMessage(msg);
                }

            }
        }
    };

	/**
	 * Builds a new dialog and thread on each call, and assigning the new thread also ends any
	 * earlier loop. The cancel flag is cleared before the thread starts, so its first tick is not
	 * dropped.
	 */
	public final void showProgressDialog() {
		dialogBuilder = new CustomDialog.AlertDialogBuilder(this).setTitle(
				getString(R.string.phone_restoring)).setProgressStyle().setCancelable()
				.setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialogInterface, int i) {
								if (progressHandler != null) {
									// Cancelling only stops the ticks. A verification already
									// started keeps running, and its broadcast can still open a
									// result dialog.
									progressHandler.setCancelled(true);
								}
								dialogInterface.dismiss();
							}
						});

		progressDialog = dialogBuilder.create();
		progressDialog.show();
		if (progressHandler != null) {
			progressHandler.setCancelled(false);
		}
        progressThread = new Thread(progressRunnable);
        progressThread.start();
        i = 0;
    }

	public final void dismissProgressDialog() {
		// Does nothing when no dialog was created or it is already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

    public final void showRestoreSuccessDialog() {
        dismissProgressDialog();

        dialogBuilder = new CustomDialog.AlertDialogBuilder(this).setTitle(
                getString(R.string.phone_restore_suceess_title)).setMessage(
                getString(R.string.phone_restore_suceess_content))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Confirming success also closes this screen.
                                PrivateOrderInfoActivity.this.finish();
                            }
                        });
        progressDialog = dialogBuilder.create();
        progressDialog.show();
    }

    /**
     * Try again reruns restoreBill, which can open a fresh progress dialog and thread. Feedback
     * opens the feedback screen, and cancel only closes the dialog.
     */
    public final void showRestoreFailDialog() {
        dismissProgressDialog();

        dialogBuilder = new CustomDialog.AlertDialogBuilder(this)
                .setTitle(getString(R.string.phone_restore_fail_title))
                .setMessage(getString(R.string.phone_restore_fail_content))
                .setPositiveButton(getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                restoreBill();
								DtAnalytics.trackEventNoLabel("phone_number","repair_click_indialog");
                            }
                        }).setNeutralButton(getString(R.string.Key_6124_feedback),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                                        openFeedback();
                                        dialogInterface.dismiss();
										DtAnalytics.trackEventNoLabel("phone_number","repair_feedback_click_indialog");
                                    }
                                }) .setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });

        progressDialog = dialogBuilder.create();
        progressDialog.show();
    }

	public final void openFeedback() {
		Intent intent = new Intent(this, PrivateOrderFeedbackActivity.class);
		startActivity(intent);
	}


	/**
	 * Reacts only to restore results whose productId extra equals this order's. A missing result
	 * extra counts as failure.
	 */
	public BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ws.cysano.im.model.constant.RESTORE_DELIVER_RESULT")) {
				String delId = intent.getStringExtra("productId");
				if (!TextUtil.isEmpty(delId) && delId.equals(productId)) {
					boolean result = intent.getBooleanExtra("result", false);
					if (result) {
						showRestoreSuccessDialog();
					} else {
						showRestoreFailDialog();
					}
				}
			}
		}
	};

	public final void registerRestoreReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.RESTORE_DELIVER_RESULT");
		registerReceiver(restoreReceiver, filter);
	}

}
