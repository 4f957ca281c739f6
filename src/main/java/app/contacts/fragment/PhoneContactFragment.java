/*
 * Shows the device's address-book contacts in a vertical list, or an empty view while
 * READ_CONTACTS is denied. Once the host activity exists, views are bound, a progress dialog is
 * shown, and refreshView checks the permission and starts loadContacts. loadContacts queries
 * ContactQuery on a worker thread, stores the result in the shared contacts field and posts
 * FETCH_CONTACTS to the handler, whose showContacts fills the adapter. A broadcast receiver
 * reloads when private contact info changes, onResume reloads while the list is still empty, and
 * tapping a contact opens its detail screen.
 */
package app.contacts.fragment;

import static android.Manifest.permission.READ_CONTACTS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.intercept.BroadcastSender;
import app.contacts.Contact;
import app.contacts.ContactQuery;
import app.permission.PermissionManager;
import app.contacts.adapter.ContactCommAdapter;
import j.a.a.k.i.callback.ContactListener;
import j.a.a.k.i.callback.EmptyMonitor;
import app.ui.dialog.ConnectStatusFragment;
import app.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.contacts.widget.ContactEmptyItemView;

public class PhoneContactFragment extends ConnectStatusFragment implements EmptyMonitor, ContactListener {

    public RecyclerView recyclerView;
    public View emptyView;
    public ContactEmptyItemView emptyItemView;

    public ContactCommAdapter adapter;

    /**
     * The message code the worker thread posts to tell the handler that contacts is ready to
     * display.
     */
    private static final int FETCH_CONTACTS = 0;

    /**
     * Guard against overlapping queries: the worker sets it while ContactQuery runs and clears it
     * on success or failure, and loadContacts returns at once while it is true.
     */
    public boolean loading = false;

    public List<Contact> contacts;
    /**
     * Stays true until the first onResume finishes, so that first resume does not load again right
     * after onActivityCreated has already called refreshView.
     */
    public boolean firstResume = true;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * showContacts runs there rather than on the worker thread that posts the message.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == FETCH_CONTACTS) {
                showContacts();
            }
        }
    };

    private void setContacts(List<Contact> list) {
        contacts = list;
    }

    /**
     * Returns early once the fragment is detached. The adapter is created and attached only once.
     * An empty or null result leaves the visibility of both views unchanged, but the progress
     * dialog is dismissed in every case.
     */
    public void showContacts() {
        if (getActivity() == null) return;

        if (adapter == null) {
            adapter = new ContactCommAdapter(getActivity());
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }

        if (contacts != null && contacts.size() > 0) {
            adapter.setItems(contacts);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        dismissDialog();
    }


    /**
     * Stores the type under "contactType"; no code in this class reads that argument back.
     */
    public static PhoneContactFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("contactType", type);
        PhoneContactFragment fragment = new PhoneContactFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_phone_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initReceivers();
        // The order matters: refreshView toggles views that initViews must look up first.
        refreshView();
    }

    /**
     * Called from the permission callback once READ_CONTACTS is granted, so that the list is
     * rebuilt.
     */
    private static void reloadAfterGrant(PhoneContactFragment fragment) {
        fragment.refreshView();
    }

    /**
     * A denied permission hides the list and shows the empty view. A granted one hides the empty
     * view and starts the asynchronous load. In both branches the dialog is dismissed before the
     * load finishes, and the receiver is then registered.
     */
    public final void refreshView() {
        if (PermissionManager.isPermissionDenied(getContext(), READ_CONTACTS)) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            loadContacts();
        }
        dismissDialog();
        registerReceiver3();
    }

    public final void registerReceiver3(){
        // Two actions are registered, but onReceive acts only on the private-contact update; the
        // call-history action arrives and is ignored.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        intentFilter.addAction(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO);
        getActivity().registerReceiver(receiver,intentFilter);
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO)) {
                if (!PermissionManager.isPermissionDenied(getContext(), READ_CONTACTS)) {
                    // The flag is cleared first, so the reload is not skipped because of an
                    // earlier value.
                    loading = false;
                    loadContacts();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Any exception thrown while checking or loading is swallowed, so resume always continues.
        try {
            if (!firstResume) {
                if (!PermissionManager.isPermissionDenied(getContext(), READ_CONTACTS)) {
                    // Re-queries only when nothing is shown yet. A list that is already filled is
                    // not reloaded on every resume.
                    if (contacts == null || contacts.size() == 0) {
                        loadContacts();
                    }
                }
            }
        } catch (Exception e) {

        }
        firstResume = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending FETCH_CONTACTS messages are removed so that showContacts cannot touch views
        // after destroy. Exceptions from unregistering, such as IllegalArgumentException for a
        // receiver that is not registered, are printed and not rethrown.
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (receiver != null) {
                getActivity().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initReceivers() {

    }

    public final void initViews() {
        recyclerView = getView().findViewById(R.id.recyc_view);
        emptyView = getView().findViewById(R.id.empty_view);
        emptyItemView = getView().findViewById(R.id.empty_item_view);
        emptyItemView.setPhoneEmpty();
        emptyItemView.setEmptyMonitor(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // Starts with an empty list, so size checks see 0 until the worker replaces it.
        contacts = new ArrayList<>();
        showProgressDialog();
    }

    @Override
    public void onAddContact() {
        // Triggered from the empty view. Without the permission, it asks for READ_CONTACTS through
        // connectIfPermitted. On approval the list reloads, and a denial leaves the screen as it
        // is.
        if (PermissionManager.isPermissionDenied(getActivity(), READ_CONTACTS)) {
            PermissionManager.ResultCallback callback = new PermissionManager.ResultCallback() {
                @Override
                public void onDenied(PermissionManager.RequestResult result, boolean noNoMore) {

                }

                @Override
                public void onAllowed(PermissionManager.RequestResult result) {
                    reloadAfterGrant(PhoneContactFragment.this);
                }
            };
            connectIfPermitted(
                    "PermissionContactInfoActivity",
                    "contact", true,
                    new String[] {READ_CONTACTS},
                    callback);
        } else {
            refreshView();
        }
    }

    @Override
    public void onContactsLoaded() {

    }

    @Override
    public void onContactSelected(Contact contact) {
        Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
        // The detail screen identifies the contact by its id and by its local flag.
        intent.putExtra("contacts_id", contact.contactId);
        intent.putExtra("contacts_from", contact.local);
        startActivity(intent);
    }

    @Override
    public void onContactRefresh() {

    }

    @Override
    public void onContactClear() {

    }

    /**
     * Example: a first call sets loading on the worker. A second call made before the query
     * returns does nothing. After the query, loading is false again and FETCH_CONTACTS is sent. If
     * the query throws, no message is posted, so showContacts is not reached for that attempt.
     */
    public void loadContacts() {
        if (loading) {
            return;
        }
        ThreadUtil.execute(new Runnable(){
            @Override
            public void run(){
                try {
                    loading = true;
                    List<Contact> list = ContactQuery.listContacts(getActivity());
                    setContacts(list);
                    loading = false;
                    handler.sendEmptyMessage(FETCH_CONTACTS);
                } catch (Exception e) {
                    loading = false;
                    e.printStackTrace();
                }
            }
        });
    }
}
