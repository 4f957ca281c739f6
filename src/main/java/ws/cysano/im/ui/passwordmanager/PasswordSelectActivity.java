/*
 * Shows a list of preset password entry templates for one category and opens the detail screen to
 * create an entry from the chosen template. The "parentId" intent extra picks both a string array
 * resource of row labels and a table of icon names, chosen by whether the current language is
 * "zh". Each row becomes a PasswordItem in the adapter. A tap fills in the item and starts the
 * detail screen for a result. A successful result is passed back to this screen's caller, and this
 * screen then closes.
 */
package ws.cysano.im.ui.passwordmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.passwordlist.SelectItemAdapter;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * password select
 */
public class PasswordSelectActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {

	/**
	 * Created in setupAdapter; populateList and onItemClick both use it, so neither may run before
	 * setupAdapter.
	 */
	public SelectItemAdapter adapter;
	public ListView listView;

	private final static String TAG = "PasswordSelectActivity";

	// icon names per category id (2..7), used for Chinese and other locales
	public static HashMap<Integer, String[]> zhPasswordIcons = new HashMap<Integer, String[]>();
	public static HashMap<Integer, String[]> enPasswordIcons = new HashMap<Integer, String[]>();


	
	static {

		// Keys are category ids 2 to 7. Each array is read by position alongside the label
		// resource of the same category, so icons[i] is the icon for strings[i]. An array shorter
		// than its resource makes populateList throw ArrayIndexOutOfBoundsException.
		zhPasswordIcons
				.put(2,
						new String[]{"password_icon_zhengjiancustom",
								"password_icon_id",
								"password_icon_driver_license",
								"password_icon_passport",
								"password_icon_social",
								"password_icon_greencard",
								"password_icon_insurance",
								"password_icon_membership"});
		zhPasswordIcons.put(
				3,
				new String[]{"password_icon_qianbaocustom",
						"password_icon_credit",
						"password_icon_debit",
						"password_icon_bankaccount",
						"password_icon_securities",
						"password_icon_paypal",
						"password_icon_alipay",
						"password_icon_reward"});
		zhPasswordIcons.put(4, new String[] {
				"password_icon_zidingyi", "password_icon_baidu",
				"password_icon_souhu", "password_icon_wangyi",
				"password_icon_sina", "password_icon_tianya",
				"password_icon_renren",
				"password_iocn_youku","password_iocn_aiqiyi",
				"password_icon_taobao",
				"password_icon_jingdong", "password_icon_yixun",
				"password_icon_suning",
				"password_icon_meituan","password_icon_12306",
				"passwrod_icon_xiecheng", "password_icon_yilong",
				"password_icon_qunaer", "password_icon_dazhong"});
		zhPasswordIcons.put(5,
				new String[] { "password_icon_zhanghaocustom",
						"password_icon_qq", "password_icon_weixing",
						"password_icon_skype", "password_icon_itunes",
						"password_icon_dropbox","password_icon_computer",
						"password_icon_server",	"password_icon_internet",
						"password_icon_wireless","password_icon_game" });
		zhPasswordIcons.put(6, new String[] {
				"password_icon_ypuxiang_custom", "password_icon_qqmail",
				"password_icon_163mail", "password_icon_126",
				"password_icon_ypuxiang_corporate" });
		zhPasswordIcons.put(7, new String[] {
				"password_icon_qitacustom", "password_icon_safety",
				"password_icon_calling", "password_icon_software" });

		// Matches the zh table for keys 2, 3 and 7 and differs only for keys 4, 5 and 6.
		enPasswordIcons
				.put(2,
						new String[]{"password_icon_zhengjiancustom",
								"password_icon_id",
								"password_icon_driver_license",
								"password_icon_passport",
								"password_icon_social",
								"password_icon_greencard",
								"password_icon_insurance",
								"password_icon_membership"});
		enPasswordIcons.put(
				3,
				new String[]{"password_icon_qianbaocustom",
						"password_icon_credit",
						"password_icon_debit",
						"password_icon_bankaccount",
						"password_icon_securities",
						"password_icon_paypal",
						"password_icon_alipay",
						"password_icon_reward"});
		enPasswordIcons.put(4,new String[]{
				"password_icon_zidingyi","password_icon_facebook",
				"password_icon_twitter","password_icon_google","password_icon_yahoo",
				"password_icon_linkedin","password_icon_pinterest","password_icon_netflix",
				"password_icon_youtube","password_icon_instagram","password_icon_flickr",
				"password_icon_amazon","password_icon_ebay","password_icon_groupon",
				"password_icon_craigslist","password_icon_priceline","password_icon_expedia",
				"password_icon_yelp"});
		enPasswordIcons.put(5, new String[] {
				"password_icon_zhanghaocustom",
				"password_icon_whatsapp", "password_icon_line",
				"password_icon_skype", "password_icon_itunes",
				"password_icon_dropbox", "password_icon_computer",
				"password_icon_server",	"password_icon_internet",
				"password_icon_wireless","password_icon_game" });
		enPasswordIcons.put(6, new String[] {
				"password_icon_ypuxiang_custom",
				"password_icon_gmail",
				"password_icon_hotmail",
				"password_icon_hyahoomail",
				"password_icon_ypuxiang_corporate" });
		enPasswordIcons.put(7, new String[] {
				"password_icon_qitacustom", "password_icon_safety",
				"password_icon_calling", "password_icon_software" });
	}
	
	public final void populateList() {

		Logger.logInfo(TAG, " onActivityResult == parentId : " + getIntent().getIntExtra("parentId", 2)
				+ " id:" + getIntent().getIntExtra("id", 2));

		String[] strings = null;
		// A missing extra falls back to category 2. An id outside 2 to 7 leaves strings null, so
		// the adapter is never filled and the list stays empty.
		switch (getIntent().getIntExtra("parentId", 2)) {
		case 2:
			strings = getResources().getStringArray(R.array.password_idcard);
			break;
		case 3:
			strings = getResources().getStringArray(R.array.password_wallet);
			break;
		case 4:
			strings = getResources().getStringArray(R.array.password_website);
			break;
			
		case 5:
			strings = getResources().getStringArray(R.array.password_account);
			break;
		case 6:
			strings = getResources().getStringArray(R.array.password_email);
			break;
		case 7:
			strings = getResources().getStringArray(R.array.password_other);
			break;
		}

		if (strings != null) {
			String[] icons = null;
			if ("zh".equals(TelviVexUtil.getCurrentLanguage())) {
				// Looked up with the same "parentId" extra as the switch, so the icon array
				// belongs to the same category as the labels.
				icons = zhPasswordIcons.get(getIntent().getIntExtra("parentId", 7));
			} else {
				icons = enPasswordIcons.get(getIntent().getIntExtra("parentId", 7));
			}
			ArrayList<PasswordItem> data = new ArrayList<PasswordItem>();
			for (int i = 0; i < strings.length; i++) {

				PasswordItem item = new PasswordItem();
				// entries are "title" or "title@account"
				String[] parts = strings[i].split("@");
				item.title = parts[0];
				item.iconName = icons[i];
				if (parts.length > 1) {
					item.account = parts[1];
				}
				data.add(item);
			}

			// Replaces the adapter's whole item list with the freshly built rows.
			adapter.setItems(data);
		}

	}

	/**
	 * Needs listView, so it must run after initViews. It also fills the list at once through
	 * populateList.
	 */
	public final void setupAdapter() {

		adapter = new SelectItemAdapter(this);
		listView.setAdapter(adapter);
		populateList();

	}
	
	public final void bindItemClick() {
		listView.setOnItemClickListener(this);
	}

	public final void initViews() {
		listView = (ListView) findViewById(R.id.lv_select);
		// Shows the right-hand title area and labels it as cancel. onClick closes the screen when
		// this area's id is clicked.
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
		TextView right = (TextView) findViewById(R.id.common_title_right_tv);
		right.setText(R.string.cancel);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result code other than RESULT_OK sets no result here, so the caller receives the
		// Activity default, RESULT_CANCELED. The request code is not checked.
		if (Activity.RESULT_OK == resultCode) {
			setResult(resultCode, data);
		}
		// Closes after any result, so the select screen never stays open once the detail screen
		// returns.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_right_tv_rl:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout first, because initViews looks up views in it. Then the adapter is set up and
		// filled, and the click listener is bound last.
		setContentView(R.layout.view_password_select);
		setCommonTitle(getString(R.string.pwd_select));
		initViews();
		setupAdapter();
		bindItemClick();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, PasswordDetalisActivity.class);
		PasswordItem item = adapter.getItem(position);
		// Only the first row gets this treatment. If it carries an account, that text becomes the
		// title and the account is cleared. For example, a label "Custom@Name" becomes the title
		// "Name" with no account.
		if(position==0){
			String tmp =item.account;
			if(tmp!=null){
				item.title = tmp;
				item.account = null;
			}
		}
		// The item is filled before it is sent. itemId is set to -1, strength is set to a string
		// array resource id, and category comes from the "id" extra, which defaults to 1 when
		// missing.
		item.itemId = -1;
		item.strength = R.array.password_idcard_other_default;
		item.category = getIntent().getIntExtra("id",1);
		i.putExtra("item", item);
		i.putExtra("isEdit", true);
		// The result comes back to onActivityResult above, which forwards it and finishes.
		startActivityForResult(i, 3);
	}

}
