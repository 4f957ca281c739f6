/*
 * Shows the user's call history in a list with an All tab and a Missed tab, can narrow it to one
 * of the user's own lines, and starts calls, detail screens and deletions from its rows.
 * reloadData rebuilds the state: it takes a fresh friend list from UserSession, wraps each entry
 * in a CallSortKey through loadItems, sorts both lists and recounts entries per line. refreshList
 * then filters the current tab's list and pushes it to CallHistoryAdapter2, updating the edit
 * button, the empty view and the badge. Adapter callbacks, button clicks, activity results and
 * broadcasts all lead back to reloadData or refreshList, and some view changes are posted through
 * MainHandler messages.
 */
package calls.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.callhistory.CallRecordList;
import app.callhistory.CallSortKey;
import app.friends.FriendList;
import app.phone.TelviVexDialogs;
import app.plan.number.PhoneNumberSelector;
import user.profile.UserProfile;
import app.permission.PermissionManager;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.ui.adapter.BaseListAdapter;
import app.calls.ui.CallHistoryAdapter2;
import app.call.guide.CallSwitchGuidePopup;
import app.call.guide.CallTipGuidePopup;
import app.call.listener.CompletionCallback;
import app.call.listener.NetworkPacketListener;
import app.ui.dialog.ConnectStatusFragment;
import app.ui.dialog.MessageDialog;
import app.notify.helper.ChatNotifier;
import app.briveto.codec.PhoneNumberUtils;
import app.util.CallSmsAccess;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.wdiget.CallsSwitchTopItemView;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivateDialActivity;
import ws.cysano.im.ui.telvivex.PrivateHistoryActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

/**
 * Acts as its own click listener, item-select listener and NetworkPacketListener, so it passes
 * itself to the views, to CallHistoryAdapter2 and to the number-switch popup.
 */
public class CallMainFragment extends ConnectStatusFragment implements View.OnClickListener,
        BaseListAdapter.OnItemSelectListener, NetworkPacketListener {
    private CallHistoryAdapter2 adapter;
    private RecyclerView recyclerView;
    private FriendList friendList;
    /**
     * The same CallSortKey instance can sit in both allItems and missedItems, so removing one
     * object from each list keeps them in step; both lists are created in initAdapter and refilled
     * in place by loadItems.
     */
    private List<CallSortKey> allItems; // all=callhistory+pstnhistory
    private List<CallSortKey> missedItems; // missed items
    private UserSession account;
    private UserProfile settings;
    private TextView numberContentView;
    private View searchView;
    private View toCallView;
    private View editView;
    private View doneView;
    private View clearView;
    private CallsSwitchTopItemView topView;
    private LinearLayout emptyView;
    private TextView dotView;
    /**
     * Created when the field is initialized, before any view exists; MainHandler reaches the
     * fragment only through a soft reference and drops messages once the fragment is gone.
     */
    private Handler handler = new MainHandler(this);
    private LoadingDialog loadingDialog;
    /**
     * onPacketStarted reads this, so tapping a row while editing never places a call.
     */
    private int editMode = 0; // 0-view; 1-edit
    /**
     * performClearAction and refreshList both read this to choose which list to work on; setTab
     * maps every non-zero value to 1.
     */
    private int tab = 0; // 0-All; 1-Missed
    /**
     * Empty until initAdapter stores the current user id as text; every database call in this
     * fragment is keyed by it.
     */
    private String userId = "";
    /**
     * Count of the user's private numbers, refreshed at the end of each reloadData and passed to
     * CallSmsAccess.isServiceRestricted; onToCallClick takes the get-a-number path when it is
     * zero.
     */
    private int phoneCount = 0;
    private ChatNotifier contactImporter;
    private CallSwitchGuidePopup numberDialog;
    private TextView numberGetView;
    private View numberGetLayout;
    private TextView phoneFeedbackView;
    private TextView phoneRestoreView;
    /**
     * Declared final with a constant value so it can serve as a case label in onActivityResult.
     */
    private final int historyRequestCode = 202;


    private CallTipGuidePopup tipPopup;


    /**
     * The line the list is narrowed to; an empty value or the literal "All Phones" means no filter
     * and no badge.
     */
    private String selectedPhone = "";
    /**
     * Maps one of the user's own raw numbers to how many loaded entries on that line have a
     * non-zero callCount; null until the first rebuildPhoneCounts, and also handed to the number
     * popup.
     */
    private HashMap<String, Integer> phoneCounts;


    /**
     * Hides the edit button for an empty list, otherwise updates it by edit mode.
     */
    private void updateEmptyView(List<CallSortKey> items) {
        if (items.isEmpty()) {
            editView.setVisibility(View.GONE);
        } else {
            updateEditVisibility(items);
        }
    }

    /**
     * The edit button shows only in view mode and only when there is at least one item; while
     * editing it stays hidden because enterEditMode shows done and clear in its place.
     */
    private void updateEditVisibility(List<CallSortKey> items) {
        if (editMode == 0) {
            if (items == null || items.isEmpty()) {
                editView.setVisibility(View.GONE);
            } else {
                editView.setVisibility(View.VISIBLE);
            }
        } else {
            editView.setVisibility(View.GONE);
        }
    }

    /**
     * 执行清空，0-全部；1-MISS
     *
     * @param tab 0-全部；1-MISS
     */
    private void performClearAction(int tab) {
        // For tab 0 the user's whole history is deleted with one database call, and message 7 then
        // empties both lists and the adapter and reloads; a tab other than 0 or 1 does nothing.
        if (tab == 0) {
            PrivateHistoryTableOperation.deleteHistoryByUser(userId);
            handler.sendEmptyMessage(7);

        } else if (tab == 1) {
            // The Missed tab deletes entry by entry through deleteHistoryEntry, which also removes
            // each friend from friendList; message 8 then clears missedItems and reloadData
            // rebuilds both lists.
            for (CallSortKey next : missedItems) {
                deleteHistoryEntry(next, userId);
            }
            handler.sendEmptyMessage(8);

        }
    }

    /**
     * 检麦权限
     */

    private void callHistoryItem(final CallSortKey item) {
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        // When connectIfPermitted returns false this call ends here; the onAllowed callback runs
        // the method again with the same item once microphone access is allowed, and a denial
        // leaves it stopped.
        if (!connectIfPermitted("CallHistoryManagerCall",
                "microphone", true, permissions,
                new ResultCallback() {
                    @Override
                    public void onDenied(RequestResult result, boolean showTip) {
                    }

                    @Override
                    public void onAllowed(RequestResult result) {
                        callHistoryItem(item);
                    }
                })) {
            return;
        }

        // The null check comes after the permission gate, so a null item can still lead to the
        // permission request.
        if (item == null) {
            return;
        }

        // Without a verified number on the session no call is attempted and the network-error
        // dialog is shown instead.
        if (!account.hasVerifiedNumber) {// no net connection
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
            return;
        }

        // Sequence 1 entries carry a CallRecord; the friend is looked up by friendId among the
        // user's own friends, and nothing happens when there is no match. The billing helper's
        // sCall flag is set just before PhoneCallUtil takes over.
        if (item.sequence == 1) {// call history
            CallRecord record = (CallRecord) item.payload;
            long friendId = record.friendId;
            Friend friend = account.getOwnFriends().findFriendById(friendId);


            if (friend != null) {
                account.getBillingHelper().sCall = true;
                PhoneCallUtil.callFriend(getActivity(), friend, friend.getName());
            }
        } else if (item.sequence == 2) {// pstn history
            // Sequence 2 entries carry a Friend whose historyBean holds both sides of the call:
            // rawNumber is the user's own line and normalizedNumber is the other party.
            HistoryBean historyBean = ((Friend) item.payload).historyBean;
            // When hasAvailableTrial returns true for that line under "query_min", the call is
            // placed from this branch; otherwise the number check and dialHistoryBean take over.
            if (TelviVexTableOperation.hasAvailableTrial(userId, historyBean.rawNumber, "query_min")) {
                // The PhoneNumberUtils checks on the two stored code fields reject the
                // combinations they flag, and the method stops with an error toast before any
                // screen opens.
                if ((PhoneNumberUtils.isSpainOrUk(historyBean.areaCodeLength) && historyBean.areaCodeLength != historyBean.countryCodeLength)
                        || (PhoneNumberUtils.isUsCode(historyBean.areaCodeLength) && !PhoneNumberUtils.isNorthAmericaChinaMexico(historyBean.countryCodeLength))) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.contact_phone_number_error));
                    return;
                }

                String localPhoneNumber = historyBean.rawNumber;
                PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(userId, localPhoneNumber);

                // A restricted line opens the number picker with request code 201 and carries the
                // historyBean along, so onActivityResult can rebuild the call with the line the
                // user picks. An unrestricted line calls at once with the history line as the
                // caller.
                if (CallSmsAccess.isServiceRestricted(phoneCount, phoneBean, "use_to_call")) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", "query_min");

                    intent.putParcelableArrayListExtra("phone_list", TelviVexTableOperation.getPhoneBeansForUserFlagged(userId, "query_min", true));
                    intent.putExtra("historyBean", historyBean);
                    // extra_dest_type is 2 here with the other party's number; onToCallClick sends
                    // 1 with an empty destination.
                    intent.putExtra("extra_dest_type", 2);
                    intent.putExtra("extra_dest_phone_number", historyBean.normalizedNumber);

                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                    intent.putExtra("phoneNumber", historyBean.normalizedNumber);
                    // The country codes are sent as text built from the bean's countryCodeLength
                    // and areaCodeLength fields, the target first and the local line second.
                    intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCodeLength));

                    intent.putExtra("localNumber", historyBean.rawNumber);
                    intent.putExtra("localCountryCode", String.valueOf(historyBean.areaCodeLength));
                    startActivity(intent);
                }
            } else {
                // When checkNumberAndPrompt returns false the flow ends; otherwise dialHistoryBean
                // shows the dialogs built from the user's other lines, with callNow set to true.
                if (!TelviVexDialogs.checkNumberAndPrompt(getActivity())) {
                    return;
                }
                dialHistoryBean(historyBean, true);
            }
        }
    }

    /**
     * Runs numbered UI messages: 1 refreshes and hides the loading dialog, 2 only hides it, 3 and
     * 4 leave or enter edit mode, 5 and 6 show the All or Missed list, 7 and 8 finish a clear, and
     * 9 sends 5 or 6 again for the current tab.
     */
    private static class MainHandler extends Handler {

        /**
         * The soft reference lets the fragment be reclaimed while messages are still queued.
         */
        private SoftReference<CallMainFragment> activityRef;

        MainHandler(CallMainFragment activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CallMainFragment activity = activityRef.get();

            // Stops when the fragment is gone, is being removed or has no activity, because every
            // case touches its views or its activity.
            if (activity == null || activity.isRemoving() || activity.getActivity() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    String displayNumberTitle = (String) msg.obj;
                    activity.refreshList();
                    activity.dismissLoadingDialog();
                    break;
                case 2:
                    activity.dismissLoadingDialog();
                    break;
                case 3:
                    activity.exitEditMode();
                    break;
                case 4:
                    activity.enterEditMode();
                    break;
                case 5:// refresh items
                    // Unlike refreshList, cases 5 and 6 pass the list without the selected-line
                    // filter.
                    activity.adapter.setItems(activity.allItems, activity.editMode, activity.tab);
                    activity.updateEmptyView(activity.allItems);
                    break;
                case 6:// refresh items
                    activity.adapter.setItems(activity.missedItems, activity.editMode, activity.tab);
                    activity.updateEmptyView(activity.missedItems);
                    break;
                case 7: // delete all
                    // The lists are emptied before reloadData so the adapter shows no stale rows;
                    // leaveEditMode only posts message 3, so edit mode ends after this message has
                    // been handled.
                    activity.allItems.clear();
                    activity.missedItems.clear();
                    activity.adapter.clear();
                    // refresh
                    activity.leaveEditMode();
                    activity.reloadData();
                    activity.dismissLoadingDialog();
                    break;
                case 8: // delete missed items
                    // Only missedItems is emptied here; reloadData rebuilds allItems from the
                    // fresh session list.
                    activity.missedItems.clear();
                    // refresh
                    activity.adapter.clear();
                    activity.leaveEditMode();
                    activity.reloadData();
                    activity.dismissLoadingDialog();
                    break;
                case 9:// refresh current tab
                    if (activity.tab == 0) {
                        // Sending the message again, instead of running the case directly, puts
                        // the refresh behind the messages already queued.
                        sendEmptyMessage(5);
                    } else if (activity.tab == 1) {
                        sendEmptyMessage(6);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the fragment with no arguments; its state is built later in onActivityCreated and
     * onResume.
     */
    public static CallMainFragment newInstance() {
        Bundle args = new Bundle();
        return new CallMainFragment();
    }

    /**
     * Null items are ignored, and only sequence 2 entries change anything: the user's rows whose
     * callee is the entry's normalizedNumber are deleted, and the friend is removed from
     * friendList.
     */
    private void deleteHistoryEntry(CallSortKey item, String userId) {
        if (item != null) {
            if (item.sequence == 1) {
            } else if (item.sequence == 2) {
                Friend friend = (Friend) item.payload;
                PrivateHistoryTableOperation.deleteHistoryByCallee(userId, friend.historyBean.normalizedNumber);
                friendList.removeFriend(friend, getActivity());
            }
        }
    }


    private void dismissLoadingDialog() {
        // Dismisses the dialog only when it is showing and the activity is not finishing;
        // otherwise the call does nothing.
        if (null != loadingDialog && loadingDialog.isShowing() && !getActivity().isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * For a sequence 2 entry a hidden friend opens the private contact details and any other opens
     * the history detail for its historyBean; sequence 1 entries and null do nothing.
     */
    private void onItemInfoClick(CallSortKey item) {
        if (item == null) {
            return;
        }

        if (item.sequence == 1) {// call history
        } else if (item.sequence == 2) {// pstn history
            Friend friend = (Friend) item.payload;
            if (friend.isHidden) {// hidden friend
                openContactDetail(friend);
            } else {// pstn history
                openHistoryDetail(friend.historyBean);
            }
        }
    }

    //Filter by selected Phone Number
    private List<CallSortKey> filterByNumber(List<CallSortKey> sourceList) {
        List<CallSortKey> targetList = new ArrayList<>();
        // With no selection, or with "All Phones", the source list itself is returned rather than
        // a copy, so callers get allItems or missedItems directly.
        if (TextUtil.isEmpty(selectedPhone) || "All Phones".equals(selectedPhone)) {
            return sourceList;
        }
        CallSortKey itemKey;
        // Otherwise only sequence 2 entries whose own line (rawNumber) equals the selection are
        // kept, in their sorted order, and sequence 1 entries are left out. Example: entries on
        // lines A, B and A with A selected give a list of two.
        for (CallSortKey item : sourceList) {
            itemKey = item;
            if (itemKey.sequence == 1) {

            } else if (itemKey.sequence == 2) {

                Friend friend = (Friend) item.payload;
                if (friend != null) {
                    String currentPhoneNumber = friend.historyBean.rawNumber;
                    if (selectedPhone.equals(currentPhoneNumber)) {
                        targetList.add(item);
                    }
                }
            }

        }
        return targetList;
    }

    /**
     * The badge counts the entries that belong to lines other than the selected one. Example:
     * phoneCounts {A=3, B=2, C=1} with A selected shows 3; a total of 0, or no selection, hides
     * it.
     */
    private void updateDotCount() {
        //Dot View Count
        if (TextUtil.isEmpty(selectedPhone) || "All Phones".equals(selectedPhone)) {
            dotView.setVisibility(View.GONE);
        } else {
            Iterator<Map.Entry<String, Integer>> iter = phoneCounts.entrySet().iterator();
            String phoneNumber;
            int dotViewCount = 0;
            while (iter.hasNext()) {
                Map.Entry<String, Integer> entry = iter.next();
                phoneNumber = entry.getKey();
                if (!selectedPhone.equals(phoneNumber)) {
                    dotViewCount += entry.getValue();
                }
            }
            if (dotViewCount == 0) {
                dotView.setVisibility(View.GONE);
            } else {
                dotView.setVisibility(View.VISIBLE);
                dotView.setText(String.valueOf(dotViewCount));
            }
        }
    }

    /**
     * Reads the selection stored under "BL_selected_phone_in_call_view", the same key
     * saveSelectedPhone writes.
     */
    private void loadSelectedPhone() {
        selectedPhone = PhoneNumberSelector.resolvePhoneNumber("BL_selected_phone_in_call_view", getActivity(), false);
    }

    /**
     * The old friendList is emptied and the session caches cleared so that resetGroupList(false)
     * returns a fresh list. Sorting uses CallSortKey's natural order, and phoneCounts must be
     * rebuilt before refreshList because updateDotCount reads it. phoneCount is refreshed last;
     * refreshList does not use it, only the call flows do.
     */
    private void reloadData() {

        if (friendList != null && friendList.size() > 0) {
            friendList.clear();
        }


        // new query for waiting
        account.clearSessionCaches();

        friendList = account.resetGroupList(false);

        // Both record lists are passed as null, so after this call the lists hold only
        // friend-based sequence 2 entries.
        loadItems(friendList, null, null);
        Collections.sort(allItems);
        Collections.sort(missedItems);
        rebuildPhoneCounts();
        refreshList();

        phoneCount = TelviVexTableOperation
                .countPrivateNumbers(userId);
    }


    /**
     * Null friends are ignored; the contact detail screen is opened by the friend's contactsId.
     */
    private void openContactDetail(Friend friend) {
        if (friend == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
        intent.putExtra("from_friend_activity", false);
        intent.putExtra("contacts_id", friend.contactsId);
        intent.putExtra("contacts_from", true);
        startActivity(intent);
    }

    /**
     * Dial button flow: without a verified number the network-error dialog shows. With private
     * numbers TelviVexUtil picks a line, which either goes through the picker or opens the dialer
     * directly. With none, the number check must pass before the dialer opens with activityType
     * set to AddTelviVexGuideActivity.
     */
    private void onToCallClick() {
        if (account.hasVerifiedNumber) {
            TelviVexTableOperation.getAllPhoneBeansForUser(String.valueOf(UserSession.getInstance().getCurrentUserId()), "query_min");
            if (phoneCount > 0) {
                PhoneBean bean = TelviVexUtil.pickPhoneNumberByType(getActivity(), "query_min", 1, "", "CallMainFragment");
                // A null pick ends the flow without any message.
                if (bean == null) {
                    return;
                }

                if (CallSmsAccess.isServiceRestricted(phoneCount, bean, "use_to_call")) {
                    Intent intent = new Intent(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", "query_min");
                    intent.putExtra("extra_dest_type", 1);

                    // The picker gets a one-element list holding only the picked line, and it is
                    // started without a request code, so onActivityResult plays no part here.
                    ArrayList<PhoneBean> selectableList = new ArrayList<>();
                    selectableList.add(bean);
                    intent.putParcelableArrayListExtra("phone_list", selectableList);
                    intent.putExtra("extra_dest_phone_number", "");
                    intent.putExtra("from", "CallMainFragment");

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), PrivateDialActivity.class);
                    intent.putExtra("localPhoneNumber", bean.phoneNumber);
                    startActivity(intent);
                }


            } else {
                if (!TelviVexDialogs.checkNumberAndPrompt(getActivity())) {
                    return;
                }

                Intent intent = new Intent(getActivity(), PrivateDialActivity.class);
                intent.putExtra("activityType", "AddTelviVexGuideActivity");
                startActivity(intent);
            }
        } else {
            MessageDialog oBuilder = new MessageDialog(getActivity());
            oBuilder.setTitle(R.string.net_error_title);
            oBuilder.setMessage(R.string.net_error2);
            oBuilder.setPositiveButton(R.string.ok, null);
            oBuilder.show();
        }

    }

    /**
     * Started for a result with historyRequestCode, so a RESULT_OK from the detail screen reloads
     * the list in onActivityResult.
     */
    private void openHistoryDetail(HistoryBean historyBean) {
        if (historyBean == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), PrivateHistoryActivity.class);
        //if we use the implemented Parcelable,we can put Object to intent
        intent.putExtra("history", historyBean);
        startActivityForResult(intent, historyRequestCode);
    }


    /**
     * Reuses one map and clears it on each call. Each entry with a positive callCount adds 1 to
     * its line, whatever the size of the count. Example: three entries on line A with callCount 5,
     * 1 and 0 give A=2. Every payload is cast to Friend.
     */
    private void rebuildPhoneCounts() {
        if (phoneCounts == null) {
            phoneCounts = new HashMap<>();
        } else {
            phoneCounts.clear();
        }
        if (allItems == null || allItems.isEmpty()) {
            return;
        }
        CallSortKey temp;
        Friend friend;
        for (CallSortKey item : allItems) {
            temp = item;
            friend = (Friend) temp.payload;
            //PSTN History Call Count
            if (friend != null && friend.historyBean.callCount > 0) {
                if (phoneCounts.containsKey(friend.historyBean.rawNumber)) {
                    Integer count = phoneCounts.get(friend.historyBean.rawNumber);
                    phoneCounts.put(friend.historyBean.rawNumber, count + 1);
                } else {
                    phoneCounts.put(friend.historyBean.rawNumber, 1);
                }
            }
        }
    }

    /**
     * Adapter callback: a tap is ignored in edit mode and otherwise goes to callHistoryItem.
     */
    @Override
    public void onPacketStarted(int position, CallSortKey item) {
        if (editMode != 0) {
            return;
        }

        callHistoryItem(item);
    }


    // search
    private void openSearchPanel() {
        // While reading contacts is denied, read and write contact access is requested and the
        // method runs again on approval. After that a single ChatNotifier is kept in
        // contactImporter and its notifications are turned off for this activity.
        if (PermissionManager.isPermissionDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
            connectIfPermitted("PermissionContactInfoActivity", "contact", true, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new ResultCallback() {
                @Override
                public void onDenied(RequestResult result, boolean showTip) {
                }

                @Override
                public void onAllowed(RequestResult result) {
                    openSearchPanel();
                }
            });
            return;
        }

        if (contactImporter == null) {
            contactImporter = new ChatNotifier();
        }
        contactImporter.setNotifyEnabled(getActivity(), false);
    }


    /**
     * Removes the object from both lists whatever tab is shown, since the same instance can be in
     * each. The database rows go next; an empty allItems then triggers a full reload, and
     * otherwise refreshList redraws from the lists in memory.
     */
    private void removeItem(CallSortKey item) {
        if (tab == 0) {// 当前是ALL页面
            allItems.remove(item);
            missedItems.remove(item);
        } else if (tab == 1) {// 当前是MISS页面
            missedItems.remove(item);
            allItems.remove(item);
        }
        deleteHistoryEntry(item, userId);
        if (allItems.isEmpty()) {
            reloadData();// 删除最后一项，刷新Empty状态
        } else {
            refreshList();
        }
    }

    /**
     * Needs recyclerView from findViews. Creates the two lists that loadItems, removeItem and the
     * handler change in place, and stores the session, user id and settings store used by the rest
     * of the fragment.
     */
    private void initAdapter() {
        allItems = new ArrayList<>();
        missedItems = new ArrayList<>();
        account = UserSession.getInstance();
        userId = String.valueOf(account.getCurrentUserId());
        settings = account.getSettingsStore();
        adapter = new CallHistoryAdapter2(getActivity(), this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adapter callback that opens the entry's detail screen; unlike onPacketStarted it is not
     * blocked in edit mode.
     */
    @Override
    public void onPacketAcked(int position, CallSortKey item) {
        onItemInfoClick(item);
    }

    /**
     * Lists the user's lines flagged for "query_min" and drops the line this history entry used;
     * when that line is still active, only lines with its countryCode remain. With callNow true,
     * an empty result shows the renew dialog and a non-empty one shows the number-not-exist dialog
     * with those lines. Example: lines A and B share a country and C does not, the history is on
     * A, and [B] remains.
     */
    private void dialHistoryBean(final HistoryBean bean, final boolean callNow) {
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        // Same permission gate as callHistoryItem: on approval the method runs again with the same
        // arguments.
        if (!connectIfPermitted("CallHistoryManagerUnusableDlg",
                "microphone", true, permissions,
                new ResultCallback() {
                    @Override
                    public void onDenied(RequestResult result, boolean showTip) {
                    }

                    @Override
                    public void onAllowed(RequestResult result) {
                        dialHistoryBean(bean, callNow);
                    }
                })) {
            return;
        }
        String localPhoneNumber = bean.rawNumber;// 拨打时用用户自己的电话作为主叫
        PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(userId, localPhoneNumber);
        getString(R.string.key_bl_number_no_exist);
        ArrayList<PhoneBean> phoneBeans = TelviVexTableOperation.getPhoneBeansForUserFlagged(userId, "query_min", true);
        phoneBeans.remove(phoneBean);
        if (phoneBean != null) {
            phoneBeans = PhoneNumberUtils.filterByCountryCode(phoneBean.countryCode, phoneBeans);
        }
        // When callNow is false the expression is 0, so the renew dialog is shown whatever the
        // list holds.
        if ((callNow ? phoneBeans.size() : 0) == 0) {
            TelviVexDialogs.showRenewDialog(getActivity());
        } else {
            TelviVexDialogs.showNumberNotExistDialog(phoneBeans, bean, getActivity());
        }

    }

    // tabs

    public void setTab(int tab) {
        if (tab == 0) {
            selectAllTab();
        } else {
            selectMissedTab();
        }
    }

    private void selectAllTab() {
        if (tab == 0) {// 界面无需刷新
            return;
        }
        tab = 0;
        refreshList();
    }

    /**
     * Needs findViews to have run first; the feedback and restore labels get their listener inside
     * findViews instead.
     */
    private void bindClickListeners() {

        toCallView.setOnClickListener(this);
        numberContentView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        editView.setOnClickListener(this);
        doneView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        getView().findViewById(R.id.ll_swtich_view).setOnClickListener(this);
        numberGetView.setOnClickListener(this);
    }

    /**
     * Registers the receiver on the host activity for the four actions that receiver handles;
     * onDestroy unregisters it from the same activity.
     */
    private void registerReceiver2() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO);
        filter.addAction("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Looks up views through getView(), so it can run only after onCreateView has returned a view.
     * It also creates the loading dialog, links topView back to this fragment and gives the list a
     * vertical layout manager.
     */
    private void findViews() {
        loadingDialog = new LoadingDialog(getActivity());

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyc_view);
        toCallView = getView().findViewById(R.id.to_call_view);
        numberContentView = (TextView) getView().findViewById(R.id.number_content_view);
        searchView = getView().findViewById(R.id.search_view);
        clearView = getView().findViewById(R.id.clear_view);
        topView = (CallsSwitchTopItemView) getView().findViewById(R.id.top_view);
        topView.setCallMainFragment(this);
        dotView = (TextView) getView().findViewById(R.id.dot_view);
        doneView = getView().findViewById(R.id.done_view);
        editView = getView().findViewById(R.id.edit_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));
        emptyView = (LinearLayout) getView().findViewById(R.id.empty_view);
        numberGetView = (TextView) getView().findViewById(R.id.number_get_view);
        numberGetLayout = getView().findViewById(R.id.ll_number_get_view);
        phoneFeedbackView = (TextView) getView().findViewById(R.id.phone_feedback_tv);
        phoneFeedbackView.setOnClickListener(this);
        phoneRestoreView = (TextView) getView().findViewById(R.id.phone_restore_tv);
        phoneRestoreView.setOnClickListener(this);

    }

    /**
     * Receives a PhoneBean when a line is picked: the popup collapses, the choice is stored and
     * becomes selectedPhone, the header label updates, and reloadData filters by the new line.
     */
    @Override
    public void onItemSelect(int position, Object data) {
        if (numberDialog != null) {
            numberDialog.collapse();
        }
        String earlyselectedPhone = ((PhoneBean) data).phoneNumber;
        saveSelectedPhone(earlyselectedPhone);
        String displayPhoneNumber = PhoneNumberSelector.displayPhoneName(earlyselectedPhone, getActivity());
        numberContentView.setText(displayPhoneNumber);
        reloadData();
    }


    /**
     * Adapter callback that deletes the entry from the lists and the database through removeItem.
     */
    @Override
    public void onPacketLost(int position, CallSortKey item) {
        removeItem(item);
    }

    /**
     * Receiver for receiving broadcast
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY")) {// 更新PSTN历史
                reloadData();
            } else if (action.equals(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO)) { // refresh view
                reloadData();
            } else if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) { // get number details
                reloadData();
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT")) {
                long cookie = intent.getLongExtra("extra_cookie", 0);
                if (2L == cookie) {
                    dismissDialog();
                    boolean result = intent.getBooleanExtra("result", false);
                    if (result) {
                        PremiumDialogs.showRestoreSuccessDialog(context);
                    } else {
                        PremiumDialogs.showRestoreFailDialog(context);
                    }
                }
            }
        }

    };


    /**
     * Order matters: views must exist before listeners are bound and before initAdapter attaches
     * the adapter, and the receiver is registered last, once the session and the lists it reloads
     * exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        bindClickListeners();
        initAdapter();
        registerReceiver2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 202 reloads after a successful history detail. Request 11 ends the restore flow:
        // a successful result with data shows success or failure from its success extra, and a
        // missing result hides the progress dialog. Request 201 ends the picker flow started in
        // callHistoryItem.
        switch (requestCode) {
            case historyRequestCode:// from activity detail of pstn history
                if (Activity.RESULT_OK == resultCode) {
                    reloadData();
                }
                break;
            case 11:// Restore Payment Back
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean result = data.getBooleanExtra("success", false);
                    dismissDialog();
                    if (result) {
                        PremiumDialogs.showRestoreSuccessDialog(getActivity());
                    } else {
                        PremiumDialogs.showRestoreFailDialog(getActivity());
                    }
                } else if (data == null) {
                    dismissDialog();
                }
                break;
            case 201:
                // The picker must return both the chosen line and the historyBean passed into it,
                // or nothing happens; the call then uses the chosen line's number and countryCode
                // as the caller instead of the history entry's line.
                if (Activity.RESULT_OK == resultCode && data != null) {
                    PhoneBean phoneBean = data.getParcelableExtra("phone_item");
                    HistoryBean historyBean = data.getParcelableExtra("historyBean");
                    if (phoneBean == null || historyBean == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                    intent.putExtra("phoneNumber", historyBean.normalizedNumber);
                    intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCodeLength));
                    intent.putExtra("localNumber", phoneBean.phoneNumber);
                    intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
                    startActivity(intent);
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; the dial and get-number buttons ignore fast double taps through
        // ClickDebounce.
        switch (v.getId()) {
            case R.id.to_call_view:
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                onToCallClick();
                DtAnalytics.trackEventNoLabel("category_tel", "call_pstn_tel_main_events");
                break;
            case R.id.edit_view:
                enterEditMode();
                break;
            case R.id.done_view:
                exitEditMode();
                break;
            case R.id.clear_view:
                // The clear runs only after the user confirms, and it reads tab at that moment, so
                // it clears whichever tab is current by then.
                PremiumDialogs.showClearCallsDialog(getActivity(), new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        performClearAction(tab);
                    }
                });
                break;
            case R.id.number_content_view:

                // A new popup is built on each tap with this fragment as the selection source, the
                // current line and phoneCounts; its header layout depends on whether the hosting
                // MainActivity reports its top view as visible.
                numberDialog = new CallSwitchGuidePopup(getActivity());
                numberDialog.setSwitchSource(this, selectedPhone, phoneCounts);
                boolean isNewsTabHost = false;
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    isNewsTabHost = ((MainActivity) getActivity()).isTopViewVisible();
                }
                numberDialog.showWithHeader(isNewsTabHost);
                break;

            case R.id.search_view:
                openSearchPanel();
                break;

            case R.id.number_get_view:
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                startActivity(new Intent(getActivity(), PrivateSelectRegionActivity.class));
                break;
            case R.id.phone_feedback_tv:
                openFeedback();
                break;
            case R.id.phone_restore_tv:
                onRestoreClick();
                break;
        }
    }

    /**
     * The progress dialog is shown first; request 11 in onActivityResult or a restore broadcast
     * with extra_cookie 2 hides it again.
     */
    private void onRestoreClick() {
        showProgressDialog();
        Intent intentRestoreSub = new Intent(getActivity(), AndroidPayMainActivity.class);
        intentRestoreSub.putExtra("tag", 25);
        intentRestoreSub.putExtra("extra_cookie", 2);
        startActivityForResult(intentRestoreSub, 11);
    }

    private void openFeedback() {
        Intent feedback = new Intent();
        feedback.setClass(getActivity(), IssueTypeActivity.class);
        feedback.putExtra("issue_only_get_issueId", false);
        startActivity(feedback);
    }

    /**
     * Stores the line under the key loadSelectedPhone reads, and keeps the returned value as the
     * new selectedPhone.
     */
    private void saveSelectedPhone(String phoneNumber) {
        selectedPhone = PhoneNumberSelector.saveSelectedPhone("BL_selected_phone_in_call_view", phoneNumber, getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_main_view, container, false);
    }

    /**
     * Unregisters from getActivity(), the same activity registerReceiver2 used.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * One-time tip: the flag is saved before the popup appears, so later resumes return early.
     */
    private void showGuideTip() {
        boolean status = SettingTable.getBooleanSetting("BL_show_call_guide_tip_view", getActivity());
        if (status) {
            return;
        }
        SettingTable.saveBooleanSetting("BL_show_call_guide_tip_view", true, getActivity());
        // Posting to toCallView delays the popup until the anchor view has been laid out, because
        // showAsDropDown places the popup relative to it.
        toCallView.post(new Runnable() {

            @Override
            public void run() {
                tipPopup = new CallTipGuidePopup(getActivity());
                tipPopup.showAsDropDown(toCallView);
            }
        });

    }

    /**
     * updateHeaderView runs before reloadData because it reloads selectedPhone, which refreshList
     * then filters by.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateHeaderView();
        showGuideTip();
        reloadData();
    }


    /**
     * A null or empty list swaps the list for the empty view and leaves edit mode, since there is
     * nothing left to edit.
     */
    private void updateEmptyState(List<CallSortKey> items) {
        if (items == null || items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (editMode != 0) {
                leaveEditMode();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Redraws the current tab from memory: the list is narrowed by filterByNumber and sent to the
     * adapter with editMode and tab. The edit button and empty view follow the narrowed list and
     * the badge follows phoneCounts. Example: on the All tab with line B selected and no entries
     * on B, the empty view shows even though allItems is not empty.
     */
    private void refreshList() {
        List<CallSortKey> visibleItems;
        if (tab == 0) {
            visibleItems = filterByNumber(allItems);
            adapter.setItems(visibleItems, editMode, tab);
            updateEmptyView(visibleItems);
        } else {
            visibleItems = filterByNumber(missedItems);
            adapter.setItems(visibleItems, editMode, tab);
            updateEmptyView(visibleItems);
        }
        updateEmptyState(visibleItems);
        updateDotCount();
    }

    private void selectMissedTab() {
        if (tab == 1) {
            return;
        }
        tab = 1;
        refreshList();
    }

    /**
     * Restores view-mode layout: the top switch moves back to the left, clear and done are hidden,
     * and the edit button stays visible only while the adapter has items.
     */
    private void exitEditMode() {
        editMode = 0;
        // align the top switch view to the left
        FrameLayout.LayoutParams pm = (FrameLayout.LayoutParams) topView.getLayoutParams();
        pm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        topView.setLayoutParams(pm);

        clearView.setVisibility(View.INVISIBLE);
        doneView.setVisibility(View.INVISIBLE);
        editView.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.setEditable(false);
        }
        if (adapter != null && adapter.getItems() != null && adapter.getItems().size() > 0) {
            editView.setVisibility(View.VISIBLE);
        } else {
            editView.setVisibility(View.GONE);
        }
    }

    /**
     * Centers the top switch, shows clear and done in place of edit, and makes the rows editable;
     * adapter is used without a null check, so initAdapter must have run.
     */
    private void enterEditMode() {
        editMode = 1;
        // center the top switch view

        FrameLayout.LayoutParams pm = (FrameLayout.LayoutParams) topView.getLayoutParams();
        pm.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        topView.setLayoutParams(pm);

        clearView.setVisibility(View.VISIBLE);
        doneView.setVisibility(View.VISIBLE);
        editView.setVisibility(View.INVISIBLE);
        adapter.setEditable(true);
    }

    /**
     * Refills both lists in place. Each friend becomes a sequence 2 entry keyed by its
     * lastSeenTime as text, and it also goes into missedItems when its subType is -1, 0, 4 or -2.
     */
    private void loadItems(FriendList friendList, CallRecordList callRecordList, LinkedList<CallRecord> callRecordListOfWhatsApp) {
        CallSortKey item;
        if (allItems != null && allItems.size() > 0) {
            allItems.clear();
        }
        if (missedItems != null && missedItems.size() > 0) {
            missedItems.clear();
        }

        if (friendList != null) {
            long time;
            for (Friend friend : friendList) {
                item = new CallSortKey();
                item.sequence = 2;
                item.payload = friend;
                time = friend.historyBean.lastSeenTime;
                item.sortKey = String.valueOf(time);
                allItems.add(item);
                // miss
                if (friend.historyBean.subType == -1
                        || friend.historyBean.subType == 0
                        || friend.historyBean.subType == 4
                        || friend.historyBean.subType == -2) {
                    missedItems.add(item);
                }

            }
        }
        if (callRecordList != null) {
            long time;
            // Call records become sequence 1 entries whose sortKey is the parsed time in
            // milliseconds as text; the pattern is read in the device's default time zone, and
            // records that do not match it are logged and skipped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (CallRecord record : callRecordList) {
                try {
                    Date date = sdf.parse(record.sortKey);
                    time = date.getTime();
                    item = new CallSortKey();
                    item.sequence = 1;
                    item.payload = record;
                    item.sortKey = "" + time;
                    allItems.add(item);
                    TextUtil.isEmpty(record.status);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Records in this third list are only tested for missedItems: direction 1 or 4 with
            // status "Declined" or "missed", where a null status counts as empty. This list is
            // read only when callRecordList is non-null.
            if (callRecordListOfWhatsApp != null && !callRecordListOfWhatsApp.isEmpty()) {
                SimpleDateFormat sdfWhatsApp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (CallRecord record : callRecordListOfWhatsApp) {
                    try {
                        Date date = sdfWhatsApp.parse(record.sortKey);
                        time = date.getTime();
                        item = new CallSortKey();
                        item.sequence = 1;
                        item.payload = record;
                        item.sortKey = "" + time;
                        String status = record.status;
                        if (TextUtil.isEmpty(status)) {
                            status = "";
                        }
                        if ((((record.direction == 1) || (record.direction == 4)) && ((status.equals("Declined")) || (status
                                .equals("missed"))))) {
                            missedItems.add(item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * editMode changes at once, so repeated calls post message 3 only once; the view changes
     * follow when the handler runs exitEditMode.
     */
    private void leaveEditMode() {
        if (editMode == 1) {
            editMode = 0;
            handler.sendEmptyMessage(3);
        }
    }


    /**
     * Reloads the stored line, then, if findViews has run and searchView is set, shows either the
     * get-a-number controls or the current line's name. The name appears only for a default user
     * with at least one phone, and the search view is hidden in every case.
     */
    private void updateHeaderView() {

        //Load Selected Phone
        loadSelectedPhone();
        if (searchView != null) {


            if (UserSession.getInstance().isDefaultUser()) {
                if (UserSession.getInstance().countPhones() == 0) {
                    numberGetView.setVisibility(View.VISIBLE);
                    numberGetLayout.setVisibility(View.VISIBLE);
                    numberContentView.setVisibility(View.GONE);
                } else {
                    numberGetView.setVisibility(View.GONE);
                    numberGetLayout.setVisibility(View.GONE);
                    numberContentView.setVisibility(View.VISIBLE);

                    //Resolve Current Phone Display
                    String displayPhoneNumber = PhoneNumberSelector.displayPhoneName(selectedPhone, getActivity());
                    numberContentView.setText(displayPhoneNumber);
                }
            } else {
                numberGetView.setVisibility(View.VISIBLE);
                numberGetLayout.setVisibility(View.VISIBLE);
                numberContentView.setVisibility(View.GONE);
            }
            searchView.setVisibility(View.GONE);
        }
    }


}
