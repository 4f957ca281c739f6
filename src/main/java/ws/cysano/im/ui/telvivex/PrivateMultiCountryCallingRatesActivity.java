/*
 * Shows what a call costs per minute and what an SMS or MMS costs per text for a selected country.
 * The country starts as the one detected from the SIM. Every change updates the "Name(+code)"
 * label and calls CommonRestCall.queryRates with the country's phone code: a pick from
 * CountryListActivity, a chosen contact's number, or a re-request by the search button. The answer
 * arrives asynchronously as an "action_get_phone_rates" broadcast, which hides the loading dialog
 * and fills the three rate fields. Focus on the number field switches between search mode and the
 * results view.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;

import j.a.a.g.model.Country;
import app.phone.PhoneNumberUtils;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.ui.contacts.private_number.DialChooseContactActivity;
import ws.cysano.im.ui.others.CountryListActivity;

public class PrivateMultiCountryCallingRatesActivity extends BasePrivateActivity implements View.OnClickListener {
	public Button searchButton;
	public TextView countryText;
	public TextView callRatesText;
	public TextView smsRatesText;
	public TextView mmsRatesText;
	public ImageView contactButton;
	public EditText phoneNumberEdit;
	public LinearLayout ratesLayout;
	public Country selectedCountry;
	/**
	 * Request codes that onActivityResult uses to tell a country pick from a contact pick.
	 */
	public final int countryRequestCode = 1;
	public final int contactRequestCode = 2;

	/**
	 * Relies on initViews having created loadingDialog and countryText. It also relies on a
	 * country being detected, since both the label and queryRates dereference selectedCountry.
	 */
	public final void initServices() {
		selectedCountry = PhoneCallUtil.detectSimCountry(this);
		updateCountryText();
		queryRates();
	}

	/**
	 * Plain registerReceiver; onDestroy unregisters it and ignores the IllegalArgumentException
	 * thrown if it was never registered.
	 */
	public final void registerRatesReceiver() {
		IntentFilter filter = new IntentFilter("action_get_phone_rates");
		registerReceiver(ratesReceiver, filter);
	}
	
	public BroadcastReceiver ratesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_get_phone_rates".equals(intent.getAction())) {
				hideDialog();
				showRates(intent);
			}
		}
	};

	public final void initViews() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
		searchButton = (Button) findViewById(R.id.calling_rate_search_btn);
		ratesLayout = (LinearLayout) findViewById(R.id.calling_rates_ll);
		contactButton = (ImageView) findViewById(R.id.calling_rate_contact_btn);
		phoneNumberEdit = (EditText) findViewById(R.id.calling_rate_phone_number);
		countryText = (TextView) findViewById(R.id.calling_rate_choose_country);
		callRatesText = (TextView) findViewById(R.id.calling_rate_call_rates);
		smsRatesText = (TextView) findViewById(R.id.calling_rate_sms_rates);
		mmsRatesText = (TextView) findViewById(R.id.calling_rate_mms_rates);
		contactButton.setOnClickListener(this);
		countryText.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		phoneNumberEdit.setOnClickListener(this);
		// Gaining focus shows the search button and hides the rates; losing focus does the
		// reverse.
		phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Log.i("CallingRatesActivity", "get focus");
					setSearchMode(true);
				} else {
					Log.i("CallingRatesActivity", "not focus");
					setSearchMode(false);
				}
			}
		});
	}

	/**
	 * The dialog stays up until the rates broadcast hides it or the user cancels it, which
	 * initViews allows.
	 */
	public final void queryRates() {
		loadingDialog.show();
		CommonRestCall.queryRates(selectedCountry.phoneCode);
	}
	
	/**
	 * Switches country only when all three hold: the number parses, its calling code maps to a
	 * known Country, and that country's phoneCode differs from the current one. Example: with code
	 * 1 selected, a number parsed with country code 44 switches to that country and re-queries;
	 * another number with code 1 changes nothing.
	 */
	public final void updateCountryFromNumber(String number) {
		if (TextUtil.isEmpty(number))return;
		Phonenumber.PhoneNumber info = PhoneNumberUtils.parseNumber(number);
		if (info == null) return;
		
		Country inputCountry = PhoneCallUtil.findCountryByCode(this, info.getCountryCode());
		if (inputCountry == null) return;
		if (selectedCountry != null && !selectedCountry.phoneCode.equals(inputCountry.phoneCode)) {
			selectedCountry = inputCountry;
			updateCountryText();
			queryRates();
		}
	}
	
	public final void updateCountryText() {
		String title;	
		// Chooses the name by the locale's region, not its language. Region CN shows chineseName
		// and any other region shows englishName, e.g. "Canada(+1)".
		String lang = getResources().getConfiguration().locale.getCountry();
		if("CN".equalsIgnoreCase(lang)) {
			title = selectedCountry.chineseName + "(+" + selectedCountry.phoneCode + ")";
		} else {
			title = selectedCountry.englishName + "(+" + selectedCountry.phoneCode + ")";
		}
		if (null != countryText) {
			countryText.setText(title);
		}
	}

	/**
	 * Each rate string is inserted into a formatted resource; MMS reuses the same per-text format
	 * as SMS.
	 */
	public final void showRates(Intent intent) {
		String smsRate = intent.getStringExtra("smsRate");
		String callRate = intent.getStringExtra("callRate");
		String mmsRate = intent.getStringExtra("mmsRate");
		callRatesText.setText(getString(R.string.key_credits_per_min, callRate));
		smsRatesText.setText(getString(R.string.key_credits_per_text, smsRate));
		mmsRatesText.setText(getString(R.string.key_credits_per_text, mmsRate));
	}

	/**
	 * if enter search mode, then hide results layout and show search button
	 * if quit search mode, then show results layout and hide search button
	 * 
	 * @param mode
	 *            true: enter search mode; false: quit search mode
	 */
	public final void setSearchMode(boolean mode) {
		if (null != searchButton) {
			if (mode) {
				searchButton.setVisibility(View.VISIBLE);
				ratesLayout.setVisibility(View.GONE);
			} else {
				searchButton.setVisibility(View.GONE);
				ratesLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_calling_rate);
		setCommonTitle(getString(R.string.key_calling_rates));

		// The receiver is registered before initServices sends the first query, so the first reply
		// is not missed.
		registerRatesReceiver();
		initViews();
		initServices();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A newly picked country with a different phone code clears the typed number and
		// re-queries; picking a country with the same code does nothing.
		if (requestCode == countryRequestCode) {
			if (resultCode == RESULT_OK) {
				Country newCountry = (Country) data.getSerializableExtra("country");
				if (selectedCountry != null && !selectedCountry.phoneCode.equals(newCountry.phoneCode)) {
					selectedCountry = newCountry;
					updateCountryText();
					phoneNumberEdit.setText("");
					queryRates();
				}
			}
		} else if (requestCode == contactRequestCode) {
			// A chosen contact's number fills the field with the cursor at its end, and may switch
			// the country to match it.
			if (RESULT_OK == resultCode) {
				String number = data.getStringExtra("phoneNumber");
				if(!TextUtil.isEmpty(number)) {
					phoneNumberEdit.setText(number);
					phoneNumberEdit.setSelection(number.length());
					updateCountryFromNumber(number);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calling_rate_choose_country:
			Intent i = new Intent(this, CountryListActivity.class);
			i.putExtra("tag", "CallingRatesActivity");
			i.putExtra("country", selectedCountry);
			startActivityForResult(i, countryRequestCode);
			break;
		case R.id.calling_rate_phone_number:
			setSearchMode(true);
			break;
		case R.id.calling_rate_search_btn:
			// Leaves search mode and re-queries the selected country; the typed number itself is
			// not sent.
			setSearchMode(false);
			queryRates();
			SoftInputUtil.hideKeyboard(this);
			break;
		case R.id.calling_rate_contact_btn:
			Intent in = new Intent(this, DialChooseContactActivity.class);
			startActivityForResult(in, contactRequestCode);
			break;
		case R.id.common_title_back_rl:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(ratesReceiver);
		} catch(IllegalArgumentException e) {
			
		}
	}
}
