/*
 * Lists one contact's phone numbers and returns the tapped number to the caller as an activity
 * result. initData reads contactId and isHidden from the intent. loadContacts then takes the
 * numbers from the session's own contacts when isHidden is true, or from the system contacts
 * otherwise. A tap puts the number, its type code and isHidden into a RESULT_OK intent and
 * finishes.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.session.UserSession;
import app.ui.adapter.InviteAdapter2;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class InviteKexinActivity extends BaseActivity implements View.OnClickListener {
    public boolean isHidden;
    public int contactId;
    public InviteAdapter2 adapter;
    public TextView cancelTextView;
    public ListView numberListView;
    public UserSession contactsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite_kexin);
        initViews();
        initData();
    }

    public final void initViews() {
        cancelTextView = (TextView) findViewById(R.id.invite_kexin_cancel_textview);
        cancelTextView.setOnClickListener(this);

        numberListView = (ListView) findViewById(R.id.invite_kexin_number_listview);
        numberListView.setDivider(null);
        numberListView.setOnItemClickListener(itemClickListener);
    }

    public final void initData() {
        contactsManager = UserSession.getOrCreate(this);
        // A missing extra gives 0. The long is turned into text and parsed as an int, so an id
        // outside the int range makes parseInt throw NumberFormatException.
        String sContactId = "" + getIntent().getLongExtra("contactId", 0);
        contactId = Integer.parseInt(sContactId);

        isHidden = getIntent().getBooleanExtra("isHidden", false);

        List<PhoneNumber2> numberList = loadContacts();
        // loadContacts returns null when a hidden contact is missing or has no numbers, so an
        // empty list keeps the adapter usable.
        if (null == numberList) {
            numberList = new ArrayList<PhoneNumber2>();
        }

        adapter = new InviteAdapter2(numberList, InviteKexinActivity.this);
        numberListView.setAdapter(adapter);
    }

    public final List<PhoneNumber2> loadContacts() {
        List<PhoneNumber2> numberList = null;
        if (isHidden) {// Hidden contact
            Contact contacts = contactsManager.getContacts().getById(contactId);
            if (contacts != null && contacts.numbers != null) {
                numberList = contacts.numbers;
            }
        } else {
            // System contact
            numberList = SystemContacts.getPhoneDataItems(this, contactId);
        }
        return numberList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_kexin_cancel_textview:
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
                break;
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the adapter built from numberList, so the number matches the tapped
            // row.
            PhoneNumber2 num = (PhoneNumber2) adapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("phoneNumber", num.number);
            intent.putExtra("subType", num.typeCode);
            intent.putExtra("isHidden", isHidden);

            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
