/*
 * Lists the device's contacts for dialing. With READ_CONTACTS denied, it shows an empty view whose
 * add action asks for the permission. Otherwise loadContacts reads the contacts on a background
 * thread and posts message 0 to the handler, whose showContacts fills the adapter and the
 * slide-bar index on the main thread. Picking a contact loads its numbers and either reports one
 * at once or shows a list dialog that calls back into onPhoneSelected, which passes the choice to
 * a QualityChangeListener activity with false as the last argument.
 */
package app.contacts.fragment;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.listener.QualityChangeListener;
import app.contacts.Contact;
import app.contacts.ContactQuery;
import app.contacts.adapter.ContactDialAdapter;
import j.a.a.k.i.callback.EmptyMonitor;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.permission.PermissionManager;
import app.ui.adapter.BaseListAdapter;
import app.ui.dialog.ConnectStatusFragment;
import app.util.PremiumDialogs;
import app.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.SlideBar;
import ws.cysano.im.ui.contacts.widget.ContactEmptyItemView;

public class DialContactsFragment extends ConnectStatusFragment implements EmptyMonitor, PhoneSelectListener {


    /**
     * Set by the selection handler before a number is reported; onPhoneSelected sends this field
     * rather than its item argument.
     */
    public Contact selectedContact;
    public RecyclerView recyclerView;
    public ContactDialAdapter adapter;
    public ContactEmptyItemView emptyView;


    public List<Contact> contacts;
    public SlideBar slideBar;
    public TextView positionText;
    /**
     * Maps a letter to a list position, built by ContactQuery.buildSortKeyIndex rather than from
     * the loaded list.
     */
    public HashMap<String, Integer> alphaIndex;


    public static DialContactsFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("contactType", type);
        DialContactsFragment fragment = new DialContactsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onAddContact() {
        // With permission granted, refreshView runs straight away; otherwise it runs only after
        // the request is allowed, and a denial leaves the screen as it is.
        if (PermissionManager.isPermissionDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
            connectIfPermitted("PermissionContactInfoActivity", "contact", true, new String[]{Manifest.permission.READ_CONTACTS}, new PermissionManager.ResultCallback() {
                @Override
                public void onAllowed(PermissionManager.RequestResult result) {
                    refreshView();
                }

                @Override
                public void onDenied(PermissionManager.RequestResult result, boolean shouldShowRationale) {

                }
            });
        } else {
            refreshView();
        }
    }

    @Override
    public void onPhoneSelected(Contact item, String number) {
        if (getActivity() != null && getActivity() instanceof QualityChangeListener) {
            ((QualityChangeListener) getActivity()).onQualityChanged(selectedContact, number, false);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        refreshView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_dial_phone_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first resume follows onActivityCreated, which has already loaded, so only later resumes
     * may reload.
     */
    public boolean firstResume = true;

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!firstResume) {
                if (!PermissionManager.isPermissionDenied(getContext(), Manifest.permission.READ_CONTACTS)) {
                    // Reloads only when permission is granted and no contacts are held, so
                    // returning to a populated list does not query again.
                    if (contacts == null || contacts.size() == 0) {
                        loadContacts();
                    }
                }
            }
        } catch (Exception ignored) {

        }

        // Any exception during the check is ignored, so resume always completes and the flag is
        // still cleared.
        firstResume = false;
    }


    public final void refreshView() {
        // Denied permission hides the list and slide bar and dismisses any progress dialog left
        // from loading.
        if (PermissionManager.isPermissionDenied(getContext(), Manifest.permission.READ_CONTACTS)) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            slideBar.setVisibility(View.GONE);
            dismissDialog();
        } else {
            emptyView.setVisibility(View.GONE);
            loadContacts();
        }
    }

    public final void initViews() {
        recyclerView = getView().findViewById(R.id.recyc_view);
        emptyView = getView().findViewById(R.id.empty_item_view);
        slideBar = getView().findViewById(R.id.sidebar_view);
        positionText = getView().findViewById(R.id.contacts_detailsfast_position);
        emptyView.setPhoneEmpty();
        emptyView.setEmptyMonitor(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Starts empty, so onResume sees size 0 until a load completes.
        contacts = new ArrayList<>();
    }


    /**
     * Created with no looper argument, so it handles messages on the thread that constructs the
     * fragment; message 0 is the only code it handles.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                showContacts();
            }
        }
    };

    public void loadContacts() {
        // The progress dialog shown here is dismissed at the end of showContacts.
        showProgressDialog();
        emptyView.setVisibility(View.GONE);
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // contacts is assigned on the worker thread and read by showContacts once the
                    // message arrives.
                    contacts = ContactQuery.listContacts(getActivity());
                    // show contacts
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure still posts message 0, so showContacts runs and the progress
                    // dialog is dismissed; contacts keeps its earlier value.
                    handler.sendEmptyMessage(0);
                }
            }
        });

    }

    public void showContacts() {
        // Returns before touching any views when the fragment has no activity.
        if (getActivity() == null) {
            // activity has been finished return
            return;
        }

        if (adapter == null) {
            // The adapter is created and attached once, then reused on later loads.
            adapter = new ContactDialAdapter(getActivity());
            recyclerView.setAdapter(adapter);
        }

        alphaIndex = ContactQuery.buildSortKeyIndex(getActivity());

        // An empty result hides only the slide bar; the list keeps its last items and visibility.
        if (contacts != null && contacts.size() > 0) {
            adapter.setItems(contacts);
            recyclerView.setVisibility(View.VISIBLE);
            slideBar.setVisibility(View.VISIBLE);
            slideBar.setmList(recyclerView);
            slideBar.setAlphaIndexer(alphaIndex);
            slideBar.setmDialogText(positionText);
        } else {
            slideBar.setVisibility(View.GONE);
        }


        // The listener is set again on each load. Numbers are queried by contact id at selection:
        // none reports an empty string, one reports the primary number, and more open a dialog
        // with this fragment as the PhoneSelectListener.
        adapter.setSelectListener(new BaseListAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, Object value) {
                if (value != null && value instanceof Contact) {
                    Contact item = (Contact) value;
                    item.setNumbers(ContactQuery.queryPhonesByContactId(String.valueOf(item.contactId)));
                    selectedContact = item;

                    if (item.numbers != null && item.numbers.size() == 0) {
                        onPhoneSelected(item, "");
                    } else if (item.numbers.size() == 1) {
                        String primphone = item.getPrimaryNumber();
                        onPhoneSelected(item, primphone);
                    } else {
                        PremiumDialogs.showCallListDialogWithCallback(getActivity(), item.numbers, DialContactsFragment.this);
                    }
                }
            }
        });
        dismissDialog();
    }

}
