/*
 * Shows the signed-in user's private numbers from the local TelviVex table and lets the user pick
 * one, either returning it to the caller or opening a chat with it. onCreate reads the launch
 * extras in initServices, which sets queryMode and drives loadPhoneList; that method can finish
 * the screen at once when there is one usable number or none. Row taps go through
 * itemClickListener, which checks isPhoneSelectable and offers showRestoreDialog for a suspended
 * number. applyPhoneSetting then sends a setting request whose reply arrives in receiver, which
 * updates selectedPhone, the stored row and the adapter. The refill button opens the renew screen,
 * and an OK result from it reloads the list.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.TelviVexTableOperation;
import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.phone.number.PhoneNumberParser;
import app.phone.adapter.ManagePhoneNumberAdapter;
import app.ui.dialog.MessageDialog;
import app.util.Logger;
import app.util.DateUtil;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import app.phone.PhoneNumberUtils;
import app.billing.android.AndroidPaySubsManager;
import app.chat.dial.CallRouter;
import j.a.a.g.model.Country;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PrivatePhoneNumberSelectToUseForRestActivity extends BasePrivateActivity implements View.OnClickListener {
    public TextView titleView;

    public ListView listView;

    public ManagePhoneNumberAdapter adapter;

    /**
     * Rows shown by the adapter. loadPhoneList reuses and clears this list, so the adapter and the
     * click handler's indexOf always look at the same object.
     */
    public ArrayList<PhoneBean> phoneList;

    public String phoneNumberExtra;

    /**
     * Copied from the title extra without a null check, and loadPhoneList calls equals on it, so
     * the extra must be present. Only query_min and query_text change behaviour.
     */
    public String queryMode;

    /**
     * Name of the calling screen from the from extra. It defaults to empty so the
     * fromActivity.equals calls in the click handler work when the extra is absent.
     */
    public String fromActivity = "";

    public String friendName;

    /**
     * Request codes matched in onActivityResult, where either one with RESULT_OK reloads the list.
     */
    public final int requestCodeRenew = 201;
    public final int requestCodeRefresh = 202;

    /**
     * Row last tapped. receiver flips flags on this object when a setting reply arrives, so it
     * must be set before applyPhoneSetting sends a request.
     */
    public PhoneBean selectedPhone;

    public String searchInputPhoneNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_phone_number_select_touse);
        // Order matters: initServices sets the title text and calls loadPhoneList, which needs
        // titleView and the adapter created by initViews.
        initViews();
        initServices();
        // Hooks up receiver for setting replies so that requests from showRestoreDialog are
        // answered on this screen.
        registerReceiver7();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void initViews() {
        titleView = (TextView) findViewById(R.id.common_title_tv);
        listView = (ListView) findViewById(R.id.lv_phone);
        listView = (ListView) findViewById(R.id.lv_phone);
        adapter = new ManagePhoneNumberAdapter(this);
        listView.setAdapter(adapter);
    }

    public final void initServices() {

        // Each optional extra is copied only when present, so the fields keep their defaults
        // otherwise.
        if (getIntent().getStringExtra("phone_number") != null) {
            phoneNumberExtra = getIntent().getStringExtra("phone_number");
        }
        if (getIntent().getStringExtra("from") != null) {
            fromActivity = getIntent().getStringExtra("from");
        }
        if (getIntent().getStringExtra("friendName") != null) {
            friendName = getIntent().getStringExtra("friendName");
        }

        queryMode = getIntent().getStringExtra("title");
        titleView.setText(getResources().getString(R.string.Key_5033_choose_number_to_use_title));
        if (!TextUtil.isEmpty((getIntent().getStringExtra("search_input_phone_number")))) {
            searchInputPhoneNumber = getIntent().getStringExtra("search_input_phone_number");
        }

        // Writes is_show_sim as false into the launching intent. loadPhoneList, isPhoneSelectable
        // and the click handler read this extra back later.
        getIntent().putExtra("is_show_sim", false);
        loadPhoneList();
    }

    public final void loadPhoneList() {
        List<PhoneBean> tem;
        // The list is created once and cleared on later loads, such as after a renewal.
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneBean>();
        } else {
            phoneList.clear();
        }
        // The user id is passed to the table query as a string.
        final String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        if (queryMode.equals("query_min")) {
            // Fetches the user's numbers for this mode and keeps only rows with sourceType 0.
            tem = TelviVexTableOperation.getPhoneBeansForUserFlagged(userId, queryMode, true);
            for (PhoneBean tmp : tem) {
                if (tmp.sourceType == 0) {
                    phoneList.add(tmp);
                }
            }
            // The check counts only the sourceType 0 beans kept in phoneList. Exactly one
            // selectable bean ends the screen at once with that bean.
            if (phoneList.size() == 1) {
                final PhoneBean phone = phoneList.get(0);
                boolean bool = isPhoneSelectable(phone);
                // When the single row passes isPhoneSelectable, the launching intent's extras are
                // merged into the result, so the caller gets its own request data back next to
                // phone_item and count.
                if (bool) {
                    Intent it = new Intent();
                    it.putExtra("phone_item", phone);
                    it.putExtra("count", phoneList.size());
                    it.putExtras(getIntent());
                    setResult(RESULT_OK, it);
                    finish();
                }
            }
        } else if (queryMode.equals("query_text")) {
            tem = TelviVexTableOperation.getPhoneBeansForUserFlagged(userId, queryMode, true);
            for (PhoneBean tmp : tem) {
                if (tmp.sourceType == 0) {
                    phoneList.add(tmp);
                }
            }
            // Appends a pseudo row for the device SIM, tagged with filterString is_show_sim so
            // that isPhoneSelectable and the click handler can tell it apart from real numbers.
            if (PhoneCallUtil.simEnabled && getIntent().getBooleanExtra("is_show_sim", false)) {
                String simNumber = PhoneCallUtil.getPhoneNumber(this);
                // A missing SIM number becomes empty, so the startsWith and length checks below
                // cannot see null.
                if (TextUtil.isEmpty(simNumber)) {
                    simNumber = "";
                }
                // Drops a leading plus so that the number starts with its digits.
                if (simNumber.startsWith("+")) {
                    simNumber = simNumber.substring(1);
                }
                PhoneBean tmp = new PhoneBean();
                tmp.displayName = this.getString(R.string.privacy_sim);
                tmp.filterString = "is_show_sim";
                tmp.sourceType = 0;
                // Number and codes are filled only when the SIM number has more than five
                // characters and the SIM country is CN or US. Otherwise the row carries only its
                // display name.
                if (!TextUtil.isEmpty(simNumber) && simNumber.length() > 5) {
                    Country country = PhoneCallUtil.detectSimCountry(this);
                    if (!TextUtil.isEmpty(country.phoneCode) && country.phoneCode.equals("CN")) {
                        tmp.phoneNumber = simNumber;
                        tmp.countryCode = 86;
                    } else if (!TextUtil.isEmpty(country.phoneCode) && country.phoneCode.equals("US")) {
                        tmp.countryCode = 1;
                        // The area code is the three digits after the leading country digit; for
                        // example 12125550100 gives substring 212, so areaCode is 212.
                        tmp.areaCode = Integer.parseInt(simNumber.substring(1, 4));
                        tmp.phoneNumber = simNumber;
                    }
                }
                // Adds the SIM row at the end, after all stored numbers.
                phoneList.add(phoneList.size(), tmp);
            }

            // For these callers, the screen returns straight away when the user has nothing real
            // to choose from.
            if ("ChooseFriendActivity".equals(fromActivity) || "ContactsDetailsShowActivity1_Sms".equals(fromActivity)
                    || "FriendActivity_ContactsSms".equals(fromActivity)) {
                if (getIntent().getBooleanExtra("is_show_sim", false)) {
                    if (PhoneCallUtil.simEnabled) {
                        // With SIM rows enabled, the SIM row was appended above, so a size of one
                        // means the SIM row alone. An empty result is returned.
                        if (phoneList.size() <= 1) {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    } else {
                        // Without the SIM row, zero rows return an empty result, and one row
                        // returns its number and country code without asking the user.
                        if (phoneList.size() == 0) {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        } else if (phoneList.size() == 1) {
                            PhoneBean tmp = phoneList.get(0);
                            setResult(RESULT_OK, new Intent().putExtra("phone_number", tmp.phoneNumber).putExtra("country_code",
                                    tmp.countryCode));
                            finish();
                        }
                    }
                } else {
                    if (phoneList.size() == 0) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else if (phoneList.size() == 1) {
                        PhoneBean tmp = phoneList.get(0);
                        setResult(RESULT_OK, new Intent().putExtra("phone_number", tmp.phoneNumber).putExtra("country_code",
                                tmp.countryCode));
                        finish();
                    }
                }
            }
        }
        // Runs even if finish was called above. The adapter gets the mode and the shared click
        // listener used for both row and refill taps.
        adapter.updateData(phoneList, queryMode);
        adapter.setOnItemClickListener(itemClickListener);
    }

    /**
     * The SIM row passes in query_text mode when SIM rows are shown, and a row without a plan code
     * fails. Any other row passes only when the plan has not expired and the number is not
     * suspended.
     */
    public final boolean isPhoneSelectable(PhoneBean phone) {
        boolean bool = false;
        if (phone == null) {
            return false;
        }

        if (queryMode.equals("query_text") && PhoneCallUtil.simEnabled && getIntent().getBooleanExtra("is_show_sim", false)) {
            if (!TextUtil.isEmpty(phone.filterString)) {
                if (phone.filterString.equals("is_show_sim")) {
                    return true;
                }
            }
        }

        if (TextUtil.isEmpty(phone.planCode)) {
            return bool;
        }
        // Days left before expireTime as given by daysCeil; zero or less counts as expired.
        int expirePlan = DateUtil.daysCeil(phone.expireTime);
        int usedSeat = phone.seatCount;
        int expireSeat = phone.maxDevices;
        boolean expired = expirePlan <= 0;
        boolean suspended = phone.suspendFlag;
        if (queryMode.equals("query_text")) {
            if (!AndroidPaySubsManager.isCallingPlan11Sku(phone.planCode) && !phone.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                    && AndroidPaySubsManager.isArGroupPackage(phone.planCode)) {
                int messageQuota = phone.messageQuota;
            }
        } else if (queryMode.equals("query_min")) {
        }
        // Example: 3 days left and suspendFlag false gives true, while 0 days left gives false
        // whatever the suspend state is.
        bool = !(expired) && !(suspended);
        return bool;
    }

    /**
     * 列表一些按钮的点击
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Rows and refill buttons carry their PhoneBean as a tag keyed by their own view id.
            switch (v.getId()) {
            case R.id.ll_bg:
                PhoneBean tag = (PhoneBean) v.getTag(v.getId());
                selectedPhone = tag;
                // Position of the tapped row in phoneList, or -1 if it is not found there. It is
                // returned as result in query_min mode.
                int index = phoneList.indexOf(tag);
                Intent it = new Intent();
                // In query_min mode a row that fails isPhoneSelectable does nothing, and the
                // screen stays open.
                if (queryMode.equals("query_min")) {
                    boolean bool = isPhoneSelectable(tag);
                    if (!bool) {
                        return;
                    }
                    it.putExtra("result", index);
                    it.putExtra("phone_item", tag);
                    it.putExtra("count", phoneList.size());
                    it.putExtras(getIntent());
                    setResult(RESULT_OK, it);
                } else if (queryMode.equals("query_text")) {
                    // For chat callers, numbers whose country code isPhoneNumberUtils marks as
                    // special open the Mc variant of the virtual chat.
                    if (fromActivity.equals("FriendActivity") || fromActivity.equals("PrivateHistoryActivity")) {
                        if (PhoneNumberUtils.isSpecialCountry(tag.countryCode)) {
                            PhoneCallUtil.openVirtualChatMc(PrivatePhoneNumberSelectToUseForRestActivity.this, phoneNumberExtra,
                                    tag.phoneNumber, friendName);
                        } else {
                            PhoneCallUtil.openVirtualChat(PrivatePhoneNumberSelectToUseForRestActivity.this, phoneNumberExtra,
                                    tag.phoneNumber, friendName);
                        }
                    } else if ("ChooseFriendActivity".equals(fromActivity) || "ContactsDetailsShowActivity1_Sms".equals(fromActivity)
                            || "FriendActivity_ContactsSms".equals(fromActivity)) {
                        // Choosing the SIM row returns an empty result intent, with no
                        // phone_number extra.
                        if (PhoneCallUtil.simEnabled && getIntent().getBooleanExtra("is_show_sim", false)) {
                            if (!TextUtil.isEmpty(tag.filterString) && tag.filterString.equals("is_show_sim")) {
                                setResult(RESULT_OK, new Intent());
                            } else {
                                // A suspended number is not returned. The restore dialog appears
                                // and the early return keeps the screen open.
                                if (selectedPhone != null && selectedPhone.suspendFlag) {
                                    showRestoreDialog(selectedPhone);
                                    return;
                                }
                                boolean bool = isPhoneSelectable(tag);
                                if (!bool) {
                                    return;
                                }
                                setResult(RESULT_OK, new Intent().putExtra("phone_number", tag.phoneNumber).putExtra("country_code",
                                        tag.countryCode));
                            }
                        } else {
                            if (selectedPhone != null && selectedPhone.suspendFlag) {
                                showRestoreDialog(selectedPhone);
                                return;
                            }
                            boolean bool = isPhoneSelectable(tag);
                            if (!bool) {
                                return;
                            }
                            // The caller receives the chosen number and its country code.
                            setResult(RESULT_OK, new Intent().putExtra("phone_number", tag.phoneNumber).putExtra("country_code",
                                    tag.countryCode));
                        }

                    } else if ("ChatListViewActivity".equals(fromActivity)) {
                        // 进入到对话框，这里的拨号规则与上面的一致
                        if (PhoneNumberUtils.isSpecialCountry(tag.countryCode)) {
                            // The chat is opened with the caller's number, the chosen number and
                            // its formatted form, split the same way by country as above.
                            CallRouter.openChatMcNumber(PrivatePhoneNumberSelectToUseForRestActivity.this, phoneNumberExtra, tag.phoneNumber,
                                    tag.getFormattedPhoneNumber());
                        } else {
                            CallRouter.openChat(PrivatePhoneNumberSelectToUseForRestActivity.this, phoneNumberExtra, tag.phoneNumber,
                                    tag.getFormattedPhoneNumber());
                        }
                    }
                }
                // Reached by every row tap that no early return stopped, so taps that open a chat
                // also close this screen.
                finish();
                break;
            case R.id.tv_refill:
                // Refill taps with no attached row are ignored.
                if (v.getTag(v.getId()) == null) {
                    return;
                }
                AnalyticsReporter.sendLogEvent(PrivatePhoneNumberSelectToUseForRestActivity.this, "private_number_refill", "select to use rest for refill",
                        null, 0);
                PhoneBean phone = (PhoneBean) v.getTag(v.getId());
                startRenewActivity(phone);
                break;
            }

        }
    };

    /**
     * Builds a CodeBean from the row for the renew screen and waits for its result under
     * requestCodeRenew, so a successful renewal reloads the list.
     */
    public final void startRenewActivity(PhoneBean phone) {
        Intent intent = new Intent(this, PrivateRenewDetailActivity.class);
        intent.putExtra("phone_number", phone.phoneNumber);
        CodeBean codeBean = new CodeBean();
        codeBean.phoneType = phone.payType;
        codeBean.phoneNumber = phone.phoneNumber;
        codeBean.countryCode = phone.countryCode;
        codeBean.areaCode = phone.areaCode;
        codeBean.expiredFlag = phone.defaultFlag;
        intent.putExtra("code_bean", codeBean);
        startActivityForResult(intent, requestCodeRenew);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case requestCodeRenew:
            loadPhoneList();
            break;
        case requestCodeRefresh:
            loadPhoneList();
            break;
        }
    }

    /**
     * Confirming calls applyPhoneSetting with the suspended row; cancelling only dismisses the
     * dialog.
     */
    public final void showRestoreDialog(final PhoneBean bean) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_6214_restore_suspended);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                applyPhoneSetting(bean);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public final void applyPhoneSetting(PhoneBean phone) {

        // Rows with sourceType 4 get a lapsed-number toast, and no request is sent.
        if (phone.sourceType == 4) {
            Toast.makeText(PrivatePhoneNumberSelectToUseForRestActivity.this, R.string.private_toast_number_lapsed, Toast.LENGTH_LONG).show();
            return;
        }
        // The progress dialog stays up until receiver hides it, or until the catch below hides it
        // when sending throws.
        showDialog();

        // Copies the row's current settings so that only the suspend state changes. Boolean flags
        // are sent as 1 or 0.
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phone.phoneNumber;
        param.displayName = phone.displayName;
        param.primaryFlag = phone.primaryFlag ? 1 : 0;
        param.silentFlag = phone.silentFlag ? 1 : 0;
        // The suspend state is sent inverted: a suspended row sends 0 and an active one sends 1.
        param.suspendFlag = !phone.suspendFlag ? 1 : 0;
        param.callForwardFlag = phone.callForwardFlag ? 1 : 0;
        param.forwardNumber = phone.forwardNumber;
        param.forwardCountryCode = phone.forwardCountryCode;
        param.forwardDestCode = phone.forwardDestCode;
        param.useVoicemail = phone.useVoicemail;
        param.defaultGreetings = phone.defaultGreetings;
        param.autoSMSReply = phone.autoSMSReply;
        param.voicemailId = phone.voicemailId;
        param.autoSMSContent = phone.autoSMSContent;

        Logger.logInfo("PrivatePhoneNumberSelectToUseForRestActivity", "pause: " + param.suspendFlag);

        try {
            // The reply comes back as a broadcast handled by receiver, not as a return value.
            Jucore.getInstance().getBriveToInst()
                    .TelviVexSetting(4L, 1, param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivatePhoneNumberSelectToUseForRestActivity", e.getMessage());
            hideDialog();
        }

        showNetworkErrorDialog();
    }

    @Override
    public void onClick(View v) {
        // Guards against a null view before reading its id.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        // The title bar's back area behaves like the system back key.
        case R.id.common_title_back_rl:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Listens for the SET_PRIVATE_NUMBER_PARAM broadcast that carries replies to setting requests.
     */
    private void registerReceiver7() {
        IntentFilter iFilter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerReceiverSafely(receiver, iFilter);
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing cookie reads as -1 and is ignored.
            int cookie = intent.getIntExtra("cmdCookie", -1);

            // Cookie 4 matches the 4L cookie that applyPhoneSetting passes to
            // TelviVexSetting, so only replies to this screen's request are handled here.
            if (cookie == 4) {
                if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    int commandTag = intent.getIntExtra("command_tag", 0);
                    // The status extra is read under the key param_staus. When it is false, the
                    // user sees a server-failure toast and no flags change.
                    boolean bStatus = intent.getBooleanExtra("param_staus", false);
                    if (bStatus) {
                        // Primary flag before either toggle. Both branches pass this old value to
                        // updatePhoneItem.
                        boolean bool = selectedPhone.primaryFlag;
                        // 0 toggles the primary flag, 1 toggles the suspend flag
                        switch (commandTag) {
                        case 0:
                            selectedPhone.primaryFlag = !bool;
                            // Voicemail flags are rechecked with the new values before the row is
                            // saved for the current user.
                            new PhoneNumberParser().checkVoicemailFlags(selectedPhone.silentFlag, selectedPhone.suspendFlag,
                                    selectedPhone.phoneNumber);
                            TelviVexTableOperation.updatePhoneItem(String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedPhone,
                                    bool);
                            break;
                        case 1:
                            // Flips the suspend state that applyPhoneSetting asked to change,
                            // keeping the local row in line with the server.
                            selectedPhone.suspendFlag = !selectedPhone.suspendFlag;
                            new PhoneNumberParser().checkVoicemailFlags(selectedPhone.silentFlag, selectedPhone.suspendFlag,
                                    selectedPhone.phoneNumber);
                            TelviVexTableOperation.updatePhoneItem(String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedPhone,
                                    bool);
                            break;
                        default:
                            break;
                        }

                        // Redraws the list so that the row's changed state shows.
                        notifyAdapterChanged();
                    } else {
                        Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                    }
                    // Hides the progress dialog from applyPhoneSetting, whether the reply
                    // succeeded or failed.
                    PrivatePhoneNumberSelectToUseForRestActivity.this.hideDialog();
                }
            }
        }
    };

    public final void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }
}
