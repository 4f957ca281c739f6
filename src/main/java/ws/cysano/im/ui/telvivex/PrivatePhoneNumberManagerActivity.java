/*
 * Shows the current user's private numbers in a list that loadData rebuilds from local tables and
 * stored purchase records on every onStart, after a successful gift or renew result, after a
 * confirmed delete, and when one of three broadcast actions arrives. loadData merges purchase
 * records, gift call plans and phone-table rows, deletes some rows and hides most expired ones,
 * then gives the merged list to the adapter. An empty list sends the user to
 * PrivateInterimActivity and finishes this screen. Taps on rows are routed by each row's
 * sourceType to detail, order, renewal, interim or selection screens. initViews must run before
 * registerPhoneReceiver and loadData, because both use the list view and the adapter it creates.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.session.UserSession;
import app.purchase.PurchaseRecord;
import app.billing.android.AndroidPaySubsManager;
import app.plan.number.CallplanManager;
import app.phone.TelviVexDialogs;
import app.billing.PurchaseInfo;
import app.ui.dialog.AlertListBuilder;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.PhoneNumberAdapter2;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.gift.ReceiveGiftUseToSelectActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Displays an list of Secondary Numbers.
 */
public class PrivatePhoneNumberManagerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Tag passed to every Logger call in this class.
     */
    public final String logTag = "PrivatePhoneNumberManagerActivity";
    /**
     * Created in initViews; loadData replaces its rows on each run and onItemLongClick reads rows
     * back by position.
     */
    public PhoneNumberAdapter2 adapter;

    public final int defaultLimit = 10;
    /**
     * True until the first loadData finishes; it gates the one-time retryCount reset for the
     * "phone_number" extra and the primary-number check.
     */
    public boolean firstLoad = true;
    /**
     * Read from the "result" extra in initViews with a default of true, so the primary-number
     * check in loadData runs only when a caller explicitly passes false.
     */
    public boolean hasResult = false;

    /**
     * Request codes for startActivityForResult; as constant final ints they can serve as case
     * labels in onActivityResult.
     */
    public final int requestCode_gift = 7;
    public final int requestCode_renew = 8;
    public final int requestCode_select = 9;

    /**
     * Count of phone-table rows that loadData kept, meaning unexpired rows plus recently updated
     * expired rows of source 4 or 0; purchase records and gift plans are not counted.
     * chooseCallPlan gets it as its limit, so with zero kept rows a source-8 tap opens number
     * selection instead of the gift screen.
     */
    public int validPhoneCount = 0;
    /**
     * Set by chooseCallPlan when it opens number selection; while it is true the receiver skips
     * reloads for the two GET_ actions.
     */
    public boolean couponPending = false;
    public ListView phoneListView;
    public String pendingDeleteNumber; // number saved here before deletion

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_phone_number_manager);
        setCommonTitle(getString(R.string.private_item_number));
        // initViews creates phoneListView and the adapter, which registerPhoneReceiver and the
        // later loadData calls use, so it must come first.
        initViews();

        // Sets the long-click handler and registers phoneReceiver, which onDestroy unregisters.
        registerPhoneReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(phoneReceiver);
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK with an empty intent to the caller, whatever happened on this
        // screen.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void loadData() {
        // Gift call plans are queried with flag 1, and only those with an expireTime above zero
        // are kept below.
        List<PhoneBean> unusedGiftCalls = TelviVexTableOperation.queryGiftCallPlanByGiftFlag(String.valueOf(UserSession.getInstance().getCurrentUserId()), 1);
        List<PhoneBean> phones = TelviVexTableOperation.getPhoneBeans(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        List<PhoneBean> phonesAll = new ArrayList<PhoneBean>();

        // Purchase records are appended first, so they head the list ahead of gift plans and phone
        // rows.
        getPlayStorePurchases(phonesAll);
        for (PhoneBean phone : unusedGiftCalls) {
            if (phone.expireTime > 0) {
                phonesAll.add(phone);
            }
        }

        int count = 0;

        // Each phone row takes one of three branches: sourceType 3 is deleted from the table and
        // its trade marked deleted; an expireTime at or below zero is shown only when recently
        // updated and of source 4 or 0; anything else is shown as is.
        for (PhoneBean phoneBean : phones) {
            if (phoneBean.sourceType == 3) {
                TelviVexTableOperation.deletePhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
                // markTradeNoDeleted is keyed by the row's updateTime.
                TelviVexTableOperation.markTradeNoDeleted(phoneBean.updateTime);
            } else if (phoneBean.expireTime <= 0) {
                TelviVexTableOperation.markTradeNoDeleted(phoneBean.updateTime);
                // For example, an expired row with sourceType 4 that CallplanManager still treats
                // as recently updated is shown with autoRenew set. The same row with sourceType 2,
                // or one no longer recent, is left out and only logged.
                boolean isRecentlyUpdated = CallplanManager.getInstance().isRecentlyUpdated(phoneBean);
                if (isRecentlyUpdated && (phoneBean.sourceType == 4 || phoneBean.sourceType == 0)) {
                    Logger.logInfo(logTag, "phone expireTime = 0.6 in cache time:" + phoneBean.phoneNumber);
                    // autoRenew is what lets an expired sourceType 0 row reach handlePhoneRenewal
                    // in itemClickListener instead of doing nothing.
                    phoneBean.autoRenew = true;
                    phonesAll.add(phoneBean);
                    ++count;
                } else {
                    Logger.logInfo(logTag, "isCacheTime :" + isRecentlyUpdated + " " + phoneBean.lastBillTime + " " + CallplanManager.getInstance().getCacheDuration() + " s:" + phoneBean.sourceType);
                }
            } else {
                phonesAll.add(phoneBean);
                ++count;
                Logger.logInfo(logTag, "phonesAll:" + phoneBean.phoneNumber);
            }
        }
        validPhoneCount = count;
        Logger.logInfo(logTag, "phones without failure num is : " + phonesAll.size());

        // The "phone_number" extra is matched only on the first load. The first row with an equal
        // number gets retryCount 0 and the search stops there.
        if (firstLoad) {
            final String mask = getIntent().getStringExtra("phone_number");
            if (!TextUtil.isEmpty(mask)) {
                for (PhoneBean phoneBean : phonesAll) {
                    if (mask.equals(phoneBean.phoneNumber)) {
                        phoneBean.retryCount = 0;
                        break;
                    }
                }
            }
        }

        // Each call replaces the adapter's rows with the newly merged list and reattaches the
        // shared row listener.
        adapter.setPhones(phonesAll);
        adapter.setClickListener(itemClickListener);
        Logger.logInfo(logTag, "initData,EXTRA_FROM :" + getIntent().getStringExtra("from") + ", adapter.isEmpty(): " + adapter.isEmpty());
        // An empty list opens PrivateInterimActivity unless the "from" extra says that screen is
        // the caller. This screen finishes in both cases, so it never shows an empty list.
        if (adapter.isEmpty()) {
            if (!"PrivateInterimActivity".equals(getIntent().getStringExtra("from"))) {
                Logger.logInfo(logTag, "initData,11111111111111, hasNumber:" + TelviVexTableOperation.hasActiveTelviVex(String.valueOf(UserSession.getInstance().getCurrentUserId())));
                Intent interimIntent = new Intent(this, PrivateInterimActivity.class);
                startActivity(interimIntent);
            }
            finish();
        } else {
            // The primary-number check runs only on the first load that finds rows, and only when
            // hasResult is false.
            if (firstLoad && !hasResult) {
                TelviVexUtil.checkHasPrimaryPhone(this);
            }
        }

        // Cleared after the first pass, even when the list was empty and finish was called.
        if (firstLoad) {
            firstLoad = false;
        }
    }

    /**
     * For the dialog of secondary number deletion confirmations. Will delete the number
     * the long click event was performed.
     */
    public class DeleteListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only item 0 of the password_delete list deletes; any other item just closes the
            // dialog.
            switch (which) {
                case 0:
                    Logger.logInfo(logTag, " DeleteListener == callee:" + pendingDeleteNumber);
                    // The list reloads only when deletePhoneNumber reports success. On failure the
                    // list stays as it was and no message is shown.
                    if (TelviVexTableOperation.deletePhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()), pendingDeleteNumber)) {
                        loadData();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Display the secondary number deletion dialog.
     */
    public final void showDeleteDialog(String callee) {
        // Saved before show because the dialog is built once with a single DeleteListener, which
        // reads this field when the user confirms. A reused dialog therefore deletes the latest
        // number long-pressed.
        pendingDeleteNumber = callee;

        // Built lazily on the first delete request and reused after that.
        if (passwordDialog == null) {
            passwordDialog = new AlertListBuilder(this, new DeleteListener());
            passwordDialog.setItemList(getResources().getStringArray(R.array.password_delete));
            passwordDialog.setTitle(R.string.private_dialog_title_delete_order);
        }
        passwordDialog.show();
    }
    /**
     * Null until showDeleteDialog first builds it.
     */
    public AlertListBuilder passwordDialog;

    /**
     * A positive limit opens the gift screen and returns true. Zero or a negative limit sets
     * couponPending, opens number selection with coupon "100000" and returns false. The only
     * caller passes validPhoneCount, so 2 kept rows lead to the gift screen and 0 leads to
     * selection; that caller ignores the result.
     */
    public final boolean chooseCallPlan(PhoneBean phoneBean, int limit) {
        if (limit > 0) {
            openGiftActivity(phoneBean);
            return true;
        } else {
            couponPending = true;
            openSelectNumber(phoneBean, "100000");
            return false;
        }
    }

    public final void openGiftActivity(PhoneBean phoneBean) {
        Intent intent = new Intent();
        intent.setClass(PrivatePhoneNumberManagerActivity.this, ReceiveGiftUseToSelectActivity.class);
        // Converting planType to text and parsing it back stores the extra as a long rather than
        // an int, so the receiver must read it with getLongExtra.
        intent.putExtra("giftplanId", Long.parseLong(phoneBean.planType + ""));
        intent.putExtra("productId", phoneBean.planCode);
        intent.putExtra("packageName", phoneBean.ringtone);
        // putExtras copies this screen's own extras onto the new intent afterwards, so an incoming
        // extra with the key giftplanId, productId or packageName replaces the value set above.
        intent.putExtras(getIntent());
        startActivityForResult(intent, requestCode_gift);
    }

    public final void openSelectNumber(PhoneBean phoneBean, String couponId) {
        int callPlanId = phoneBean.planType;
        String productId = phoneBean.planCode;
        Intent selectIntent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
        selectIntent.putExtra("coupon", couponId);
        selectIntent.putExtra("callPlanId", callPlanId);
        // The incoming extras are copied after coupon and callPlanId, so extras with those keys
        // override them. gift_show_pretty_number is set later and always wins.
        selectIntent.putExtras(getIntent());

        // These four product ids send "prettyNumber" to the selection screen; every other product
        // sends an empty string.
        if (productId.equals("CM_AND_IAP_CALLINGPLAN_11") || productId.equals("CM_AND_IAP_CALLINGPLAN_06") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            selectIntent.putExtra("gift_show_pretty_number", "prettyNumber");
        } else {
            selectIntent.putExtra("gift_show_pretty_number", "");
        }

        // A RESULT_OK from selection also finishes this screen; see onActivityResult.
        startActivityForResult(selectIntent, requestCode_select);
    }

    /**
     * Does nothing for null. A stored call plan whose product is an Ar group package is renewed
     * through TelviVexDialogs. Every other case, including no stored call plan, opens
     * PrivateRenewActivity.
     */
    public final void handlePhoneRenewal(PhoneBean phoneBean) {
        if (phoneBean == null) {
            return;
        }
        // The CodeBean is copied from the row: phoneType comes from payType and expiredFlag from
        // defaultFlag.
        CodeBean callCode = new CodeBean();
        callCode.phoneType = phoneBean.payType;
        callCode.phoneNumber = phoneBean.phoneNumber;
        callCode.countryCode = phoneBean.countryCode;
        callCode.areaCode = phoneBean.areaCode;
        callCode.expiredFlag = phoneBean.defaultFlag;

        // The call plan stored for this user and number decides which renewal path below is taken.
        Callplan callPlan = TelviVexTableOperation.queryCallPlanByPhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);

        if (callPlan == null) {
            openRenewActivity(phoneBean, callCode);
        } else {
            if (AndroidPaySubsManager.isArGroupPackage(callPlan.productId)) {
                Intent intent = new Intent();
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                intent.putExtra("code_bean", callCode);
                TelviVexDialogs.startRenewPackage(this, callCode, phoneBean.phoneNumber, intent);
            } else {
                openRenewActivity(phoneBean, callCode);
            }
        }
    }

    /**
     * Started for a result under requestCode_renew, so a RESULT_OK reply reloads the list.
     */
    public final void openRenewActivity(PhoneBean phoneBean, CodeBean callCode) {
        Intent it = new Intent(this, PrivateRenewDetailActivity.class);
        it.putExtra("phone_number", phoneBean.phoneNumber);
        it.putExtra("code_bean", callCode);
        startActivityForResult(it, requestCode_renew);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gift and renew successes reload the list, and a selection success closes this screen.
        // Other results, and request code 0 used for the details screen, are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestCode_gift:
                if (resultCode == RESULT_OK) {
                    loadData();
                }
                break;
            case requestCode_renew:
                if (resultCode == RESULT_OK) {
                    loadData();
                }
                break;
            case requestCode_select:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one bean for each stored purchase record whose product is not an Ar group package; a
     * null or empty record list adds nothing. Each bean gets expireTime 1.0. checkState sets
     * sourceType: 96125487 gives 9, 12 gives 10 and 4 gives 11. Any other state leaves sourceType
     * as PhoneBean initialises it. Sources 9 to 11 open order info when tapped.
     */
    public final void getPlayStorePurchases(List<PhoneBean> phonesAll) {
        ArrayList<PurchaseRecord> androidPayRecords = PurchaseTable.getAndroidPayRecords(this);
        if (androidPayRecords == null || androidPayRecords.isEmpty()) {
            return;
        }

        for (PurchaseRecord record : androidPayRecords) {
            try {
                if (AndroidPaySubsManager.isArGroupPackage(record.productId)) {
                    continue;
                }
                // A JSONException while building or reading PurchaseInfo skips only that record;
                // the remaining records are still added.
                PurchaseInfo purchaseInfo = new PurchaseInfo("inapp", record.extraInfo, record.extraInfo2);
                //get Bean info from purchaseInfo
                PhoneBean phoneBean = new PhoneBean();
                phoneBean.planCode = record.productId;
                phoneBean.billingNote = purchaseInfo.getOrderReceipt();
                phoneBean.nextBillTime = purchaseInfo.getTransTime();
                if (96125487 == record.checkState) {
                    phoneBean.sourceType = 9;
                } else if (12 == record.checkState) {
                    phoneBean.sourceType = 10;
                } else if (4 == record.checkState) {
                    phoneBean.sourceType = 11;
                }
                phoneBean.expireTime = 1.0;
                // payId and extraInfo2 are stored in voicemailGreeting and voicemailPassword.
                // openOrderInfo sends them back out as developerPayload and proof.
                phoneBean.voicemailGreeting = record.payId;
                phoneBean.voicemailPassword = record.extraInfo2;
                phonesAll.add(phoneBean);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void initViews() {
        phoneListView = (ListView) findViewById(R.id.lv_phone);

        // Shows the title bar's Restore control, which onClick handles under
        // common_title_right_tv_rl by opening PrivateRestoreActivity.
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.common_title_right_tv)).setText(R.string.Key_Restore);

        adapter = new PhoneNumberAdapter2(this);
        phoneListView.setAdapter(adapter);

        // Defaults to true when the caller passes no "result" extra.
        hasResult = getIntent().getBooleanExtra("result", true);
    }

    /**
     * Opens order details. Rows with sourceType 2 take the receipt and time from the call plan
     * whose id is planType; every other row takes them from its own bean fields.
     */
    public final void openOrderInfo(PhoneBean phoneBean) {
        Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateOrderInfoActivity.class);
        intent.putExtra("isNormal", false);
        intent.putExtra("phoneNumber", "");
        intent.putExtra("packageName", phoneBean.ringtone);
        intent.putExtra("orderPrice", "");
        if (2 == phoneBean.sourceType) {
            int giftTradeId = phoneBean.planType;
            // With sourceType 2 and planType 0, neither orderReceipt nor transTime is added. A
            // planType with no stored plan adds both as empty strings.
            if (giftTradeId != 0) {
                Callplan callplan = TelviVexTableOperation.queryCallPlanById(giftTradeId);
                if (callplan != null) {
                    intent.putExtra("orderReceipt", callplan.subscriptionReceipt);
                    intent.putExtra("transTime", callplan.startTime);
                } else {
                    intent.putExtra("orderReceipt", "");
                    intent.putExtra("transTime", "");
                }
            }
        } else {
            // Beans built by getPlayStorePurchases arrive here with billingNote holding the order
            // receipt and nextBillTime the transaction time.
            intent.putExtra("orderReceipt", phoneBean.billingNote);
            intent.putExtra("transTime", phoneBean.nextBillTime);
            intent.putExtra("proof", phoneBean.voicemailPassword);
            intent.putExtra("developerPayload", phoneBean.voicemailGreeting);
        }
        // productId and the whole bean are added for every source type.
        intent.putExtra("productId", phoneBean.planCode);
        intent.putExtra("phoneBean", phoneBean);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manager_add_btn:
                // Returns early when isFeatureSupported reports true, so the get-number screen
                // opens only when it reports false.
                if (TelviVexUtil.isFeatureSupported(this)) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
                startActivity(intent);
                break;

            case R.id.invalid_phone_number_tv:
                if (adapter != null) {
                    List<PhoneBean> phones = adapter.getPhones();
                    // The adapter's current rows go to CallplanManager before the invalid-number
                    // screen opens.
                    CallplanManager.getInstance().loadPhoneNumbers(phones);
                }
                startActivity(new Intent(this, PrivateInvalidPhoneNumberActivity.class));
                break;

            case R.id.common_title_back_rl:
                // Goes through onBackPressed, so the caller receives RESULT_OK here as well.
                onBackPressed();
                break;

            case R.id.common_title_right_tv_rl: {
                Intent recoverIntent = new Intent(this, PrivateRestoreActivity.class);
                // Sends tag 25 to the restore screen.
                recoverIntent.putExtra("tag", 25);
                startActivity(recoverIntent);
                break;
            }

            default:
                break;
        }
    }

    /**
     * The two fetch actions reload only when their "result" extra is true, couponPending is false
     * and command_tag is not 2. A missing command_tag reads as 0, so it reloads. For example,
     * result true with command_tag 2 does nothing. RESELECT_PHONE_NUMBER always reloads.
     */
    public BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS".equals(action) || "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result && !couponPending) {
                    int command_tag = intent.getIntExtra("command_tag", 0);
                    if (2 != command_tag) {
                        loadData();
                    }
                }
            } else if ("ws.cysano.im.model.constant.RESELECT_PHONE_NUMBER".equals(action)) {
                loadData();
            }
        }
    };

    /**
     * Register this as the handler for long clicks on the private number list
     * and register for receiving broadcasts.
     * @see #phoneReceiver
     */
    public final void registerPhoneReceiver() {
        phoneListView.setOnItemLongClickListener(this);

        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.RESELECT_PHONE_NUMBER");
        // Registered on this activity's context, which limits it to this screen's lifetime up to
        // onDestroy.
        registerReceiver(phoneReceiver, intentFilter);
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every row tap first needs a verified number; without one the user sees an error
            // dialog and nothing else happens.
            if (!UserSession.getInstance().hasVerifiedNumber) {
                MessageDialog messageDialog = new MessageDialog(PrivatePhoneNumberManagerActivity.this);
                messageDialog.setTitle(R.string.net_error_title);
                messageDialog.setMessage(R.string.net_error2);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                return;
            }
            PhoneBean phoneBean;
            Callplan callPlan;
            switch (v.getId()) {
                case R.id.ll_bg:
                    // The adapter must store each row's PhoneBean as a tag keyed by that view's
                    // own id.
                    phoneBean = (PhoneBean) v.getTag(v.getId());
                    switch (phoneBean.sourceType) {
                        case 0:
                            // The cast drops the fraction, so an expireTime of 0.6 survives
                            // loadData's test as a live row but counts as 0 here. Such a row opens
                            // details only from 1.0 upward; otherwise it goes to renewal only if
                            // autoRenew is set.
                            if ((long) phoneBean.expireTime > 0) {
                                Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivatePhoneNumberDetailsActivity.class);
                                intent.putExtra("phone_number", phoneBean.phoneNumber);
                                // Request code 0 matches no case in onActivityResult, so this
                                // screen's result is ignored.
                                startActivityForResult(intent, 0);
                            } else if (phoneBean.autoRenew) {
                                handlePhoneRenewal(phoneBean);
                            }
                            break;

                        case 2:
                        case 9:
                        case 10:
                        case 11:
                            openOrderInfo(phoneBean);
                            break;

                        case 1:
                        case 5:
                            // Sources 1 and 5 only show the pending-transaction dialog for the
                            // row's status.
                            TelviVexUtil.showPendingTransDialog(PrivatePhoneNumberManagerActivity.this, phoneBean.status);
                            break;

                        case 4:
                            handlePhoneRenewal(phoneBean);
                            break;

                        case 7:
                            // Source 7 needs a stored call plan. Without one the tap is only
                            // logged; with one it opens the interim screen using the coupon id,
                            // the plan's number and id, and the row's country code.
                            callPlan = TelviVexTableOperation.queryCallPlanByPhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
                            if (callPlan == null) {
                                Logger.logInfo(logTag, String.valueOf(UserSession.getInstance().getCurrentUserId()) + ", without callplan, phoneBean.phoneNumber: " + phoneBean.phoneNumber + ", KexinData.getInstance().getCouponId():" + UserSession.getInstance().getCouponId());
                                return;
                            }
                            Intent interimIntent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateInterimActivity.class);
                            interimIntent.putExtra("coupon", UserSession.getInstance().getCouponId());
                            interimIntent.putExtra("phone_number", callPlan.phoneNum);
                            interimIntent.putExtra("callPlanId", callPlan.planId);
                            interimIntent.putExtra("country_code", phoneBean.countryCode);
                            PrivatePhoneNumberManagerActivity.this.startActivity(interimIntent);
                            break;

                        case 8:
                            // The row's limit is validPhoneCount from the most recent loadData.
                            chooseCallPlan(phoneBean, validPhoneCount);
                            break;
                        default:
                            break;
                    }
                    break;

                case R.id.tv_refill://refill
                    // A refill tap is logged to analytics first. Sources 2, 9, 10 and 11 then open
                    // order info, and every other source goes to renewal, including sources that a
                    // plain row tap would treat differently.
                    AnalyticsReporter.sendLogEvent(PrivatePhoneNumberManagerActivity.this, "private_number_refill", "manager page click refill", null, 0L);

                    phoneBean = (PhoneBean) v.getTag(v.getId());
                    switch (phoneBean.sourceType) {
                        case 2:
                        case 9:
                        case 10:
                        case 11:
                            openOrderInfo(phoneBean);
                            break;
                        default:
                            handlePhoneRenewal(phoneBean);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        Logger.logInfo(logTag, "onStart==");
        super.onStart();
        // Reloads each time the screen becomes visible, including the first start after onCreate.
        loadData();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PhoneBean phoneBean = adapter.getItem(position);
        // Only sourceType 3 rows offer deletion, yet true is returned for every row, so each long
        // press is consumed.
        if (phoneBean.sourceType == 3) {
            showDeleteDialog(phoneBean.phoneNumber);
        }
        return true;
    }
}
