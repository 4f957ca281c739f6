/*
 * Builds and shows a two-level tips list for the phone number passed in the "phone_number" extra.
 * onCreate binds the ListView and stores the number. buildTips then fills two TipItem lists:
 * headerTips with section headers, and tipItems with every row in display order. addContent hands
 * both lists to a TipsAdapter filtered by the number and wires the item click listener. The order
 * matters: buildTips needs phoneNumber for the plan query, and addContent needs listView from
 * bindListView.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.telvivex.db.TelviVexTableOperation;
import app.help.tips.TipItem;
import app.help.tips.TipListClickListener;
import app.session.UserSession;
import app.consent.ConsentHelper;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.TextUtil;
import app.tips.adapter.TipsAdapter;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

public class PhoneNumberTipsTricksActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds only headers, and not every header: in the no-messages case the self-destruct row is
     * added to tipItems alone.
     */
    public ArrayList<TipItem> headerTips;
    /**
     * Holds every row, headers and details alike, in the order they are shown.
     */
    public ArrayList<TipItem> tipItems;
    public ListView listView;
    /**
     * Passed as the third TipItem argument and incremented after each item, so rows are numbered
     * sequentially. It is not reset in buildTips, so a second call would continue from the last
     * value.
     */
    public int itemCounter = 0;
    public String phoneNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_phonenumber_tips_tricks);
        setCommonTitle(getString(R.string.help_tips_tricks));
        bindListView();
        // A missing extra keeps the empty default instead of storing null.
        String extraNumber = getIntent().getStringExtra("phone_number");
        if (extraNumber != null) {
            phoneNumber = extraNumber;
        }
        buildTips();
        addContent();
    }

    public final void bindListView() {
        listView = (ListView) findViewById(R.id.tips_tricks_listview);
    }

    public final void buildTips() {
        headerTips = new ArrayList<TipItem>();
        tipItems = new ArrayList<TipItem>();

        // With at least one self-destruct message, the section is a header plus a detail row. With
        // none, it becomes a single row created with different flags and last argument 14, and
        // that row is left out of headerTips.
        if (UserSession.getInstance().getSelfDestructMessages().size() > 0) {
            String selfDestructHeader = getString(R.string.tips_tricks_self_destruct_message);
            // Header rows pass 0 as the second argument and -1 as the fourth. Each detail row
            // below passes 1 and its header's getDepth() value, which ties it to that header.
            TipItem headerSelfDestruct = new TipItem(selfDestructHeader,
                    0,
                    itemCounter,
                    -1,
                    true,
                    false,
                    false,
                    0);
            itemCounter++;
            headerTips.add(headerSelfDestruct);
            tipItems.add(headerSelfDestruct);
            String selfDestructMsg = getString(R.string.tips_tricks_self_destruct_message_detail);
            TipItem selfDestruct = new TipItem(selfDestructMsg,
                    1,
                    itemCounter,
                    headerSelfDestruct.getDepth(),
                    false,
                    false,
                    false,
                    31);
            itemCounter++;
            tipItems.add(selfDestruct);
        } else {
            String selfDestructHeader = getString(R.string.tips_tricks_self_destruct_message);
            TipItem headerSelfDestruct = new TipItem(selfDestructHeader,
                    0,
                    itemCounter,
                    -1,
                    false,
                    false,
                    true,
                    14);
            itemCounter++;
            tipItems.add(headerSelfDestruct);
        }

        String remoteEraseHeader = getString(R.string.tips_tricks_remote_erase_message);
        TipItem headerRemoteErase = new TipItem(remoteEraseHeader,
                0,
                itemCounter,
                -1,
                true,
                false,
                false,
                0);
        itemCounter++;
        headerTips.add(headerRemoteErase);
        tipItems.add(headerRemoteErase);
        String remoteEraseMsg = getString(R.string.tips_tricks_remote_erase_message_detail);
        TipItem remoteErase = new TipItem(remoteEraseMsg,
                1,
                itemCounter,
                headerRemoteErase.getDepth(),
                false,
                false,
                false,
                31);
        itemCounter++;
        tipItems.add(remoteErase);

        String customNotifyHeader = getString(R.string.phone_number_tips_tricks_custom_notification);
        TipItem headerCustomNotify = new TipItem(customNotifyHeader,
                0,
                itemCounter,
                -1,
                true,
                false,
                false,
                0);
        itemCounter++;
        headerTips.add(headerCustomNotify);
        tipItems.add(headerCustomNotify);
        String customNotifyMsg = getString(R.string.phone_number_tips_tricks_custom_notification_detail);
        TipItem customNotify = new TipItem(customNotifyMsg,
                1,
                itemCounter,
                headerCustomNotify.getDepth(),
                false,
                false,
                false,
                29);
        itemCounter++;
        tipItems.add(customNotify);

        String blockCallHeader = getString(R.string.phone_number_tips_tricks_block_contacts);
        TipItem headerBlockCall = new TipItem(blockCallHeader,
                0,
                itemCounter,
                -1,
                true,
                false,
                false,
                0);
        itemCounter++;
        headerTips.add(headerBlockCall);
        tipItems.add(headerBlockCall);
        String blockCallMsg = getString(R.string.phone_number_tips_tricks_block_contacts_detail);
        TipItem blockCall = new TipItem(blockCallMsg,
                1,
                itemCounter,
                headerBlockCall.getDepth(),
                false,
                false,
                false,
                30);
        itemCounter++;
        tipItems.add(blockCall);

        // The refill-plan header is always added, but its detail row depends on the active phone
        // bean found below; with no bean the header has no detail.
        String nohpHeader = getString(R.string.phone_number_tips_tricks_refill_plan);
        TipItem headerNohp = new TipItem(nohpHeader, 0, itemCounter, -1, true, false,
                false, 0);
        itemCounter++;
        headerTips.add(headerNohp);
        tipItems.add(headerNohp);

        // Looks up the active phone bean for the current user and this number, so phoneNumber must
        // already hold the extra's value.
        PhoneBean bean = TelviVexTableOperation.queryActivePhoneBean(
                String.valueOf(UserSession.getInstance().getCurrentUserId()),
                phoneNumber);

        if (bean != null) {
            // Expiry is checked only for sourceType 0; any other source type shows the
            // invalid-plan text with last argument 28.
            if (bean.sourceType == 0) {
                long expDate = (long) bean.expireTime;
                // days comes from DateUtil.daysCeil applied to the expiry time. Any value of 0 or
                // less selects the expired text, and a positive value selects one of the two
                // remaining-plan texts.
                long days = DateUtil.daysCeil(expDate);

                if (days > 0) {
                    // A bean with a new calling plan shows the year-package text; otherwise the
                    // remain string is formatted with bean.maxDevices as its argument.
                    if (bean.hasNewCallingPlan()) {
                        String yearPackage = getString(R.string.privacy_sms_year_package);
                        TipItem packageInfo = new TipItem(yearPackage,
                                1,
                                itemCounter,
                                headerNohp.getDepth(),
                                false,
                                false,
                                false,
                                27);
                        itemCounter++;
                        tipItems.add(packageInfo);
                    } else {
                        String planRemain = getString(R.string.phone_number_tips_tricks_refill_plan_remain, bean.maxDevices);
                        TipItem packageInfo = new TipItem(planRemain,
                                1,
                                itemCounter,
                                headerNohp.getDepth(),
                                false,
                                false,
                                false,
                                27);
                        itemCounter++;
                        tipItems.add(packageInfo);
                    }
                } else {
                    String planExpire = getString(R.string.phone_number_tips_tricks_refill_plan_expire);
                    TipItem packageInfo = new TipItem(planExpire,
                            1,
                            itemCounter,
                            headerNohp.getDepth(),
                            false,
                            false,
                            false,
                            27);
                    itemCounter++;
                    tipItems.add(packageInfo);
                }
            } else {
                String planInvalid = getString(R.string.phone_number_tips_tricks_refill_plan_invalid);
                TipItem packageInfo = new TipItem(planInvalid,
                        1,
                        itemCounter,
                        headerNohp.getDepth(),
                        false,
                        false,
                        false,
                        28);
                itemCounter++;
                tipItems.add(packageInfo);
            }
        }

        String phoneBillHeader = getString(R.string.phone_number_tips_tricks_phone_bill);
        TipItem headerPhoneBill = new TipItem(phoneBillHeader,
                0,
                itemCounter,
                -1,
                true,
                false,
                false,
                0);
        itemCounter++;
        headerTips.add(headerPhoneBill);
        tipItems.add(headerPhoneBill);
        // The phone-bill detail text comes from ConsentHelper for this context rather than from a
        // fixed string resource.
        String phoneBillMsg = ConsentHelper.getPhoneBillDetail(this);
        TipItem phoneBill = new TipItem(phoneBillMsg,
                1,
                itemCounter,
                headerPhoneBill.getDepth(),
                false,
                false,
                false,
                0);
        itemCounter++;
        tipItems.add(phoneBill);

        // The more-tips and FAQ rows use the same flags as the no-messages self-destruct row, but
        // unlike that row they are added to headerTips.
        String moreTipsHeader = getString(R.string.tips_tricks_more_tips);
        TipItem headerMoreTips = new TipItem(moreTipsHeader,
                0,
                itemCounter,
                -1,
                false,
                false,
                true,
                23);
        itemCounter++;
        headerTips.add(headerMoreTips);
        tipItems.add(headerMoreTips);

        // Example of the numbering: with self-destruct messages and an active bean that has days
        // left, the self-destruct rows get 0 and 1, the refill detail gets 9, and this FAQ row
        // gets 13. With no messages and no bean, the FAQ row gets 11.
        String faqHeader = getString(R.string.tips_tricks_faq);
        TipItem headerFaq = new TipItem(faqHeader,
                0,
                itemCounter,
                -1,
                false,
                false,
                true,
                19);
        itemCounter++;
        headerTips.add(headerFaq);
        tipItems.add(headerFaq);
    }

    public final void addContent() {
        TipsAdapter tipsAdapter = new TipsAdapter(headerTips, tipItems, this);
        // Reads the extra again, and this value rather than the one stored in onCreate becomes the
        // adapter's filter text. An empty or absent number asks the activity to finish, and the
        // list setup below still runs in this call.
        phoneNumber = getIntent().getStringExtra("phone_number");
        if (TextUtil.isEmpty(phoneNumber)) {
            finish();
        }
        tipsAdapter.setFilterText(phoneNumber);

        // The listener is given the same adapter instance that the list displays.
        TipListClickListener clickListener = new TipListClickListener(tipsAdapter);
        listView.setAdapter(tipsAdapter);
        listView.setDivider(getResources().getDrawable(R.drawable.more_line));
        listView.setOnItemClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Repeat taps flagged by ClickDebounce are ignored.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                this.finish();
                break;
            case R.id.btn_goon_feedback:
                intent.setClass(this, IssueTypeActivity.class);
                // Opens the issue picker in full mode, so a chosen issue leads on to a feedback
                // screen instead of returning an id here.
                intent.putExtra("issue_only_get_issueId", false);
                this.startActivityForResult(intent, 101);
                break;
        }
    }
}
