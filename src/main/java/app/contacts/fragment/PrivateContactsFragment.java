/*
 * Shows the contacts held in UserSession as a sorted list with a letter slide bar. loadContacts
 * copies them, sorts them with sortContacts and indexes them with buildAlphaIndex, in that order,
 * then fills the adapter or shows the empty view. The empty view's add action leads, once
 * READ_CONTACTS is granted, to ImportContactsNewActivity, and a RESULT_OK from it reloads the
 * list. Picking a contact reports a number to a QualityChangeListener activity with true as the
 * last argument.
 */
package app.contacts.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.listener.QualityChangeListener;
import app.contacts.Contact;
import app.contacts.adapter.ContactDialAdapter;
import j.a.a.k.i.callback.EmptyMonitor;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.ui.adapter.BaseListAdapter;
import app.ui.dialog.ConnectStatusFragment;
import app.util.PremiumDialogs;
import app.util.TextCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.ImportContactsNewActivity;
import ws.cysano.im.ui.contacts.SlideBar;
import ws.cysano.im.ui.contacts.widget.ContactEmptyItemView;
import ws.cysano.im.ui.contacts.widget.ContactTopItemView;

public class PrivateContactsFragment extends ConnectStatusFragment implements EmptyMonitor, PhoneSelectListener {

    public Contact selectedContact;
    /**
     * Identifies the import activity's result in onActivityResult, where a parameter of the same
     * name hides the field, hence this.requestCode there.
     */
    public final int requestCode = 107;

    public RecyclerView recyclerView;
    public ContactEmptyItemView emptyView;
    public ContactTopItemView topItemView;

    public TextView positionText;
    public SlideBar slideBar;
    public ContactDialAdapter adapter;
    public List<Contact> contacts;
    /**
     * The key is the first character of a contact's email field after sortContacts; the value is
     * the first list position holding it.
     */
    public HashMap<String, Integer> alphaIndex;


    public static PrivateContactsFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("contactType", type);
        PrivateContactsFragment fragment = new PrivateContactsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onAddContact() {
        checkPermissionAndImport();
    }

    @Override
    public void onPhoneSelected(Contact item, String number) {
        if (getActivity() != null && getActivity() instanceof QualityChangeListener) {
            ((QualityChangeListener) getActivity()).onQualityChanged(selectedContact, number, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            loadContacts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dial_contact_private_view, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*** import privacy contact **/
    public final void checkPermissionAndImport() {
        // A denied permission is requested through connectIfPermitted, and this method runs again
        // when it is allowed, reaching the import activity; a denial does nothing.
        if (PermissionManager.isPermissionDenied(getContext(), Manifest.permission.READ_CONTACTS)) {
            if (PermissionManager.isPermissionDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
                connectIfPermitted("PermissionContactInfoActivity", "contact", true, new String[]{Manifest.permission.READ_CONTACTS}, new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        checkPermissionAndImport();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean shouldShowRationale) {

                    }
                });
            }
        } else {
            Intent intent = new Intent(getContext(), ImportContactsNewActivity.class);
            // Started for a result so that onActivityResult can reload the list after the import.
            startActivityForResult(intent, requestCode);
        }
    }

    public final void initData() {
        loadContacts();
    }

    public final void initViews() {
        recyclerView = getView().findViewById(R.id.recyc_view);
        topItemView = getView().findViewById(R.id.top_item_view);
        emptyView = getView().findViewById(R.id.empty_item_view);

        positionText = getView().findViewById(R.id.contacts_detailsfast_position);
        slideBar = getView().findViewById(R.id.sidebar_view);

        emptyView.setPrivateEmpty();
        emptyView.setEmptyMonitor(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }


    public void loadContacts() {

        // The list object is reused and refilled rather than replaced.
        if (contacts == null) contacts = new ArrayList<>();
        else contacts.clear();
        contacts.addAll(UserSession.getInstance().getContacts());
        // sortContacts must run before buildAlphaIndex, which reads the rewritten email field and
        // relies on the sorted order for first positions.
        sortContacts();
        alphaIndex = buildAlphaIndex();

        if (adapter == null) {
            adapter = new ContactDialAdapter(getActivity());
            recyclerView.setAdapter(adapter);
        }

        // contacts is never null at this point; the size check alone chooses between the list and
        // the empty view.
        if (contacts != null && contacts.size() > 0) {
            adapter.setItems(contacts);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            slideBar.setVisibility(View.VISIBLE);
            slideBar.setmList(recyclerView);
            slideBar.setAlphaIndexer(alphaIndex);
            slideBar.setmDialogText(positionText);


        } else {
            slideBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }


        adapter.setSelectListener(new BaseListAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, Object value) {
                if (value != null && value instanceof Contact) {
                    Contact item = (Contact) value;
                    selectedContact = item;
                    // Exactly one number is reported directly; zero or several open the call list
                    // dialog, whose pick returns through onPhoneSelected.
                    if (item.numbers.size() == 1) {
                        String primePhone = item.getPrimaryNumber();
                        onPhoneSelected(item, primePhone);
                    } else {
                        PremiumDialogs.showCallListDialogWithCallback(getActivity(), item.numbers, PrivateContactsFragment.this);
                    }
                }
            }
        });
    }

    /**
     * Keeps the first index for each leading character. Example: sorted email values Ann, Bea, Bob
     * give {A=0, B=1}. Every email must have at least one character for substring to succeed.
     */
    public HashMap<String, Integer> buildAlphaIndex() {
        HashMap<String, Integer> alphaIndex = new HashMap<>();
        for (int i = 0; i < contacts.size(); i++) {
            String sortKey = contacts.get(i).email.substring(0, 1);
            if (alphaIndex.containsKey(sortKey)) {

            } else {
                alphaIndex.put(sortKey, i);
            }
        }
        return alphaIndex;
    }

    public void sortContacts() {

        if (contacts != null && contacts.size() > 0) {
            for (int i = 0; i < contacts.size(); i++) {
                // Overwrites each contact's email field with the encoded formatted name, which
                // then serves as both the sort key and the index key.
                contacts.get(i).email = TextCodec.encodeOrPlaceholder(contacts.get(i).formatName());
            }
            // compareTo orders by character code, so case matters: 'Z' sorts before 'a'.
            Collections.sort(contacts, (o1, o2) -> o1.email.compareTo(o2.email));
        }
    }
}
