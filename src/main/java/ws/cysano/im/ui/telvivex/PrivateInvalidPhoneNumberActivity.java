/*
 * Lists the user's callplans that count as invalid and lets the user hide them for good.
 * loadInvalidNumbers builds the list from CallplanManager and from a comma-separated set of hidden
 * numbers kept in SettingTable, and the adapter shows that list. removeInvalidNumber drops a
 * number from the list and appends it to the stored set. onCreate must call initListView before
 * initAdapter, because the adapter is attached to phoneList. Row and toolbar clicks all arrive at
 * onClick.
 */
package ws.cysano.im.ui.telvivex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.telvivex.db.SettingTable;
import app.phone.adapter.PhoneNumberAdapter;
import app.plan.number.CallplanManager;
import app.phone.PhoneNumberUtils;
import app.util.TextUtil;
import app.util.dialog.CustomDialog;

import java.util.HashSet;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.ui.view.BaseActivity;

/***
 * invalid phone number activity
 */
public class PrivateInvalidPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
    public ListView phoneList;
    /**
     * This vector is replaced rather than changed in place on each load or removal, and the
     * adapter is handed the new vector each time.
     */
    public Vector<Callplan> invalidNumbers;
    public PhoneNumberAdapter adapter;


    /**
     * Drops every entry with the same phoneNum, not only one object, then persists the number so
     * later loads skip it. A null argument leaves both the list and storage untouched.
     */
    public final void removeInvalidNumber(Callplan number) {
        Vector<Callplan> p = new Vector<Callplan>();
        if (number != null) {
            for (Callplan c : invalidNumbers) {
                if (!c.phoneNum.equals(number.phoneNum)) {
                    p.add(c);
                }
            }
            saveDeletedNumber(number.phoneNum);
            invalidNumbers = p;
            adapter.setPhones(p);
        }
    }

    // A number is invalid when the user has not deleted it and it is not among the current numbers.
    public final void loadInvalidNumbers() {
        Vector<Callplan> allNumbers = CallplanManager.getInstance().getCallplans();
        invalidNumbers = new Vector<Callplan>();
        HashSet<String> validNumbers = CallplanManager.getInstance().getPhoneNumbers();
        String deleteSet = SettingTable.getStringSetting("invalidNumberDeleteSet", this);
        String[] dn = null;
        if (!TextUtil.isEmpty(deleteSet)) {
            dn = deleteSet.split(",");
        }
        // Example: with callplans A, B and C, current numbers {A} and stored set "C", only B ends
        // up invalid.
        for (Callplan c : allNumbers) {
            boolean invalid = true;
            if (dn != null) {
                for (int i = 0; i < dn.length; i++) {
                    if (c.phoneNum.equals(dn[i])) {
                        invalid = false;
                        break;
                    }
                }
            }
            // When the set of current numbers is null or empty, only the stored deletions can keep
            // a callplan out of the list.
            if (validNumbers != null && !validNumbers.isEmpty()) {
                for (String nbr : validNumbers) {
                    if (!TextUtil.isEmpty(nbr) && nbr.equals(c.phoneNum)) {
                        invalid = false;
                        break;
                    }
                }
            }
            if (invalid) {
                invalidNumbers.add(c);
            }
        }
    }

    public final void initAdapter() {
        adapter = new PhoneNumberAdapter(this);
        phoneList.setAdapter(adapter);
        loadInvalidNumbers();
        adapter.setPhones(invalidNumbers);
        adapter.setClickListener(this);
        // The empty-state text is made visible only here, after the first load.
        if (invalidNumbers != null && invalidNumbers.isEmpty()) {
            this.findViewById(R.id.no_invalid_numbers_tv).setVisibility(View.VISIBLE);
        }
    }

    public final void initListView() {
        phoneList = (ListView) findViewById(R.id.lv_phone);
    }

    public final void openOrderInfo(Callplan c) {
        Intent intent = new Intent(this, PrivateOrderInfoActivity.class);
        intent.putExtra("isNormal", true);
        intent.putExtra("isValidNumber", true);
        // The number is sent in international format, the other fields are taken from the
        // Callplan, and orderPrice is sent empty.
        intent.putExtra("phoneNumber", PhoneNumberUtils.formatInternational(c.phoneNum));
        intent.putExtra("packageName", c.planName);
        intent.putExtra("orderPrice", "");
        intent.putExtra("orderReceipt", c.subscriptionReceipt);
        intent.putExtra("transTime", c.startTime);
        intent.putExtra("productId", c.productId);
        startActivity(intent);
    }

    public final void showInvalidNumberDialog() {
        new CustomDialog.Builder(this).setTitle(getString(R.string.invalid_number_title))
                .setMessage(getString(R.string.invalid_number_content))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public final void saveDeletedNumber(String number) {
        String deleteSet = SettingTable.getStringSetting("invalidNumberDeleteSet", this);
        // The new number is appended after a comma unless the stored value is empty. For example,
        // "111" plus "222" becomes "111,222". A repeated number is appended again, which does not
        // affect the split in loadInvalidNumbers.
        StringBuffer sb = new StringBuffer(deleteSet);
        if (!TextUtil.isEmpty(deleteSet)) {
            sb.append(",");
        }
        sb.append(number);
        SettingTable.saveOrUpdateSetting("invalidNumberDeleteSet", sb.toString(), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bg:
                // The Callplan is read from the tag stored under the clicked view's own id.
                openOrderInfo((Callplan) v.getTag(v.getId()));
                break;
            case R.id.tv_refill:
                // This button hides the row's number through removeInvalidNumber.
                removeInvalidNumber((Callplan) v.getTag(v.getId()));
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.question_iv:
                showInvalidNumberDialog();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_invalid_phone_number);
        initListView();
        initAdapter();
    }

}
