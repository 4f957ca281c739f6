/*
 * Lists what can get personalized notifications: the current user's phone numbers from
 * TelviVexTableOperation.getPhoneBeansMode1, the user's own friends and the user's groups from
 * UserSession. All three ListViews sit inside one ScrollView, so setListViewHeight sizes each one
 * to its full content height. onResume calls loadData, which calls refreshLists; each time the
 * screen returns, the lists are rebuilt, empty sections are hidden and a notice replaces the
 * ScrollView when all three are empty. Tapping a row opens the friend, group or phone-number
 * notification screen; a phone number opens only when the session has a verified number, and
 * otherwise an error dialog is shown.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.choosefriend.FriendSelectAdapter;
import app.contacts.adapter2.GroupSelectAdapter;
import app.ui.dialog.MessageDialog;
import app.telvivex.notify.PhoneNumberNotifyAdapter;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.PrivateNotificationActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class NotifyPersonalizeActivity extends BaseActivity implements OnClickListener, OnItemClickListener {

	public ScrollView scrollView;
	public ListView friendListView;
	public TextView friendTextView;
	public TextView circleTextView;
	public ListView circleListView;

    public PhoneNumberNotifyAdapter phoneNumberAdapter;
    public ListView phoneNumberListView;
    public TextView phoneNumberTextView;

	public FriendSelectAdapter friendAdapter;
	public GroupSelectAdapter circleAdapter;
	public TextView notice_all_null;

	/**
	 * Assigned in loadData during onResume; onItemClick reads friends and groups from it by row
	 * position.
	 */
	public UserSession appData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题栏

		setContentView(R.layout.notify_personalize);
        setCommonTitle(getString(R.string.notification_personalize));

		// The lists are filled in onResume, not here, so they are also rebuilt after returning
		// from a detail screen.
		initViews();
	}

	public final void loadData() {
		appData = UserSession.getInstance();

		refreshLists();
	}

	public final void initViews() {
        scrollView = (ScrollView) findViewById(R.id.notify_personalize_mid_scrollview);
		friendListView = (ListView) findViewById(R.id.notify_personalize_friend_listView);
		friendListView.setOnItemClickListener(this);
		circleListView = (ListView) findViewById(R.id.notify_personalize_circle_listView);
		circleListView.setOnItemClickListener(this);
        phoneNumberListView = (ListView) findViewById(R.id.notify_personalize_phonenumber_listView);
        phoneNumberListView.setOnItemClickListener(this);

		friendTextView = (TextView) findViewById(R.id.notify_personalize_friend_textview);
		circleTextView = (TextView) findViewById(R.id.notify_personalize_circle_textview);
        phoneNumberTextView =  (TextView) findViewById(R.id.notify_personalize_phonenumber_textview);
		notice_all_null = (TextView) findViewById(R.id.notify_personalize_all_null_notice_textview);
	}

	/**
	 * Sets the ListView height to the total height of its items and dividers
	 * @param listView
     */
	public final void setListViewHeight( ListView listView ) {
		ListAdapter listAdapter = listView.getAdapter();
		if( listAdapter == null ) {
			return;
		}
		int totalHeight = 0;
		// Each row is built and measured at its natural size; the measure call passes the
		// UNSPECIFIED constant as both the width and height spec.
		for( int i=0; i<listAdapter.getCount(); ++i ) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure( MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 60 px with 2 px dividers give 180 + 2 × 2 = 184 px. The cast that
		// follows requires the list's layout params to be MarginLayoutParams, and it sets 10 px
		// top and bottom margins.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() -1 ));
		((MarginLayoutParams)params).setMargins( 0, 10, 0, 10 );
		listView.setLayoutParams( params );
	}

	/**
	 * refresh ListView data
     */
	public final void refreshLists() {

        // Phone numbers are loaded for the current user id as a string; a null result or an empty
        // list hides this section.
        List<PhoneBean> list = TelviVexTableOperation.getPhoneBeansMode1( String.valueOf(UserSession.getInstance().getCurrentUserId()) );
        if (list != null && list.size() > 0) {
            // On later resumes the existing adapter is reused and only its data is replaced; the
            // height is measured again either way because the row count may have changed.
            if (phoneNumberAdapter != null) {
                phoneNumberAdapter.setPhoneBeans(list);
                setListViewHeight( phoneNumberListView );
            } else {
                phoneNumberAdapter = new PhoneNumberNotifyAdapter(this);
                phoneNumberAdapter.setPhoneBeans(list);
                phoneNumberListView.setAdapter(phoneNumberAdapter);
                setListViewHeight( phoneNumberListView );
            }
            phoneNumberListView.setVisibility(View.VISIBLE);
            phoneNumberTextView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the resized list is laid out, which leaves the
            // ScrollView at its top.
            phoneNumberListView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        } else {
            phoneNumberListView.setVisibility(View.GONE);
            phoneNumberTextView.setVisibility(View.GONE);
        }

		FriendList2 fl = appData.getOwnFriends();
		// The friends and groups sections follow the same reuse-or-create, re-measure and
		// show-or-hide steps as the phone number section.
		if (friendAdapter != null) {
			friendAdapter.setFriends(fl);

            setListViewHeight( friendListView );

		} else {
			friendAdapter = new FriendSelectAdapter(this.getApplicationContext(), fl);
			friendListView.setAdapter(friendAdapter);

            setListViewHeight( friendListView );
		}

		if (fl.size() == 0) {
			friendListView.setVisibility(View.GONE);
			friendTextView.setVisibility(View.GONE);
		} else {
			friendListView.setVisibility(View.VISIBLE);
			friendTextView.setVisibility(View.VISIBLE);

            friendListView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });

		}

		GroupList gl = appData.getGroupList();
		if (circleAdapter != null) {
			circleAdapter.setGroups(gl);

            setListViewHeight( circleListView );

		} else {
			circleAdapter = new GroupSelectAdapter(this.getApplicationContext(), gl);
			circleListView.setAdapter(circleAdapter);

            setListViewHeight( circleListView );
		}

		if (gl.size() == 0) {
			circleTextView.setVisibility(View.GONE);
			circleListView.setVisibility(View.GONE);
		} else {
			circleTextView.setVisibility(View.VISIBLE);
			circleListView.setVisibility(View.VISIBLE);

            circleListView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });

		}

		// The empty notice appears only when groups, friends and phone numbers are all empty;
		// otherwise the ScrollView is shown.
		if( gl.size() == 0 && fl.size() == 0 && list.size() == 0) {
			scrollView.setVisibility(View.GONE);
			notice_all_null.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.VISIBLE);
			notice_all_null.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			this.finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {

		Intent intent = new Intent();
		int listId = parentView.getId();
		switch (listId) {
		case R.id.notify_personalize_friend_listView:
			// The row position is used directly as an index into the session friend list, which
			// relies on the adapter showing friends in the same order.
			intent.putExtra("KID", appData.getOwnFriends().get(position).kID);
			intent.setClass(this, FriendNotifyActivity.class);
			startActivity(intent);
			break;
		case R.id.notify_personalize_circle_listView:

			// Groups are looked up by position in the same way, and the group's circleId is passed
			// as "CID".
			intent.putExtra("CID", appData.getGroupList().get(position).circleId);
			intent.setClass(this, CircleNotifyActivity.class);
			startActivity(intent);
			break;
        case R.id.notify_personalize_phonenumber_listView:


            // The phone-number screen opens only when the session has a verified number; otherwise
            // a dialog with the net error title and message is shown.
            if( UserSession.getInstance().hasVerifiedNumber ) {

                PrivatePhoneItemOfMine item = phoneNumberAdapter.getItem(position);
                intent.setClass(this, PrivateNotificationActivity.class);
                intent.putExtra("phone_number", item.phoneNumber);
                // The row's phoneNumber is passed as "phone_number"; when the user comes back,
                // onResume rebuilds the lists.
                startActivityForResult(intent, 0);
            } else {

                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error2);
                dialog.setSingleButton(R.string.ok, null);

                dialog.show();
            }

            break;
		}
	}

}
