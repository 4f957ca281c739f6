/*
 * Lets the user pick one of their existing numbers to receive a gifted plan as a refill.
 * initServices reads the gift's productId from the launching intent and loads the current user's
 * phone records. It keeps only the records whose plan is compatible with that product and hands
 * them to the list adapter. Tapping a row opens GiftRefilledToOldPlanDetailActivity for a result
 * with request code 7, forwarding all of this screen's extras; when that screen returns RESULT_OK,
 * this one also finishes with RESULT_OK. initViews must run before bindListeners and initServices,
 * because both use the list and adapter it creates.
 */
package ws.cysano.im.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.telvivex.db.TelviVexTableOperation;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.PhoneNumberAdapter3;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class GiftRefilledToOldPlanActivity extends BasePrivateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static String TAG = "GiftRefilledToOldPlanActivity";
    public ListView listView;
    public PhoneNumberAdapter3 adapter;
    /**
     * Product id of the gift, taken from the "productId" extra; initServices compares it against
     * fixed product ids to decide which phones are listed.
     */
    public String receiveProductId = "";
    public String receiveProductName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_gift_refill_to_old_plan);
        setCommonTitle(getString(R.string.gift_refill_to_old_plan));
        initViews();
        bindListeners();
        initServices();
    }

    private void bindListeners() {
        listView.setOnItemClickListener(this);
    }

    public final void initServices() {
        receiveProductId = getIntent().getStringExtra("productId");
        receiveProductName = getIntent().getStringExtra("packageName");
        Logger.logInfo(TAG, "receiveProductId:" + receiveProductId + ", receiveProductName:" + receiveProductName);

        // Loads the current user's phone records. The filter below copies matches into items2 and
        // drops the rest, so a product id that matches no branch yields an empty list.
        List<PhoneBean> items = TelviVexTableOperation.getPhoneBeansMode1(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        List<PhoneBean> items2 = new ArrayList<PhoneBean>();
        for (PhoneBean bean : items) {
            // Only records with sourceType 0 and a non-empty planCode are candidates.
            if (bean.sourceType != 0) {
                continue;
            }
            if (!TextUtil.isEmpty(bean.planCode)) {
                // A CM_AND_IAP_CALLINGPLAN_11 gift accepts every remaining candidate, whatever its
                // plan.
                if (receiveProductId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
                    items2.add(bean);
                } else if (receiveProductId.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                        receiveProductId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                        receiveProductId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
                    // For a 06-family gift, the phone's plan must be one of the listed 01, 03 or
                    // 06 codes, or be recognised by one of the AndroidPaySubsManager package
                    // checks.
                    if (bean.planCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                            bean.planCode.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                            bean.planCode.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
                            AndroidPaySubsManager.isCallingPlan11Package(bean.planCode) ||
                            AndroidPaySubsManager.isCallingPlan06Package(bean.planCode) ||
                            AndroidPaySubsManager.isUpgrade06Package(bean.planCode)
                            ) {
                        items2.add(bean);
                    }
                } else if ((receiveProductId.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                        receiveProductId.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                        receiveProductId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                        receiveProductId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE"))
                        && !bean.defaultFlag) {
                    // The 01/03-family branch accepts the same plan codes as the 06 branch, but it
                    // first excludes phones with defaultFlag set. For example, with gift
                    // CM_AND_IAP_CALLINGPLAN_03, a phone on CM_AND_IAP_CALLINGPLAN_06 is listed
                    // only when its defaultFlag is false.
                    if (bean.planCode.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                            bean.planCode.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                            bean.planCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
                            bean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")
                            || AndroidPaySubsManager.isCallingPlan11Package(bean.planCode)
                            || AndroidPaySubsManager.isCallingPlan06Package(bean.planCode)
                            || AndroidPaySubsManager.isUpgrade06Package(bean.planCode)
                            ) {
                        items2.add(bean);
                    }
                }
            }
        }
        // Replaces the adapter's contents with the filtered list. This runs once, from onCreate;
        // onResume does not rebuild it.
        adapter.setPhones(items2);
    }

    public final void initViews() {
        listView = (ListView) findViewById(R.id.choose_old_plan_to_refill_to_use_listview);
        adapter = new PhoneNumberAdapter3(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Request code 7 is the one onItemClick uses, so a successful refill in the detail
            // screen closes this screen too and passes RESULT_OK back to whoever started it.
            if (requestCode == 7) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail screen opens only when the session reports a verified number; otherwise a
        // network-error dialog is shown and nothing is started.
        if (UserSession.getInstance().hasVerifiedNumber) {
            PhoneBean bean = adapter.getItem(position);
            Intent intent2 = new Intent(this, GiftRefilledToOldPlanDetailActivity.class);
            intent2.putExtra("phone_number", bean.phoneNumber);
            // planType is turned into a long through its string form, so it must print as a whole
            // number or parseLong throws NumberFormatException.
            intent2.putExtra("planId", Long.parseLong("" + bean.planType));
            // putExtras copies every extra of this screen's launching intent, including productId
            // and packageName. An incoming extra whose key matches one set above overwrites that
            // value.
            intent2.putExtras(getIntent());
            startActivityForResult(intent2, 7);
        } else {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setPositiveButton(R.string.ok, null);
            messageDialog.show();
        }
    }


}
