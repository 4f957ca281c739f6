/*
 * Lets the user pick a phone number, either from the paged dial lists or through the search
 * picker, and returns it to the caller as the "phoneNumber" and "countryCode" result extras.
 * onCreate finds the views and then builds the pager, which reads an optional "country_code" extra
 * into countryCode. Every pick ends in onQualityChanged. It checks the number against that code,
 * then either finishes with RESULT_OK or shows an error toast and keeps the screen open.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import app.contacts.Contact;
import app.phone.PhoneNumberUtils;
import app.call.listener.QualityChangeListener;
import app.contacts.adapter.DialPagerAdapter;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.notify.helper.ChatNotifier;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.widget.ContactSwitchToDialView;
import ws.cysano.im.ui.view.BaseActivity;
import static app.briveto.codec.PhoneNumberUtils.getRegionCode;
import static app.briveto.codec.PhoneNumberUtils.isSpainOrUk;
import static app.briveto.codec.PhoneNumberUtils.isValidForCountry;

public class DialChooseContactsActivity extends BaseActivity implements View.OnClickListener, QualityChangeListener {

    public ContactSwitchToDialView topView;

    public ViewPager2 viewPager;
    public ChatNotifier contactPicker;
    public DialPagerAdapter dialPagerAdapter;

    /**
     * Stays empty unless the launching intent carries a non-empty "country_code". When it is set,
     * it must parse as a number, because onQualityChanged passes it to Integer.valueOf and
     * Short.valueOf.
     */
    public String countryCode = "";

    /**
     * Drops every character other than digits, '*', '#' and '+', so "+34 (612) 345-678" becomes
     * "+34612345678".
     */
    public final String normalizeDialNumber(String dialString) {
        Pattern pattern = Pattern.compile("[^0-9*#+]");
        return pattern.matcher(dialString).replaceAll("").trim();
    }

    public final void initPager() {

        if (getIntent() != null && !TextUtil.isEmpty(getIntent().getStringExtra("country_code"))) {
            countryCode = getIntent().getStringExtra("country_code");
        }

        dialPagerAdapter = new DialPagerAdapter(this);
        viewPager.setAdapter(dialPagerAdapter);

        viewPager.setCurrentItem(0, false);
        topView.setView_pager(viewPager);
    }

    public final void initViews() {
        topView = findViewById(R.id.top_view);
        viewPager = findViewById(R.id.view_pager);
        // Swiping between pages is switched off; the pager starts on page 0 and is handed to
        // topView in initPager.
        viewPager.setUserInputEnabled(false);

        View search = findViewById(R.id.search_view);
        search.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                finish();
                break;
            case R.id.search_view:
                // The picker is built on the first tap and reused afterwards. A chosen number is
                // routed into onQualityChanged with no contact.
                if (contactPicker == null) {
                    contactPicker = new ChatNotifier();
                }

                contactPicker.showNotification(this, new PhoneSelectListener() {
                    @Override
                    public void onPhoneSelected(Contact contact, String phone) {
                        onQualityChanged(null, phone, false);
                    }
                });
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_choose_contact_view);

        // initViews must run first, because initPager uses the viewPager and topView that it looks
        // up.
        initViews();
        initPager();
    }

    @Override
    public void onQualityChanged(Contact contact, String phone, boolean local) {
        // Only the cleaned number goes into the result; the country checks below use the raw phone
        // string.
        String phoneNumber = normalizeDialNumber(phone);
        Intent intent = new Intent();
        intent.putExtra("phoneNumber", phoneNumber);
        // The checks run in order. A code accepted by PhoneNumberUtils.isSpecialCountry returns
        // the country code parsed from the number. A code accepted by isSpainOrUk rejects numbers
        // that isValidForCountry refuses. Any other non-empty code rejects numbers whose region
        // code isSpainOrUk accepts. Otherwise the region code from getRegionCode is returned.
        if (!TextUtil.isEmpty(countryCode) && PhoneNumberUtils.isSpecialCountry(Integer.valueOf(countryCode))) {
            String nation = String.valueOf(PhoneNumberUtils.parseNumber(phone).getCountryCode());
            intent.putExtra("countryCode", nation);
        } else if (!TextUtil.isEmpty(countryCode) && isSpainOrUk(Short.valueOf(countryCode).shortValue()) &&
                !isValidForCountry(phone, Short.valueOf(countryCode))) {

            // Returning here sends no result, so the activity stays open for another pick.
            ToastUtils.showToastResId(this, R.string.contact_phone_number_error);
            return;
        } else if (!TextUtil.isEmpty(countryCode) && !isSpainOrUk(Short.valueOf(countryCode).shortValue()) &&
                isSpainOrUk(Integer.valueOf(getRegionCode(phone)))) {

            ToastUtils.showToastResId(this, R.string.contact_phone_number_error);
            return;
        } else {
            String area = getRegionCode(phone);
            intent.putExtra("countryCode", area);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
