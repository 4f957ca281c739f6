/*
 * Shows the private contacts held by UserSession, sorted, together with a top item view for
 * actions and an empty view when the list is empty. onActivityCreated binds the views, registers
 * one receiver for five broadcast actions, and builds the list through refreshList, which copies
 * the session contacts into the contacts field, sorts them and binds the adapter. Actions from the
 * top and empty views arrive through the ContactListener callbacks: importing (after a
 * READ_CONTACTS request), adding, sharing an invite and opening a contact's detail. Screens
 * started for a result, and the broadcasts, all lead back to refreshList.
 */
package app.contacts.fragment;

import static android.Manifest.permission.READ_CONTACTS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.contacts.Contact;
import app.permission.PermissionManager;
import app.contacts.adapter.ContactTopAdapter;
import j.a.a.k.i.callback.ContactListener;
import j.a.a.k.i.callback.EmptyMonitor;
import app.ui.dialog.ConnectStatusFragment;
import app.util.TextCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsNewActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.contacts.widget.ContactEmptyItemView;
import ws.cysano.im.ui.contacts.widget.ContactTopItemView;

public class PrivateContactFragment extends ConnectStatusFragment implements ContactListener, EmptyMonitor {

    public RecyclerView recyclerView;
    public View emptyView;
    public ContactTopItemView topItemView;
    public ContactEmptyItemView emptyItemView;

    public ContactTopAdapter adapter;

    public final int requestCodeFirst = 100;
    public final int requestCodeSecond = 102;
    public final int requestContactDetail = 103;
    public final int requestCodeFourth = 104;
    public final int requestCodeFifth = 105;

    /**
     * These request codes, together with requestContactDetail, are the ones onActivityResult
     * matches; for each of them a RESULT_OK calls refreshList.
     */
    public final int requestAddContacts = 106;
    public final int requestImportContacts = 107;

    /**
     * Dispatches by action string because all five filters feed this single receiver.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(action)) {
                // Before refreshing, it re-matches friend ids against the session contacts, but
                // only when the session list is not null.
                if (UserSession.getInstance().getContacts() != null) {
                    UserSession.getInstance().matchFriendIds(UserSession.getInstance().getContacts());
                }
                refreshList();

            } else if (BroadcastSender.ACTION_UPDATE_INVITATEFRIEND_DATA.equals(intent.getAction())) {
                // The invite, private-contact and circle actions each save the "InNOFriend"
                // setting as true before refreshing.
                SettingTable.saveBooleanSetting("InNOFriend", true, getActivity());
                refreshList();
            } else if (BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO.equals(action)) {
                SettingTable.saveBooleanSetting("InNOFriend", true, getActivity());
                refreshList();
            } else if (BroadcastSender.ACTION_UPDATE_CIRCLE_NEW_DATA.equals(action)) {
                SettingTable.saveBooleanSetting("InNOFriend", true, getActivity());
                refreshList();
            } else if (BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA.equals(action)) {
                // A friend-match update only rebuilds the list, with no setting change.
                refreshList();
            }

        }
    };

    public List<Contact> contacts;

    public static PrivateContactFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("contactType", type);
        PrivateContactFragment fragment = new PrivateContactFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_private_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initReceivers();
        // reloadData simply delegates to refreshList, so the first display shows whatever
        // UserSession holds right now.
        reloadData();
    }

    public final void reloadData() {
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver that registerReceivers registered under all five filters.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    public final void initReceivers() {
        registerReceivers();
    }

    public final void initViews() {
        recyclerView = getView().findViewById(R.id.recyc_view);
        emptyView = getView().findViewById(R.id.empty_view);
        topItemView = getView().findViewById(R.id.top_item_view);
        emptyItemView = getView().findViewById(R.id.empty_item_view);
        emptyItemView.setPrivateEmpty();
        emptyItemView.setEmptyMonitor(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // Taps on the top item view are routed to this fragment's ContactListener methods.
        topItemView.setListener(this);
    }

    /**
     * 注册广播  更新界面数据
     */
    public final void registerReceivers() {

        // Five filters, each with a single action, are registered on the same receiver object, so
        // onReceive sees all five actions.
        IntentFilter intentFilter3 = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);

        IntentFilter intentFilter4 = new IntentFilter(BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA);

        IntentFilter intentFilter5 = new IntentFilter(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO);
        IntentFilter intentFilter6 = new IntentFilter(BroadcastSender.ACTION_UPDATE_INVITATEFRIEND_DATA);
        IntentFilter intentFilter7 = new IntentFilter(BroadcastSender.ACTION_UPDATE_CIRCLE_NEW_DATA);

        getActivity().registerReceiver(receiver, intentFilter7);
        getActivity().registerReceiver(receiver, intentFilter6);
        getActivity().registerReceiver(receiver, intentFilter5);
        getActivity().registerReceiver(receiver, intentFilter4);
        getActivity().registerReceiver(receiver, intentFilter3);
    }

    /**
     * Both the loaded callback and the add-contact callback end in importContacts.
     */
    @Override
    public void onContactsLoaded() {
        importContacts();
    }

    @Override
    public void onAddContact() {
        onContactsLoaded();
    }

    private static void importContactsAfterGrant(PrivateContactFragment fragment) {
        fragment.importContacts();
    }

    public final void importContacts() {

        // Without the permission, the system request is made, and importContacts runs again once
        // it is allowed, which then opens the import screen. A denial does nothing. With the
        // permission granted, the import screen opens for a result.
        if (PermissionManager.isPermissionDenied(getContext(), READ_CONTACTS)) {
            if (PermissionManager.isPermissionDenied(getActivity(), READ_CONTACTS)) {
                PermissionManager.ResultCallback callback = new PermissionManager.ResultCallback() {
                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean noNoMore) {

                    }

                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        importContactsAfterGrant(PrivateContactFragment.this);
                    }
                };
                connectIfPermitted(
                        "PermissionContactInfoActivity",
                        "contact", true,
                        new String[] {READ_CONTACTS},
                        callback);
            }
        } else {
            Intent intent = new Intent(getContext(), ImportContactsNewActivity.class);
            startActivityForResult(intent, requestImportContacts);
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
        intent.putExtra("contacts_id", contact.contactId);
        intent.putExtra("contacts_from", contact.local);
        startActivityForResult(intent, requestContactDetail);
    }

    @Override
    public void onContactRefresh() {
        // The share text is formatted from a string resource with the app's store link, then
        // offered through a chooser that has no title.
        String link = "https://play.google.com/store/apps/details?id=ws.cysano.burnerline";
        String content = getActivity().getResources().getString(R.string.invite_friend_share_text, link);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,content);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent,null));
    }

    @Override
    public void onContactClear() {
        Intent intent = new Intent(getActivity(), AddContactsActivity.class);
        // Opens the add screen with the "Contacts" extra set to false; its result is handled under
        // requestAddContacts.
        intent.putExtra("Contacts", false);
        startActivityForResult(intent, requestAddContacts);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    String internalPhoneNumber = data.getStringExtra("phoneNumber");
                }
                break;
            case requestContactDetail:
                if (resultCode == Activity.RESULT_OK) {
                    refreshList();
                }
                break;
            case requestAddContacts:
                if (resultCode == Activity.RESULT_OK) {
                    refreshList();
                }
                break;
            case requestImportContacts:
                if (resultCode == Activity.RESULT_OK) {
                    refreshList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The same list instance is reused: it is cleared and refilled from UserSession, then sorted.
     * The adapter is created once. Unlike the phone tab, an empty result switches to the empty
     * view. For example, three session contacts show the list, and zero contacts hide it.
     */
    public void refreshList() {
        if (contacts == null) {
            contacts = new ArrayList<>();
        } else {
            contacts.clear();
        }
        contacts.addAll(UserSession.getInstance().getContacts());
        sortContacts();
        if (adapter == null) {
            adapter = new ContactTopAdapter(getActivity());
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }
        if (contacts != null && contacts.size() > 0) {
            adapter.setItems(contacts);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * sort contacts by contacts Name(a-z)
     */
    public void sortContacts(){
        // Each contact's email field is overwritten with TextCodec.encodeOrPlaceholder applied to
        // formatName(), and the list is ordered by that field. String.compareTo compares UTF-16
        // code units, so it is case-sensitive: hypothetical keys "Ann" and "ann" sort with "Ann"
        // first, since 'A' is 65 and 'a' is 97.
        if(contacts!=null && contacts.size()>0) {
            for (int i = 0; i < contacts.size(); i++) {
                contacts.get(i).email = TextCodec.encodeOrPlaceholder(contacts.get(i).formatName());
            }
            Collections.sort(contacts, (lhs, rhs) -> lhs.email.compareTo(rhs.email));
        }
    }
}
