/*
 * Shows the phone numbers of one contact in a list and hands the tapped number back to the caller
 * as the activity result. onCreate sets the layout and wires the views, then initData reads the
 * contactId and isHidden extras, loads the numbers from one of two sources and binds them to the
 * adapter. Tapping a row returns the number and its type code under "phoneNumber" and "subType";
 * the cancel view finishes with no result set.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.ui.adapter.InviteAdapter2;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ChoosePhoneNumberToCallActivity extends BaseActivity implements View.OnClickListener {
	private ListView numberListView;
	private TextView cancelTextView;
	private InviteAdapter2 adapter;
	private UserSession contactManager;
	private long contactId = 0;
	private boolean isHidden;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, which is why this call
		// comes first.
		this.requestWindowFeature(1);
		setContentView(R.layout.invite_kexin);
		initViews();
		initData();
	}

	private void initViews() {
		cancelTextView = (TextView) findViewById(R.id.invite_kexin_cancel_textview);
		cancelTextView.setOnClickListener(this);

		numberListView = (ListView) findViewById(R.id.invite_kexin_number_listview);
		numberListView.setDivider(null);
		numberListView.setOnItemClickListener(itemClickListener);
	}

	private void initData() {
		contactManager = UserSession.getOrCreate(ChoosePhoneNumberToCallActivity.this);
		final Intent intent = getIntent();
		// Missing extras give contactId 0 and isHidden false, so a bare launch reads the system
		// contacts for id 0.
		contactId = intent.getLongExtra("contactId", 0);
		isHidden = intent.getBooleanExtra("isHidden", false);
		List<PhoneNumber2> list = loadPhoneNumbers();
		// A hidden contact that is not found leaves the list null; swapping in an empty list keeps
		// the adapter usable.
		if (list == null) {
			list = new ArrayList<PhoneNumber2>();
		}
		adapter = new InviteAdapter2(list, ChoosePhoneNumberToCallActivity.this);

		numberListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_kexin_cancel_textview:
			// No setResult call is made here, so the caller receives RESULT_CANCELED and no
			// number.
			finish();
			break;
		default:
			break;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			PhoneNumber2 item = (PhoneNumber2)adapter.getItem(arg2);
			final Intent intent = new Intent();
			intent.putExtra("phoneNumber", item.number);
			intent.putExtra("subType", item.typeCode);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Hidden contacts come from the app's own contact list, others from the system contacts.
	 */
	private List<PhoneNumber2> loadPhoneNumbers() {
		List<PhoneNumber2> list = null;
		if (isHidden) {
			Contact contact = contactManager.getContacts().getById(contactId);
			if (contact != null) {
				list = contact.numbers;
			}
		} else {
			list = SystemContacts.getPhoneDataItems(this, contactId);
		}
		return list;
	}
}
