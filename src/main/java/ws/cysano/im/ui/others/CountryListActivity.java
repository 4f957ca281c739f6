/*
 * Shows a searchable list of countries read from a raw XML resource and returns the chosen Country
 * to the caller as the "country" extra. onCreate wires the views, then initData loads and sorts
 * the list, preselects an entry from the incoming extras and installs the adapter. Each search
 * edit starts a SearchTask whose result replaces the adapter's list, so tapped positions refer to
 * the filtered list. The caller's "tag" extra decides whether a tap returns at once or only marks
 * the choice for onBackPressed to return.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import j.a.a.g.model.Country;
import app.ui.adapter.CountryListAdapter;
import app.util.CountryXmlParser;
import app.util.TextUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class CountryListActivity extends BaseActivity implements View.OnClickListener {

	public EditText searchEditText;
	public ImageView cancelButton;
	public ListView listView;
	public CountryListAdapter adapter;

	public List<Country> countries;
	public String countryCode = null;
	/**
	 * Identifies the calling screen; read from the "tag" extra and compared in onBackPressed and
	 * the item click listener.
	 */
	public String tag = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.country_list);
		setCommonTitle(getString(R.string.country_list_title));
		
		initViews();
		initData();

	}

	public final void initViews() {
		searchEditText = (EditText) findViewById(R.id.country_list_search_edittext);
		searchEditText.addTextChangedListener(textWatcher);

		listView = (ListView) findViewById(R.id.country_list_list_listview);
		listView.setOnItemClickListener(itemClickListener);

		cancelButton = (ImageView) findViewById(R.id.country_list_search_cancel_btn);
		cancelButton.setOnClickListener(this);
	}

	// load countries from the raw resource country_code
	public final void loadCountries() {
		InputStream inputStream = getResources().openRawResource(R.raw.country_code);
		countries = CountryXmlParser.parseCountries(inputStream);

		// Case-insensitive sort: in a "CN" locale by sortKey, elsewhere by English name with
		// spaces removed, so "New Zealand" sorts as "NewZealand".
		Collections.sort(countries, new Comparator<Country>() {

			@Override
			public int compare(Country country1, Country country2) {
				String s1, s2;
				if (countryCode.equals("CN")) {
					s1 = country1.sortKey;
					s2 = country2.sortKey;
				} else {
					s1 = country1.englishName.replace(" ", "");
					s2 = country2.englishName.replace(" ", "");
				}
				return s1.compareToIgnoreCase(s2);
			}
		});
	}

	public final void initData() {
		int selectedPosition = 0;
		Country country = null;
		Intent intent = getIntent();
		if (intent != null) {
			tag = intent.getStringExtra("tag");
			country = (Country) intent.getSerializableExtra("country");
		}
		// Must be set before loadCountries, whose comparator reads countryCode.
		countryCode = getResources().getConfiguration().locale
				.getCountry();
		loadCountries();
		
		// set the selected postion
		if (country != null) {
			// The loop does not break, so if several entries share the English name the last match
			// is selected.
			for (int i = 0; i < countries.size(); i++) {
				if (countries.get(i).englishName.equals(country.englishName)) {
					selectedPosition = i;
				}
			}
		} else {
			// Without a Country extra the "countryCode" int extra is used, defaulting to 1; e.g.
			// 44 becomes "44" and is compared with each phoneCode, the last match winning.
			int phoneCode = intent.getIntExtra("countryCode", 1);
			for (int i = 0; i < countries.size(); i++) {
				String phoneCodeStr = String.valueOf(phoneCode);
				if (countries.get(i).phoneCode.equals(phoneCodeStr)) {
					selectedPosition = i;
				}
			}
		}

		// An empty parse leaves the adapter unset and the list blank.
		if (countries != null && countries.size() > 0) {
			adapter = new CountryListAdapter(countries, this.countryCode, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(itemClickListener);
			listView.setSelectionFromTop(selectedPosition, 0);
			View v = listView.getChildAt(selectedPosition);
			adapter.setSelected(selectedPosition, v);
		}
	}

	@Override
	public void onBackPressed() {
		hideKeyboard(this, searchEditText);

		Intent intent = new Intent();
		if (tag.equals(SetupActivity.TAG14)) {
			intent.setClass(this, SetupActivity.class);
		} else if (tag.equals("MyProfileEditActivity")) {
			intent.setClass(this, MyProfileEditActivity.class);
		}
		// Returns whatever the adapter marks as selected, which is the preselected entry if
		// nothing was tapped.
		intent.putExtra("country", adapter.selectedItem);
		setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// position indexes adapter.countries, the filtered list, not the full countries list.
			adapter.setSelected(position, view);
			// For these callers a tap returns the country immediately; for any other tag it only
			// marks the row and onBackPressed sends the result.
			if (SetupActivity.TAG14.equals(tag)
					|| "CallingRatesActivity".equals(tag)
					|| "PrivateDialActivity".equals(tag) 
					|| "PrivateTransferActivity".equals(tag)) {
				Country c = adapter.countries.get(position);

				if (c != null) {
					Intent intent = new Intent();
					intent.setClass(CountryListActivity.this,
							SetupActivity.class);
					intent.putExtra("country", c);
					CountryListActivity.this.setResult(RESULT_OK, intent);
					CountryListActivity.this.finish();
				}
			}
		}
	};

	public TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String key = s.toString();
			if (TextUtil.isEmpty(key)) {
				cancelButton.setVisibility(View.GONE);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
			}

			// A new task runs per edit; each onPostExecute overwrites the adapter's list with its
			// own result.
			new SearchTask().execute(key);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	// filter the items
	public class SearchTask extends AsyncTask<String, Void, List<Country>> {
		@Override
		public List<Country> doInBackground(String... params) {
			String key = params[0].toUpperCase();
			List<Country> result = new ArrayList<Country>();

			if (TextUtil.isEmpty(key)) {
				// An empty query restores the full sorted list itself rather than a copy.
				return countries;
			}

			if (countryCode.equals("CN")) {
				for (Country c : countries) {
					if (c.sortKey.replace(" ", "").contains(key)
							|| c.chineseName.contains(key)) {
						result.add(c);
					} else {
						// Initials match: the sortKey is split on spaces and each query letter
						// must equal the first letter of the token at the same position, e.g.
						// tokens "AB CD" match key "AC" but not "AD". A key longer than the token
						// count never matches here.
						StringTokenizer st = new StringTokenizer(c.sortKey, " ", false);

						int countOfSpace = st.countTokens();
						String initialNames[] = new String[countOfSpace];
						int i = 0;
						while (st.hasMoreTokens()) {
							initialNames[i] = st.nextToken();
							i++;
						}

						if (countOfSpace >= key.length()) {
							boolean isFind = true;
							for (int j = 0; j < key.length(); j++) {
								if (key.charAt(j) != initialNames[j].charAt(0)) {
									isFind = false;
									break;
								}
							}
							if (isFind) {
								result.add(c);
							}
						}
					}
				}
			} else { // search
				for (Country c : countries) {
					String countryEnglishName = c.englishName.toUpperCase();
					String countryPhoneCode = c.phoneCode;
					// Outside "CN" a country matches on its English name or its phone code, so
					// "44" finds entries whose code contains 44.
					if (countryEnglishName.contains(key)
							|| (!TextUtil.isEmpty(countryPhoneCode) && countryPhoneCode.contains(key)))
						result.add(c);
				}
			}
			return result;
		}
		
		@Override
		public void onPostExecute(List<Country> result) {
			adapter.countries = result;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.country_list_search_cancel_btn:
			// Clearing the text fires afterTextChanged, which hides this button and restores the
			// full list.
			searchEditText.setText(null);
			break;
		case R.id.common_title_back_rl:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the soft keyboard for the field's window; nothing happens when the field is null or
	 * the input method is inactive.
	 */
	public static void hideKeyboard(Activity activity, EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);

		if (inputMethodManager.isActive() && editText != null) {
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
}
