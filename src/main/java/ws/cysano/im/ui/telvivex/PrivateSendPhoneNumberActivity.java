/*
 * Lists the current user's private phone numbers, optionally with a SIM entry at the top, and
 * returns the chosen number's phone_number and country_code to the caller. onCreate must run
 * initViews before loadPhoneNumbers, which fills the adapter created there. loadPhoneNumbers may
 * also finish at once when there is nothing to choose. An Intent without extras is the other
 * result shape, returned for the SIM row or when no number is available.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.phone.adapter.SendPhoneNumberAdapter;
import app.util.PhoneCallUtil;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateSendPhoneNumberActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public ListView phoneListView;
    public SendPhoneNumberAdapter phoneAdapter;
    public TextView titleTextView;

    /**
     * The SIM placeholder is inserted only when SIM calling is enabled and the caller set
     * is_show_sim. It always goes at position 0, which onItemClick relies on.
     */
    public final void loadPhoneNumbers() {
        List list = TelviVexTableOperation.getPhoneBeansMode1(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        if (PhoneCallUtil.simEnabled) {
            if (getIntent().getBooleanExtra("is_show_sim", false)) {
                PrivatePhoneItemOfMine simBean = new PhoneBean();
                simBean.displayName = getString(R.string.privacy_sim);
                list.add(0, simBean);
            }
        }
        phoneAdapter.setPhoneBeans(list);

        // Skips the picker when there is no real choice. With is_show_sim and SIM enabled, the
        // list holds the placeholder plus the private numbers, so a size of 1 or less means there
        // is no private number and an empty Intent is returned. In every other case the list holds
        // only private numbers: a size of 0 returns an empty Intent, and a size of 1 returns that
        // number directly.
        if (getIntent().getBooleanExtra("is_show_sim", false)) {
            if (!PhoneCallUtil.simEnabled) {
                if (list.size() == 0) { // SIM通话不可用，且无私密号码
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else if (list.size() == 1) {
                    PrivatePhoneItemOfMine bean = (PhoneBean) list.get(0);
                    Intent data = new Intent();
                    data.putExtra("phone_number", bean.phoneNumber).putExtra("country_code", bean.countryCode);
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else if (list.size() <= 1) { // SIM通话可用，但无私密号码
                setResult(RESULT_OK, new Intent());
                finish();
            }
        } else {
            if (list.size() == 0) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else if (list.size() == 1) {
                PrivatePhoneItemOfMine bean = (PhoneBean) list.get(0);
                Intent data = new Intent();
                data.putExtra("phone_number", bean.phoneNumber).putExtra("country_code", bean.countryCode);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        // finish() does not end this method, so the title is still set. Type 1 switches to the
        // dial title, and other values keep the send title set in initViews.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 1)
            titleTextView.setText(R.string.private_title_dial_number);
    }

    public final void initListeners() {

        phoneListView.setOnItemClickListener(this);
    }

    public final void initViews() {
        phoneListView = (ListView) findViewById(R.id.lv_phone);
        phoneAdapter = new SendPhoneNumberAdapter(this);
        // The same type extra sets the adapter's mode here and the title in loadPhoneNumbers.
        phoneAdapter.setMode(getIntent().getIntExtra("type", 0));
        phoneListView.setAdapter(phoneAdapter);

        titleTextView = (TextView) findViewById(R.id.common_title_tv);
        titleTextView.setText(R.string.private_title_send_number);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_send_phone_number);
        initViews();
        loadPhoneNumbers();
        initListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the SIM row only in the simEnabled plus is_show_sim case, matching
        // loadPhoneNumbers, and picking it returns an Intent with no number. Every other row
        // returns its number and country code, and every click finishes the activity.
        if (PhoneCallUtil.simEnabled) {
            if (getIntent().getBooleanExtra("is_show_sim", false)) {
                if (position == 0) {
                    setResult(RESULT_OK, new Intent());
                } else {
                    PrivatePhoneItemOfMine item = phoneAdapter.getItem(position);
                    Intent data = new Intent();
                    data.putExtra("phone_number", item.phoneNumber).putExtra("country_code", item.countryCode);
                    setResult(RESULT_OK, data);
                }
            } else {
                PrivatePhoneItemOfMine item = phoneAdapter.getItem(position);
                Intent data = new Intent();
                data.putExtra("phone_number", item.phoneNumber).putExtra("country_code", item.countryCode);
                setResult(RESULT_OK, data);
            }
        } else {
            PrivatePhoneItemOfMine item = phoneAdapter.getItem(position);
            Intent data = new Intent();
            data.putExtra("phone_number", item.phoneNumber).putExtra("country_code", item.countryCode);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
