/*
 * Shows the user's call history as one list with an All tab and a Missed tab, and offers
 * swipe-to-delete, an edit mode for clearing records, and a dial pad button. Friend call records
 * and private-number history entries are each wrapped in a CallSortKey: sequence 1 for call
 * records and sequence 2 for private-number friends. reloadData rebuilds and sorts both lists,
 * then posts MSG_UPDATE_LIST, and the handler then chooses between the list and the empty guide
 * view on the main thread. The shared fields editState and tabMode are read by the handler, the
 * adapter calls and the click paths. onCreate binds views, builds state and registers listeners,
 * onResume starts a background reload, and onPause and onDestroy undo the registrations.
 */
package ws.cysano.im.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.analytics.EventPath;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.callhistory.CallRecordList;
import app.callhistory.CallSortKey;
import app.friends.FriendList;
import app.friends.MessageRecord;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import user.profile.UserProfile;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.calls.ui.CallHistoryAdapter;
import app.ui.dialog.MessageDialog;
import j.a.a.k.friendrequest.FriendRequestAdapter;
import app.briveto.codec.PhoneNumberUtils;
import app.util.state.SizeHolder;
import app.util.CallSmsAccess;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.FriendVoipLogActivity;
import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivateDialActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivateHistoryActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

/**
 * Listens to its own header buttons, list rows, swipe menu and scroll events, and routes all of
 * them into the shared record lists and the handler.
 */
public class CallHistoryManagerActivity extends BaseActivity implements View.OnClickListener,
        SwipeMenuListView.OnMenuItemClickListener, SwipeMenuListView.OnSwipeListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Swipe-capable list holding the history rows; its footer is added and removed by
     * onScrollStateChanged.
     */
    public SwipeMenuListView listView;
    /**
     * Adapter created in initViews with itemClickListener; every data change reaches it through
     * setData, setDisplayMode or clearRecords.
     */
    public CallHistoryAdapter adapter;
    /**
     * Private-number history friends, replaced on each reloadData by account.resetGroupList(true)
     * and read by populateRecords.
     */
    public FriendList friendList;
    /**
     * Call record store; reloadData clears it and refills it through loadRecords, and clearHistory
     * and callRecord delete from it.
     */
    public CallRecordList callManager;
    /**
     * All-tab rows, rebuilt and sorted by reloadData; initViews must create this list before any
     * reload, because populateRecords adds to it without a null check.
     */
    public List<CallSortKey> records;
    /**
     * Missed-tab rows, built as separate CallSortKey objects from records; a swipe delete removes
     * the tapped entry from both lists.
     */
    public List<CallSortKey> missedRecords;

    public int editState = 0; // 0 - normal mode, 1 - edit mode
    public int tabMode = 0; // 0 - All Tab, 1 - Missed Tab
    /**
     * String form of the current user id, set in initViews and used as the key for every
     * private-number table query.
     */
    public String userId = "";
    public String defaultText = "";
    /**
     * When true, the dial pad opens the VoIP friend chooser instead of dialTelviVex;
     * showListAfterDial resets it to false.
     */
    public boolean useVoipDial = false;

    public UserSession account;
    public MessageDialog disconnectedDialog;
    public TextView chooseFriendTitle;
    public StretchListView friendListView;
    public RelativeLayout noCallFriendLayout;
    public RelativeLayout guidePage3Layout;
    public RelativeLayout guidePageFriendLayout;
    public UserProfile myUserInfo;
    public RelativeLayout noPhoneCountryLayout;
    /**
     * Loading dialog shared by showLoadingDialog2 and dismissLoadingDialog2; both check for null,
     * so calls made before bindViews do nothing.
     */
    public LoadingDialog loadingDialog4;
    public RelativeLayout callHistoryLayout;
    public RelativeLayout topLeftLayout;
    public RelativeLayout topRightLayout;
    public TextView rightText;
    public TextView dialPadText;
    public RelativeLayout dialPadLayout;
    public TextView dialPadIcon;
    public LinearLayout allMissBar;
    public ListView friendRequestListView;
    public Button allButton;
    public Button missedButton;
    public View friendFooterView;
    public TextView meIdText;
    /**
     * Wraps the inflated footer so the same container can be detached and re-attached by
     * onScrollStateChanged.
     */
    public LinearLayout footerLayout = null;
    /**
     * Tracks whether footerLayout is attached, so the footer is never added twice.
     */
    public boolean footerAdded = false;

    // For listening the connection state
    public Jucore jucore;
    /**
     * Client instance, callback and connection banner views; the callback posts into the handler
     * while it is registered between onResume and onPause.
     */
    public IClientInstance clientInstance;
    public MyClientInstCallback clientCallback;
    public RelativeLayout connectingLayout;
    public TextView connectingTitle;
    public ProgressBar connectingBar;
    /**
     * Private-number count from the last MSG_UPDATE_LIST; it stays 0 until the first reload
     * reaches the handler.
     */
    public int telviVexCount = 0;

    /**
     * Message codes handled by handler; enterEditMode, exitEditMode and the tab methods change
     * state first and then post these codes.
     */
    public final int MSG_UPDATE_LIST = 1;
    public final int MSG_HIDE_PROGRESS = 2;
    public final int MSG_EXIT_EDIT = 3;
    public final int MSG_ENTER_EDIT = 4;
    public final int MSG_SHOW_ALL = 5;
    public final int MSG_SHOW_MISSED = 6;
    public final int MSG_CLEAR_ALL = 7;
    public final int MSG_CLEAR_MISSED = 8;
    public final int MSG_SWIPE_DELETED = 9;
    public final int MSG_RESERVED = 10;
    /**
     * Posted with a 5 second delay from onResume to re-read the connection state.
     */
    public final int MSG_REFRESH_DELAYED = 0x21212124;

    /**
     * Request codes checked in onActivityResult; REQUEST_HISTORY and REQUEST_ADD_FRIEND reload on
     * RESULT_OK, and REQUEST_SELECT_NUMBER places a call.
     */
    public final int REQUEST_SELECT_NUMBER = 201;
    public final int REQUEST_HISTORY = 202;
    public final int REQUEST_CHOOSE_FRIEND = 203;
    public final int REQUEST_ADD_FRIEND = 204;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * activity, which is the main thread. Messages posted from refreshInBackground's worker thread
     * therefore update views on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case only touches views and adapter data; the record lists it reads were
            // already prepared by reloadData or by the click paths.
            switch (msg.what) {
                // Filled by reloadData: arg1 is the private number count, arg2 is the friend
                // count, obj is the domain name. The count is kept in telviVexCount, which
                // dialTelviVex and onCallClick read later.
                case MSG_UPDATE_LIST: {
                    telviVexCount = msg.arg1;
                    int friendNum = msg.arg2;
                    String domainName = (String) msg.obj;
                    boolean isShowGuideThreeView = SettingTable.getBooleanSetting(GuideKeys.callThreeViewGuideOnce,
                            CallHistoryManagerActivity.this);

                    // These two empty-view conditions are the same as in checkTelviVex;
                    // change both together. The first covers users outside the private number
                    // region, the second covers users inside it who are not private number users.
                    if (!isShowGuideThreeView && !GuideManager.isTelviVexRegion(CallHistoryManagerActivity.this)
                            && !GuideManager.hasPrivateNumbers()
                            && !GuideManager.isAddFriendGuideDone()
                            && !GuideManager.isHaveCallGuideShown()
                            && !hasRecords()) {
                        showEmptyView();
                    } else if (!isShowGuideThreeView && GuideManager.isTelviVexRegion(CallHistoryManagerActivity.this)
                            && !GuideManager.isTelviVexUser()
                            && !GuideManager.isHaveCallGuideShown()
                            && !hasRecords()) {
                        showEmptyView();
                    } else if (telviVexCount > 0 && friendNum <= 0) {
                        // Reached only when neither empty-view condition holds. With private
                        // numbers and no friends the plain list is shown; for example, count 2 and
                        // friendNum 0 lands here.
                        showListForMode();
                    } else if (telviVexCount <= 0 && friendNum > 0) {
                        // Friends but no private numbers, e.g. count 0 and friendNum 3: the list
                        // is shown and the dial pad is reset to the keypad label and icon. When
                        // both counts are positive or both are zero, the final branch shows the
                        // plain list.
                        showListAfterDial(telviVexCount, friendNum, domainName, editState, tabMode);
                    } else {
                        showListForMode();
                    }
                    // Dismisses the loading dialog on every branch, so the dialog shown before a
                    // reload always closes once the result arrives.
                    dismissLoadingDialog2();
                }
                    break;
                case MSG_HIDE_PROGRESS:
                    dismissLoadingDialog2();
                    break;
                // exitEditMode already set editState to 0 before posting, so the adapter receives
                // the new mode here.
                case MSG_EXIT_EDIT:
                    topLeftLayout.setVisibility(View.GONE);
                    rightText.setText(R.string.edit);
                    adapter.setDisplayMode(editState);
                    break;
                case MSG_ENTER_EDIT:
                    // enterEditMode already set editState to 1; the left clear button becomes
                    // visible and the right label changes to done.
                    topLeftLayout.setVisibility(View.VISIBLE);
                    rightText.setText(R.string.done);
                    adapter.setDisplayMode(editState);
                    break;
                case MSG_SHOW_ALL:
                    // updateEmptyState hides the edit button and leaves edit mode when the tab has
                    // no rows.
                    adapter.setData(records, editState, tabMode);
                    updateEmptyState(records);
                    break;
                case MSG_SHOW_MISSED:
                    adapter.setData(missedRecords, editState, tabMode);
                    updateEmptyState(missedRecords);
                    break;
                case MSG_CLEAR_ALL: {
                    // clearHistory has already deleted the stored data; the in-memory lists and
                    // adapter are emptied first, so nothing stale shows until reloadData reposts
                    // MSG_UPDATE_LIST. Here reloadData runs on the main thread.
                    records.clear();
                    missedRecords.clear();
                    adapter.clearRecords();
                    exitEditMode();
                    sendUpdateBroadcast();
                    reloadData();
                    dismissLoadingDialog2();
                    break;
                }
                case MSG_CLEAR_MISSED:
                    // Only the Missed list is emptied by hand; the All list is rebuilt from
                    // storage by reloadData.
                    missedRecords.clear();
                    adapter.clearRecords();
                    exitEditMode();
                    sendUpdateBroadcast();
                    reloadData();
                    dismissLoadingDialog2();
                    break;
                case MSG_SWIPE_DELETED:
                    // The lists were already shortened by onMenuItemClick; reposting the show
                    // message for the current tab gives the adapter the shortened list.
                    if (tabMode == 0) {
                        handler.sendEmptyMessage(MSG_SHOW_ALL);
                    } else if (tabMode == 1) {
                        handler.sendEmptyMessage(MSG_SHOW_MISSED);
                    }
                    break;
                case 100000:
                case MSG_REFRESH_DELAYED:
                    // Both this code and the delayed refresh posted by onResume re-read the
                    // connection state and update the banner.
                    applyConnectionState(getConnectionState());
                    break;
            }
        }
    };

    /**
     * The selected tab gets its "_on" drawable and blue text and the other tab gets white text;
     * any mode other than 0 or 1 changes nothing.
     */
    public final void setTabState(int mode) {
        int blueColor = getResources().getColor(R.color.title_blue);
        int whiteColor = getResources().getColor(R.color.text_white);
        if (mode == 0) {
            allButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
            allButton.setTextColor(blueColor);
            missedButton.setBackgroundResource(R.drawable.friend_top_tab2);
            missedButton.setTextColor(whiteColor);
        } else if (mode == 1) {
            allButton.setBackgroundResource(R.drawable.friend_top_tab1);
            allButton.setTextColor(whiteColor);
            missedButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
            missedButton.setTextColor(blueColor);
        }
    }

    /**
     * An empty list hides the edit/done button and leaves edit mode, so edit mode cannot stay on
     * with no button to end it.
     */
    public final void updateEmptyState(List<CallSortKey> list) {
        if (list.isEmpty()) {
            topRightLayout.setVisibility(View.GONE);
            exitEditMode();
        } else {
            topRightLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread from the confirm dialog. Mode 0 deletes the user's private history
     * and all call records, then posts MSG_CLEAR_ALL. Mode 1 deletes each missed entry's stored
     * data through callRecord, then posts MSG_CLEAR_MISSED. Any other mode deletes nothing and
     * posts nothing.
     */
    public final void clearHistory(int mode) {
        if (mode == 0) {
            // clear all records including private number
            PrivateHistoryTableOperation.deleteHistoryByUser(userId);
            callManager.clearAllRecords(this);
            handler.sendEmptyMessage(MSG_CLEAR_ALL);
        } else if (mode == 1) {
            // clear missed records
            for (CallSortKey record : missedRecords) {
                // Each deletion follows callRecord's rules, so for a call record it can remove
                // every record for that friend or for that group and number.
                callRecord(record, userId);
            }
            handler.sendEmptyMessage(MSG_CLEAR_MISSED);
        }
    }

    /**
     * mode is captured for the Yes handler, which shows the loading dialog and then clears; No
     * only closes the dialog.
     */
    public final void showClearDialog(final int mode) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessageText(getString(R.string.Key_6012_clear_records));
        dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("CallHistoryManagerActivity", " clear history : mode = " + mode);
                showLoadingDialog2();
                clearHistory(mode);
            }
        });

        dialog.setNegativeButton(R.string.no, null);
        dialog.show();
    }

    public final void onCallClick(final View callView) {

        // When permissions are missing this returns at once, and onAllowed re-enters with the same
        // view, so the call resumes after the grant; a denial does nothing.
        if (!checkAndRequestPermissions("CallHistoryManagerActivityClickCall",
                "microphone",
                true,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new ResultCallback() {
                    @Override
                    public void onAllowed(RequestResult result) {
                        onCallClick(callView);
                    }

                    @Override
                    public void onDenied(RequestResult aResult, boolean aDoNotRemind) {
                    }
                })) {
            return;
        }

        // The call icon's tag must be the row's CallSortKey; a view without a tag is ignored.
        final CallSortKey record = (CallSortKey) callView.getTag();
        if (null == record) {
            return;
        }

        // Calling needs a verified number. dialTelviVex and updateReceiver show the same
        // dialog.
        if (!account.hasVerifiedNumber) {
            // Shows the same error dialog used by dialTelviVex and updateReceiver.
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setSingleButton(R.string.ok, null);
            messageDialog.show();
            return;
        }

        // sequence 1: call record, 2: private number history
        if (record.sequence == 1) {
            // The friend is looked up in the account's own friend list by id, and sCall is set on
            // the billing helper before dialing.
            long id = ((CallRecord) record.payload).friendId;
            Friend f = account.getOwnFriends().findFriendById(id);
            account.getBillingHelper().sCall = true;
            PhoneCallUtil.callFriend(this, f, f.getName());
        } else if (record.sequence == 2) {
            // private number
            Friend friend = (Friend) record.payload;
            // The record's payload is a Friend, and its historyBean carries the numbers used for
            // the call.
            HistoryBean bean = friend.historyBean;
            // A number with no trial left for "query_min" goes to showTelviVexDialog, which
            // offers another number or a purchase.
            if (TelviVexTableOperation
                    .hasAvailableTrial(userId, bean.rawNumber, "query_min")) {

                // When isSpainOrUk is true for the area code length and the two length fields
                // differ, a toast is shown and no call starts.
                if (PhoneNumberUtils.isSpainOrUk(bean.areaCodeLength)
                        && bean.areaCodeLength != bean.countryCodeLength) {
                    String data = getResources().getString(R.string.contact_phone_number_error);
                    ToastUtils.showToast(CallHistoryManagerActivity.this, data);
                    return;
                }

                final String phoneNumber = bean.rawNumber;
                // The user's active number matching the history's raw number; isServiceRestricted
                // weighs it against telviVexCount.
                PhoneBean activePhone = TelviVexTableOperation.queryActivePhoneBean(
                        userId, phoneNumber);
                if (CallSmsAccess.isServiceRestricted(telviVexCount, activePhone,
                        "use_to_call")) {
                    // Restricted: the picker lists the user's numbers flagged for "query_min",
                    // with dest type 2 and the history bean. Because it is started for a result,
                    // onActivityResult can place the call with the number the user picked.
                    Intent intent = new Intent();
                    intent.setClass(CallHistoryManagerActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", "query_min");
                    ArrayList<PhoneBean> p = TelviVexTableOperation
                            .getPhoneBeansForUserFlagged(userId, "query_min", true);
                    intent.putParcelableArrayListExtra("phone_list", p);
                    intent.putExtra("historyBean", bean);
                    intent.putExtra("extra_dest_type", 2);
                    intent.putExtra("extra_dest_phone_number", bean.normalizedNumber);
                    startActivityForResult(intent, REQUEST_SELECT_NUMBER);
                } else {
                    // Unrestricted: the call starts directly, and both country code extras are
                    // passed as strings of the bean's length fields.
                    Intent intent = new Intent(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                    intent.putExtra("phoneNumber", bean.normalizedNumber);
                    intent.putExtra("targetCountryCode", String.valueOf(bean.countryCodeLength));
                    intent.putExtra("localNumber", bean.rawNumber);
                    intent.putExtra("localCountryCode", String.valueOf(bean.areaCodeLength));
                    startActivity(intent);
                }
            } else {
                // canDial is true, so the dialog may offer the user's other numbers.
                showTelviVexDialog(bean, true);
            }
        }
    }

    /**
     * Deletes the stored data behind one row and leaves the in-memory lists to the caller. For
     * sequence 1, state 1 removes by friend id, state 0 removes by group and phone number, and
     * other states delete nothing. For sequence 2, every private history row for the callee is
     * deleted and the friend is removed from friendList. A null record does nothing.
     */
    public final void callRecord(CallSortKey record, String userId) {
        if (null == record) {
            return;
        }

        if (record.sequence == 1) {
            CallRecord rec = (CallRecord) record.payload;
            if (1 == rec.state) {
                callManager.removeByFriend(rec.friendId, this);
            } else if (0 == rec.state) {
                callManager.removeByGroupAndNumber(rec.groupId, rec.phoneNumber, this);
            }
        } else if (record.sequence == 2) {
            Friend friend = (Friend) record.payload;
            PrivateHistoryTableOperation.deleteHistoryByCallee(userId, friend.historyBean.normalizedNumber);
            friendList.removeFriend(friend, this);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the header buttons, the tab buttons, the dial pad and the guide-page buttons.
        switch (view.getId()) {
            case R.id.friend_request_add_friend_btn: {
                Intent intent = new Intent();
                intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.friend_request_copy_btn: {
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.Key_6523_copy_id1);
                messageDialog.setMessage(R.string.Key_6525_copy_id2);
                // Copies the public user id as plain text only when the user confirms and a
                // profile is loaded; this uses the text-only ClipboardManager.
                messageDialog.setSingleButton(R.string.password_confirm, new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View arg0) {
                        if (myUserInfo != null) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText("" + myUserInfo.publicUserId);
                        }
                    }
                });
                messageDialog.show();
                break;
            }
            case R.id.friend_request_footer_private_number_textview: {
                // Opens the number manager only when the user has an active number or the feature
                // is unsupported; otherwise the tap does nothing.
                if (TelviVexTableOperation.hasActiveTelviVex(String.valueOf(UserSession.getInstance().getCurrentUserId()))
                        || !TelviVexUtil.isFeatureSupported(this)) {
                    Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);
                }

                break;
            }
            case R.id.top_layout_left: // fall through
            case R.id.call_history_manager_left_tv:
                // Clears records for the current tab, so on the Missed tab only missed records are
                // removed.
                showClearDialog(tabMode);
                break;
            case R.id.top_layout_right: // fall through
            case R.id.call_history_manager_right_tv: {
                // Toggles edit mode; both methods check the current state first, so a repeated tap
                // cannot post a duplicate message.
                if (editState == 1) {
                    exitEditMode();
                } else if (editState == 0) {
                    enterEditMode();
                }
            }
                break;
            case R.id.call_history_dial_pad_rl:
                // Taps on the dial pad within 1000 ms of the last one are ignored.
                if (ClickDebounce.isFastClickOnButton(1000L, R.id.call_history_dial_pad_rl)) {
                    return;
                }
                if (useVoipDial) {
                    openVoipDial();
                    return;
                }

                dialTelviVex();
                // Edit mode is left 500 ms after the dialer is launched, posted on the tapped
                // view.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitEditMode();
                    }

                }, 500);
                break;
            case R.id.all_btn:
                showAllRecords();
                break;
            case R.id.missed_btn:
                showMissedRecords();
                break;
            case R.id.no_friend_add_btn:
                startActivity(new Intent(this, AddFriendActivity.class));
                break;
            case R.id.choose_contacts_24_relativeLayout:
                // Sets the event path prefix before the purchase screen opens.
                EventPath.setPathPrefix("ppnBuy_from_call_gp");
                openNumberPurchase();
                break;
            case R.id.choose_contacts_14_relativeLayout:
                openAddFriend();
                break;
        }
    }

    /**
     * setupSwipeMenu creates one item, so index 0 is the only case. position indexes the current
     * tab's list; for example, tabMode 1 and position 2 take missedRecords.get(2). The entry is
     * removed from both lists by equals before its stored data is deleted. An empty All list
     * forces a full reload so the empty view can be chosen; otherwise the current tab is
     * redisplayed.
     */
    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) { // 0:delete
            case 0:
                CallSortKey record = null;
                if (tabMode == 0) {
                    record = records.get(position);
                    records.remove(record);
                    missedRecords.remove(record);
                } else if (tabMode == 1) {
                    record = missedRecords.get(position);
                    missedRecords.remove(record);
                    records.remove(record);
                }

                // Deletes the stored data after the in-memory removal, then broadcasts so the
                // bottom count refreshes.
                callRecord(record, userId);
                sendUpdateBroadcast();

                if (records.isEmpty()) {
                    reloadData();
                } else {
                    handler.sendEmptyMessage(MSG_SWIPE_DELETED);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row taps are ignored in edit mode, so taps there only act on the row's own child views.
        if (editState == 1) {
            return;
        }

        CallSortKey record = (CallSortKey) parent.getItemAtPosition(position);
        onRecordTap(record);
    }

    /**
     * Reached from the avatar and name views. Sequence 1 opens the friend's details. A sequence 2
     * friend opens contact details when hidden and its history when not. A null record does
     * nothing.
     */
    public final void openRecordDetail(CallSortKey record) {
        if (null == record) {
            return;
        }
        if (record.sequence == 1) {
            long id = ((CallRecord) record.payload).friendId;
            Friend f = account.getOwnFriends().findFriendById(id);
            openFriendDetails(f);
        } else if (record.sequence == 2) {
            Friend friend = (Friend) record.payload;
            if (friend.isHidden) {
                openContactDetails(friend);
            } else {
                HistoryBean bean = friend.historyBean;
                openHistory(bean);
            }
        }
    }

    /**
     * Reached from a whole-row tap: a call record opens its VoIP log and a private-number friend
     * opens its history.
     */
    public final void onRecordTap(CallSortKey record) {
        if (null == record) {
            return;
        }

        if (record.sequence == 1) {
            openVoipLog((CallRecord) record.payload);
        } else if (record.sequence == 2) {
            Friend friend = (Friend) record.payload;
            HistoryBean bean = friend.historyBean;
            openHistory(bean);
        }
    }

    /**
     * Given to the adapter in initViews. Each child view's tag carries its row's CallSortKey,
     * except the friend dial button, whose tag is a Friend.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.call_history_manager_item_call_icon_imageView:
                    onCallClick(view);
                    break;
                case R.id.call_history_manager_item_icon_relativelayout:
                    CallSortKey record = (CallSortKey) view.getTag();
                    openRecordDetail(record);
                    break;
                case R.id.call_history_manager_item_name_textView:
                    record = (CallSortKey) view.getTag();
                    openRecordDetail(record);
                    break;
                case R.id.call_history_manager_item_delete:
                    record = (CallSortKey) view.getTag();
                    if (record != null) {
                        // The swipe list is asked to delete the row by the record's category.
                        listView.deleteItem(record.category);
                    }
                    break;
                case R.id.friends_child_dial_relativelayout:
                    Friend friend = (Friend) view.getTag();
                    PhoneCallUtil.callFriend(CallHistoryManagerActivity.this, friend, friend.getName());
                    break;
            }
        }

    };

    /**
     * Converts dp to pixels with the display density; for example, 90 dp at density 3.0 gives 270
     * px, and the cast truncates any fraction.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The lock only covers creating and starting the thread; reloadData runs on the new thread and
     * reaches the UI only through the handler message. Exceptions are logged and not rethrown.
     */
    public final synchronized void refreshInBackground() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    reloadData();
                    onRefreshDone();
                } catch (Exception e) {
                    Logger.logError("CallHistoryManagerActivity", e.toString());
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Does nothing when the All tab is already shown; otherwise it updates tab colours and tabMode
     * before posting, so the handler reads the new mode.
     */
    public final void showAllRecords() {
        if (tabMode == 0) {
            return;
        }
        setTabState(0);
        tabMode = 0;
        handler.sendEmptyMessage(MSG_SHOW_ALL);
    }

    /**
     * Mirrors showAllRecords for the Missed tab.
     */
    public final void showMissedRecords() {
        if (tabMode == 1) {
            return;
        }
        setTabState(1);
        tabMode = 1;
        handler.sendEmptyMessage(MSG_SHOW_MISSED);
    }

    /**
     * Returns 1, 2 or 3 for applyConnectionState. For example, isInBackground true with a verified
     * number gives 1. Background, unverified and isSecondaryNumber 2 gives 2. isInBackground false
     * gives 3 whatever else holds.
     */
    public final int getConnectionState() {
        int state = 3;
        if (account.isInBackground && account.hasVerifiedNumber) {
            state = 1;
        } else if (account.isInBackground && (!account.hasVerifiedNumber)
                && (account.isSecondaryNumber == 1 || account.isSecondaryNumber == 3 || account.isSecondaryNumber == 2)) {
            state = 2;
        }

        return state;
    }

    /**
     * Rebuilds both tab lists from fresh data. Private-number friends become sequence 2 rows keyed
     * by lastSeenTime as a string, and only recentFriends go to the Missed list. Call records
     * become sequence 1 rows keyed by their parsed time in epoch milliseconds, and rows whose
     * sortKey fails to parse are skipped.
     */
    public final void populateRecords(FriendList friendList, CallRecordList mPstnCallManager, LinkedList<CallRecord> missedList) {
        if (records != null && records.size() > 0) {
            records.clear();
        }
        if (missedRecords != null && missedRecords.size() > 0) {
            missedRecords.clear();
        }
        // private number records
        if (friendList != null) {
            // Every private-number friend goes into the All list.
            for (Friend friend : friendList) {
                CallSortKey object = new CallSortKey();
                object.sequence = 2;
                object.payload = friend;
                String sort = String.valueOf(friend.historyBean.lastSeenTime);
                object.sortKey = sort;
                records.add(object);
                int m = friend.historyBean.subType;
            }

            // Missed private-number rows come only from recentFriends, each as its own
            // CallSortKey.
            if (friendList.recentFriends != null && !friendList.recentFriends.isEmpty()) {
                for (Friend friend : friendList.recentFriends) {
                    CallSortKey object = new CallSortKey();
                    object.sequence = 2;
                    object.payload = friend;
                    String sort = String.valueOf(friend.historyBean.lastSeenTime);
                    object.sortKey = sort;
                    missedRecords.add(object);
                }
            }
        }

        // call records
        if (mPstnCallManager != null) {
            // Each call builds its own formatter, so no SimpleDateFormat, which is not
            // thread-safe, is shared with the background reload thread.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (CallRecord record : mPstnCallManager) {
                try {
                    long time = format.parse(record.sortKey).getTime();
                    CallSortKey object = new CallSortKey();
                    object.sequence = 1;
                    object.payload = record;
                    object.sortKey = "" + time;
                    records.add(object);
                    TextUtil.isEmpty(record.status);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // missed call records
            if (missedList != null && !missedList.isEmpty()) {
                // Missed call rows come only from missedList, and only when the call record store
                // is not null.
                SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (CallRecord record : missedList) {
                    try {
                        long time = mformat.parse(record.sortKey).getTime();

                        CallSortKey object = new CallSortKey();
                        object.sequence = 1;
                        object.payload = record;
                        object.sortKey = "" + time;
                        int directionState = record.direction;
                        String statusString = record.status;
                        if (TextUtil.isEmpty(statusString)) {
                            statusString = "";
                        }
                        // A row is missed only for direction 1 or 4 with status "Declined" or
                        // "missed". Direction 4 with "missed" is added, while direction 2 with
                        // "missed" is skipped, and a null status is treated as "".
                        if ((directionState == 1 || directionState == 4)
                                && (statusString.equals("Declined") || statusString.equals("missed"))) {
                            missedRecords.add(object);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread from refreshInBackground and on the main thread from handler
     * cases, receivers and activity results. It clears both stores, rebuilds friendList and
     * callManager, turns them into sorted rows, and posts the counts to MSG_UPDATE_LIST.
     */
    public final void reloadData() {
        if (null != friendList && friendList.size() > 0) {
            friendList.clear();
        }
        if (null != callManager && callManager.size() > 0) {
            callManager.clear();
        }

        account.resetFriendCache();
        friendList = account.resetGroupList(true);
        // loadRecords refills callManager and returns the list that populateRecords filters for
        // missed calls.
        LinkedList<CallRecord> missedPstnRecords = callManager.loadRecords(this);

        populateRecords(friendList, callManager, missedPstnRecords);
        // Both lists are sorted with CallSortKey's own ordering after they are filled.
        Collections.sort(records);
        Collections.sort(missedRecords);

        // These values are copied into the message so the handler works from one set of values
        // taken during this reload.
        int privateNumCount = TelviVexTableOperation.countPrivateNumbers(userId);
        int friendRecordCount = account.getOwnFriends().size();
        String domain = PhoneCallUtil.getDomainName(this);

        Message msg = handler.obtainMessage();
        msg.what = MSG_UPDATE_LIST;
        msg.arg1 = privateNumCount;
        msg.arg2 = friendRecordCount;
        msg.obj = domain;
        handler.sendMessage(msg);
    }

    /**
     * Only switches from normal mode, so a repeated call posts no second message.
     */
    public final void enterEditMode() {
        if (editState == 0) {
            editState = 1;
            handler.sendEmptyMessage(MSG_ENTER_EDIT);
        }
    }

    /**
     * Started for a result so an OK result from the add-friend page triggers reloadData; the
     * transition is applied after the start.
     */
    public final void openAddFriend() {
        Intent intent = new Intent();
        intent.setClass(CallHistoryManagerActivity.this, GuidePageAddCysaNoFriendActivity.class);
        startActivityForResult(intent, REQUEST_ADD_FRIEND);
        applyActivityTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public final void exitEditMode() {
        if (editState == 1) {
            editState = 0;
            handler.sendEmptyMessage(MSG_EXIT_EDIT);
        }
    }

    /**
     * Opens the number purchase page; used by the guide button and by both dialog variants in
     * showTelviVexDialog.
     */
    public final void openNumberPurchase() {
        Intent intent = new Intent();
        intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
        startActivity(intent);
    }

    /**
     * Started for a result with REQUEST_CHOOSE_FRIEND.
     */
    public final void openVoipDial() {
        Intent intent = new Intent(this, ChooseVoipDialFriendActivity.class);
        startActivityForResult(intent, REQUEST_CHOOSE_FRIEND);
    }

    /**
     * The intent is only started when a friend is given; a null friend opens nothing.
     */
    public final void openFriendDetails(Friend friend) {
        Intent intent = new Intent(this, FriendDetailsActivity.class);
        if (friend != null) {
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
        }
    }

    /**
     * A null friend returns at once; otherwise the contact id and source flags are passed to the
     * contact page.
     */
    public final void openContactDetails(Friend friend) {
        if (friend == null) {
            return;
        }
        Intent intent = new Intent(this, PrivateContactDetailActivity.class);
        intent.putExtra("from_friend_activity", false);
        intent.putExtra("contacts_id", friend.contactsId);
        intent.putExtra("contacts_from", true);
        startActivity(intent);
    }

    /**
     * Reads telviVexCount from the last MSG_UPDATE_LIST. With numbers, one of type
     * "query_min" is picked, and nothing happens if none is returned. A restricted number opens
     * the picker holding only that number, with dest type 1 and an empty destination; it is not
     * started for a result. Without numbers, the dialer opens in its add-number guide mode.
     */
    public final void dialTelviVex() {
        if (!account.hasVerifiedNumber) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setSingleButton(R.string.ok, null);
            messageDialog.show();
            return;
        }

        if (telviVexCount > 0) {
            PhoneBean pb = TelviVexUtil.pickPhoneNumberByType(this, "query_min",
                    1, "", "CallHistoryManagerActivity");
            if (pb == null) {
                return;
            }

            if (CallSmsAccess.isServiceRestricted(telviVexCount, pb, "use_to_call")) {
                Intent intent = new Intent(this, PrivatePhoneNumberSelectToUseActivity.class);

                intent.putExtra("title", "query_min");
                int type = 1;
                intent.putExtra("extra_dest_type", type);
                ArrayList<PhoneBean> arrayList = new ArrayList<PhoneBean>();
                arrayList.add(pb);
                intent.putParcelableArrayListExtra("phone_list", arrayList);
                intent.putExtra("extra_dest_phone_number", "");
                intent.putExtra("from", "CallHistoryManagerActivity");
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PrivateDialActivity.class);
                intent.putExtra("localPhoneNumber", pb.phoneNumber);
                startActivity(intent);
                applyActivityTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        } else {
            Intent intent = new Intent(this, PrivateDialActivity.class);
            intent.putExtra("activityType", "AddTelviVexGuideActivity");
            startActivity(intent);
            applyActivityTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Started with REQUEST_HISTORY, so an OK result reloads the list.
     */
    public final void openHistory(HistoryBean history) {
        if (history == null) {
            return;
        }
        Intent intent = new Intent(this, PrivateHistoryActivity.class);
        intent.putExtra("history", history);
        startActivityForResult(intent, REQUEST_HISTORY);
    }

    /**
     * A record with state 0 is passed with isHidden true and any other state with false; sharing
     * REQUEST_HISTORY makes an OK result reload the list.
     */
    public final void openVoipLog(CallRecord record) {
        Intent intent = new Intent(this, FriendVoipLogActivity.class);
        intent.putExtra("kexinId", record.friendId);
        boolean hidden = false;
        int type = record.state;
        if (type == 0) {
            hidden = true;
        }
        intent.putExtra("isHidden", hidden);
        startActivityForResult(intent, REQUEST_HISTORY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_HISTORY:
                if (Activity.RESULT_OK == resultCode) {
                    reloadData();
                }
                break;
            case REQUEST_SELECT_NUMBER:
                if (Activity.RESULT_OK == resultCode) {
                    if (data != null) {
                        PhoneBean phone = data.getParcelableExtra("phone_item");
                        HistoryBean bean = data.getParcelableExtra("historyBean");
                        if(phone != null && bean != null){
                            Intent intent = new Intent(CallHistoryManagerActivity.this,
                                    PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", bean.normalizedNumber);
                            intent.putExtra("targetCountryCode", String.valueOf(bean.countryCodeLength));
                            intent.putExtra("localNumber", phone.phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(phone.countryCode));

                            startActivity(intent);
                        }
                    }

                }
                break;
            case REQUEST_ADD_FRIEND:
                if (Activity.RESULT_OK == resultCode) {
                    reloadData();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes this activity; in edit mode it leaves edit
        // mode, and otherwise the press is consumed.
        if (editState == 1) {
            exitEditMode();
        }
        return;
    }

    /**
     * Must run after bindViews, which fills listView and footerLayout. The loading dialog shown
     * first is dismissed when MSG_UPDATE_LIST arrives. The footer is added before setAdapter,
     * which ListView required on older Android versions, and footerAdded is set to match.
     */
    public final void initViews() {
        showLoadingDialog2();

        callManager = new CallRecordList();
        records = new ArrayList<CallSortKey>();
        missedRecords = new ArrayList<CallSortKey>();
        account = UserSession.getInstance();

        userId = String.valueOf(account.getCurrentUserId());

        myUserInfo = account.getUserProfile();
        adapter = new CallHistoryAdapter(this, itemClickListener);

        listView.addFooterView(footerLayout);

        footerAdded = true;
        listView.setAdapter(adapter);
        listView.setDivider(null);

        initClient();
        setupSwipeMenu();
    }

    /**
     * Registers updateReceiver once for each of nine filters; onDestroy unregisters it once, and
     * that removes every one of its registrations.
     */
    public final void registerListeners() {
        topLeftLayout.setOnClickListener(this);
        topRightLayout.setOnClickListener(this);
        rightText.setOnClickListener(this);
        allButton.setOnClickListener(this);
        missedButton.setOnClickListener(this);
        connectingLayout.setOnClickListener(this);

        dialPadLayout.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnScrollListener(this);
        // The friend list in the friend-chooser view opens a tapped friend's details.
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend f = (Friend) parent.getItemAtPosition(position);
                openFriendDetails(f);
            }
        });

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");

        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter(BroadcastSender.ACTION_CONNECT_STATE);
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO);
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter("action_guide_page_call_view_change");
        registerReceiver(updateReceiver, filter);

        filter = new IntentFilter(GuideKeys.clickCallKeypadAfterBuyNumber);
        registerReceiver(updateReceiver, filter);
    }

    /**
     * The callback is built around this activity and is registered with the handler only in
     * onResume.
     */
    public final void initClient() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
    }

    /**
     * Finds every view used later and creates the loading dialog. The footer is inflated with no
     * parent, so its layout params are set by hand before it is wrapped in footerLayout.
     */
    public final void bindViews() {
        loadingDialog4 = new LoadingDialog(this);
        guidePage3Layout = (RelativeLayout) findViewById(R.id.guide_page_3_views);
        guidePageFriendLayout = (RelativeLayout) findViewById(R.id.guide_page_friend_2);
        noPhoneCountryLayout = (RelativeLayout) findViewById(R.id.guide_page_add_friend_no_support_phone_country);
        noCallFriendLayout = (RelativeLayout) findViewById(R.id.no_call_friend_rl);
        callHistoryLayout = (RelativeLayout) findViewById(R.id.call_history_manager_rl);
        topLeftLayout = (RelativeLayout) findViewById(R.id.top_layout_left);
        topRightLayout = (RelativeLayout) findViewById(R.id.top_layout_right);
        rightText = (TextView) findViewById(R.id.call_history_manager_right_tv);
        allMissBar = (LinearLayout) findViewById(R.id.top_all_miss_bar);
        allButton = (Button) findViewById(R.id.all_btn);
        missedButton = (Button) findViewById(R.id.missed_btn);

        connectingLayout = (RelativeLayout) findViewById(R.id.top_layout_connecting);
        connectingTitle = (TextView) findViewById(R.id.connectting_title_tv);
        connectingBar = (ProgressBar) findViewById(R.id.connecting_bar);

        dialPadLayout = (RelativeLayout) findViewById(R.id.call_history_dial_pad_rl);
        dialPadText = (TextView) findViewById(R.id.dial_pad_tv);
        dialPadIcon = (TextView) findViewById(R.id.dial_pad_icon);

        listView = (SwipeMenuListView) findViewById(R.id.call_history_manager_listView);
        chooseFriendTitle = (TextView) findViewById(R.id.choose_dial_friend_title_tv);
        friendListView = (StretchListView) findViewById(R.id.friend_listView);

        View footerView = getLayoutInflater().inflate(R.layout.view_call_his_manager_footer, null);

        footerLayout = new LinearLayout(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(footerView);

    }

    /**
     * True when either list has rows; a null list counts as empty.
     */
    public final boolean hasRecords() {
        if ((records != null && !records.isEmpty())
                || (missedRecords != null && !missedRecords.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same two conditions as the first two MSG_UPDATE_LIST branches but only ever shows
     * the empty view. It runs in onResume before the reload, so a screen with no records can show
     * the guide at once.
     */
    public final void checkTelviVex() {
        boolean isShowGuideThreeView = SettingTable.getBooleanSetting(
                GuideKeys.callThreeViewGuideOnce, this);
        if (!isShowGuideThreeView && !GuideManager.isTelviVexRegion(this)
                && !GuideManager.hasPrivateNumbers()
                && !GuideManager.isAddFriendGuideDone()
                && !GuideManager.isHaveCallGuideShown()
                && !hasRecords()) {
            showEmptyView();
        } else if (!isShowGuideThreeView
                && GuideManager.isTelviVexRegion(this)
                && !GuideManager.isTelviVexUser()
                && !GuideManager.isHaveCallGuideShown()
                && !hasRecords()) {
            showEmptyView();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause.
     */
    public final void registerAgreeReceiver() {
        IntentFilter filter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        registerReceiver(agreeReceiver, filter);
    }

    /**
     * setPackage keeps the count update broadcast inside this app.
     */
    public final void sendUpdateBroadcast() {
        Intent intent = new Intent(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Builds one red delete item, 90 dp wide with bold white 15 size text; it is the index 0
     * handled in onMenuItemClick.
     */
    public final void setupSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
                // set item background
                item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // set item width
                item.setWidth(dpToPx(90));
                // set item title
                item.setTitle(getString(R.string.array_delete));
                // set item title fontsize
                item.setTitleSize(15);
                item.setBold(true);
                // set item title font color
                item.setTitleColor(Color.WHITE);

                menu.addMenuItem(item);
            }
        };
        listView.setMenuCreator(creator);
    }

    /**
     * onReceive runs on the main thread, so the reloads it starts block until they finish and then
     * post to the handler.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loading dialog is shown first and closes when reloadData's MSG_UPDATE_LIST is
            // handled.
            if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY")
                    || action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")
                    || action.equals(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO)) {
                showLoadingDialog2();

                reloadData();
            } else if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {

                // Reloads and then calls the onRefreshDone hook, as the background refresh does.
                reloadData();
                onRefreshDone();
            } else if (action.equals(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA)) {

                reloadData();
            } else if (BroadcastSender.ACTION_CONNECT_STATE.equals(action)) {
                // Connection changes update the banner at once instead of waiting for the delayed
                // refresh.
                applyConnectionState(getConnectionState());
            } else if ("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST".equals(action)) {
                exitEditMode();
            } else if (!"action_guide_page_call_view_change".equals(action)
                    && GuideKeys.clickCallKeypadAfterBuyNumber.equals(action)) {
                // After a number purchase, an empty phone number replays a dial pad tap, which
                // goes through the debounce and useVoipDial checks.
                String phoneNumber = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber);

                if (TextUtil.isEmpty(phoneNumber)) {
                    dialPadLayout.performClick();
                } else {
                    // jump to dialActivity
                    if (account.hasVerifiedNumber) {
                        // With a verified number the dialer opens with the bought number as the
                        // local side; otherwise the error dialog shown by the other call paths
                        // appears.
                        Intent dialIntent = new Intent(CallHistoryManagerActivity.this, PrivateDialActivity.class);
                        dialIntent.putExtra("localPhoneNumber", phoneNumber);
                        startActivity(dialIntent);
                        applyActivityTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        MessageDialog messageDialog = new MessageDialog(CallHistoryManagerActivity.this);
                        messageDialog.setTitle(R.string.net_error_title);
                        messageDialog.setMessage(R.string.net_error2);
                        messageDialog.setSingleButton(R.string.ok, null);
                        messageDialog.show();
                    }
                }
            }
        }
    };
    /**
     * Acts only while the empty view's friend guide is visible. It logs an analytics event and
     * shows a non-cancelable dialog with the friend's name from the extras; confirming broadcasts
     * a guide tab switch.
     */
    public BroadcastReceiver agreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_guide_page_receive_friend_agree_request".equals(action)) {
                if (noCallFriendLayout.getVisibility() == View.VISIBLE
                        && guidePageFriendLayout.getVisibility() == View.VISIBLE) {
                    AnalyticsReporter.sendLogEvent(CallHistoryManagerActivity.this, "Friends", "好友邀请等待—完成", null, 0L);

                    Bundle bundle = intent.getExtras();
                    String name = bundle.getString("name");
                    MessageDialog dialog = new MessageDialog(CallHistoryManagerActivity.this);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.Key_6518_congratulation);
                    dialog.setMessageText(getString(R.string.Key_6519_friend_agree, name));
                    dialog.setSingleButton(R.string.password_confirm, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            BroadcastSender.sendBroadcast(GuideKeys.guidePageSwitchTabAction, CallHistoryManagerActivity.this);
                        }
                    });
                    dialog.show();
                }
            }
        }

    };

    /**
     * Built once on demand and then reused by show and dismiss.
     */
    public final void createDisconnectedDialog() {
        disconnectedDialog = new MessageDialog(this);
        disconnectedDialog.setTitle(R.string.net_error_title);
        disconnectedDialog.setMessage(R.string.friends_disconnected);
        disconnectedDialog.setSingleButton(R.string.ok, null);
    }

    /**
     * Skipped while isGroupMode is true. State 3 in applyConnectionState shows the dialog and then
     * sets that flag, so later state 3 updates do not show it again until state 1 clears the flag.
     */
    public final void showDisconnectedDialog() {
        if (account.isGroupMode) {
            return;
        }

        if (disconnectedDialog == null) {
            createDisconnectedDialog();
        }
        if (disconnectedDialog.isShowing() || this.isFinishing()) {
            ;
        } else {
            disconnectedDialog.show();
        }
    }

    /**
     * Guide contacts show the friend guide and fill its list; with none, all three guide layouts
     * are hidden.
     */
    public final void refreshFriendRequests() {
        ArrayList<MessageRecord> guideContacts = GuideManager.getGuideContacts();
        if (guideContacts != null && guideContacts.size() > 0) {
            guidePage3Layout.setVisibility(View.GONE);
            noPhoneCountryLayout.setVisibility(View.GONE);
            guidePageFriendLayout.setVisibility(View.VISIBLE);
            setupFriendRequestList(guideContacts);
        } else {
            guidePage3Layout.setVisibility(View.GONE);
            noPhoneCountryLayout.setVisibility(View.GONE);
            guidePageFriendLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the dialog only when it exists, is not already showing and the activity is not
     * finishing.
     */
    public final void showLoadingDialog2() {
        if (loadingDialog4 != null && !loadingDialog4.isShowing() && !isFinishing()) {
            loadingDialog4.show();
        }
    }

    /**
     * The editState and tabMode parameters come from the fields at the call site. The dial pad is
     * reset to the keypad label and icon, and useVoipDial is cleared before the list is shown.
     */
    public final void showListAfterDial(int telviVexCount, int friendRecordCount, String domainName, int editState, int tabMode) {
        // show call history list, not empty
        noCallFriendLayout.setVisibility(View.GONE);
        callHistoryLayout.setVisibility(View.VISIBLE);
        useVoipDial = false;
        dialPadText.setText(R.string.Key_6023_open_keypad);
        dialPadIcon.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.icon_call_history_manager_keypad_selector));

        setListMode(true);

        if (tabMode == 0) {
            adapter.setData(records, editState, tabMode);
            updateEmptyState(records);
        } else {
            adapter.setData(missedRecords, editState, tabMode);
            updateEmptyState(missedRecords);
        }
    }

    /**
     * Same as showListAfterDial without changing the dial pad.
     */
    public final void showListForMode() {
        noCallFriendLayout.setVisibility(View.GONE);
        callHistoryLayout.setVisibility(View.VISIBLE);

        setListMode(true);
        if (tabMode == 0) {
            adapter.setData(records, editState, tabMode);
            updateEmptyState(records);
        } else {
            adapter.setData(missedRecords, editState, tabMode);
            updateEmptyState(missedRecords);
        }
    }

    /**
     * Both branches hide the edit button; the updateEmptyState call that follows shows it again
     * when the current list has rows.
     */
    public final void setListMode(boolean isListShow) {
        if (isListShow) {
            listView.setVisibility(View.VISIBLE);
            allMissBar.setVisibility(View.VISIBLE);
            topRightLayout.setVisibility(View.GONE);
            chooseFriendTitle.setVisibility(View.GONE);
            friendListView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            allMissBar.setVisibility(View.GONE);
            topRightLayout.setVisibility(View.GONE);
            chooseFriendTitle.setVisibility(View.VISIBLE);
            friendListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on each guide refresh. The adapter is replaced each time, but the footer and its
     * click listeners are added only while the list has no footer.
     */
    public final void setupFriendRequestList(ArrayList<MessageRecord> guideContacts) {
        meIdText = (TextView) findViewById(R.id.friend_request_me_id_textview);
        if (myUserInfo != null) {
            meIdText.setText(getString(R.string.Key_6527_urid) + myUserInfo.publicUserId);
        }
        friendRequestListView = (ListView) findViewById(R.id.friend_request_listview);
        FriendRequestAdapter mAdapter = new FriendRequestAdapter(guideContacts, this);
        friendRequestListView.setAdapter(mAdapter);
        friendRequestListView.setDivider(null);
        // set footer add friends layout
        if (friendRequestListView.getFooterViewsCount() == 0) {
            friendFooterView = getLayoutInflater().inflate(R.layout.guide_page_friend_request_listview_footer,
                    null);
            View addFriendBtn = friendFooterView
                    .findViewById(R.id.friend_request_add_friend_btn);
            addFriendBtn.setOnClickListener(this);
            final View telviVexView = friendFooterView.findViewById(R.id.friend_request_footer_private_number_textview);
            telviVexView.setOnClickListener(this);
            friendRequestListView.addFooterView(friendFooterView);
        }
    }

    /**
     * Order matters: the empty check runs before the background reload so the guide can appear at
     * once. The callback is registered before the delayed connection refresh is posted.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerAgreeReceiver();
        checkTelviVex();

        refreshInBackground();

        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        connectingLayout.setVisibility(View.GONE);

        // 5 * 1000 = 5000 ms before the first connection state refresh.
        handler.sendEmptyMessageDelayed(MSG_REFRESH_DELAYED, 5 * 1000);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onSwipeEnd(int position) {
    }

    @Override
    public void onSwipeStart(int position) {
    }

    // show footerView or hide
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when scrolling stops with the last item visible. With threshold 0 the test
        // reduces to y > button. For example, a last row top at 1500 px and a dial pad top at 1400
        // px removes the footer, and 1300 px against 1400 px adds it back once and scrolls to the
        // end.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                View v = view.getChildAt(view.getChildCount() - 1);
                if (v != null) {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);// get last item relative to current screen top left coordinate [x,y]

                    int y = location[1];
                    int[] pos = new int[2];
                    dialPadLayout.getLocationOnScreen(pos);
                    int button = pos[1];

                    int threshold = 0;
                    if (y + threshold > button - threshold) {
                        listView.removeFooterView(footerLayout);
                        footerAdded = false;
                    } else {
                        if (!footerAdded) {
                            listView.addFooterView(footerLayout);
                            listView.setSelection(view.getCount());
                            footerAdded = true;
                        }
                    }
                }
            }
        }
    }

    public final void applyActivityTransition(final int enterAnimResId, final int exitAnimResId) {
        // Allow usage when beyond android 2.0
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            // Passes the enter and exit animation ids to SizeHolder.setSize; the call is made only
            // when SDK_INT is above DONUT.
            new Object() {
                public void apply(Activity activity, int enterAnimResId, int exitAnimResId) {
                    if (null != activity) {
                        SizeHolder.setSize(enterAnimResId, exitAnimResId);
                    } else {
                        SizeHolder.setSize(enterAnimResId, exitAnimResId);
                    }
                }
            }.apply(this, enterAnimResId, exitAnimResId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is swallowed. The client callback is then unregistered so no
        // connection messages arrive while paused.
        try {
            unregisterReceiver(agreeReceiver);
        } catch (IllegalArgumentException e) {
        }
        jucore.unRegistInstCallback();
    }

    @Override
    public void onDestroy() {
        // One unregister removes all nine updateReceiver registrations. The adapter is released,
        // and the tablet flag set in onCreate is reset.
        super.onDestroy();
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }

        if (adapter != null) {
            adapter.release();
        }
        UserSession.isTablet = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets ClickDebounce state each time the activity stops.
        ClickDebounce.resetButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_history_manager);

        // bindViews must run first, because initViews and registerListeners use the views it
        // finds.
        bindViews();
        initViews();
        registerListeners();

        UserSession.isTablet = true;
    }

    /**
     * Hides the history layout and shows the no-call guide, then fills its friend request part.
     */
    public final void showEmptyView() {
        callHistoryLayout.setVisibility(View.GONE);
        noCallFriendLayout.setVisibility(View.VISIBLE);
        refreshFriendRequests();
    }

    /**
     * Uses the same permission pattern as onCallClick. The candidates are the user's numbers
     * flagged for "query_min", minus the active number for this history, and kept to its country
     * code when that number exists. For example, 3 flagged numbers including the active one, one
     * of them in another country, leave 1 candidate, and dialing then starts a direct call.
     */
    public final void showTelviVexDialog(final HistoryBean history, final boolean canDial) {
        String permissionHint = "microphone";

        if (!checkAndRequestPermissions("CallHistoryManagerActivityUnuseableDlg",
                permissionHint,
                true,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new ResultCallback() {
                    @Override
                    public void onAllowed(RequestResult result) {
                        showTelviVexDialog(history, canDial);
                    }

                    @Override
                    public void onDenied(RequestResult aResult, boolean aDoNotRemind) {
                    }
                })) {
            return;
        }

        String publicNumber = history.rawNumber;
        PhoneBean pb = TelviVexTableOperation.queryActivePhoneBean(userId, publicNumber);
        String number = (pb != null) ? pb.displayName + pb.getFormattedPhoneNumber() : publicNumber;
        String info = getString(R.string.private_number_unuse, number);
        ArrayList<PhoneBean> pnl = TelviVexTableOperation.getPhoneBeansForUserFlagged(userId,
                "query_min", true);
        pnl.remove(pb);
        if (pb != null) {
            pnl = PhoneNumberUtils.filterByCountryCode(pb.countryCode, pnl);
        }
        final ArrayList<PhoneBean> phoneBeans = pnl;
        // ps is forced to 0 when canDial is false, so only the buy or cancel dialog appears.
        int ps = (canDial) ? pnl.size() : 0;
        if (ps == 0) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.info);
            messageDialog.setMessageText(info);
            messageDialog.setPositiveButton(R.string.private_number_check, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openNumberPurchase();
                }
            });
            messageDialog.setNegativeButton(R.string.activation_dialog_cancel, null);
            messageDialog.show();
        } else {
            app.promo.MessageDialog dialog = new app.promo.MessageDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(info);
            dialog.setOneButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberPurchase();
                }
            });
            if (canDial) {
                dialog.setTwoButton(R.string.private_number_other_dial, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One candidate calls directly from it. Several candidates open the picker
                        // for a result, which onActivityResult turns into a call.
                        if (phoneBeans.size() == 1) {
                            Intent intent = new Intent();
                            intent.setClass(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", history.normalizedNumber);
                            intent.putExtra("targetCountryCode", String.valueOf(history.countryCodeLength));
                            intent.putExtra("localNumber", phoneBeans.get(0).phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(phoneBeans.get(0).countryCode));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(CallHistoryManagerActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                            intent.putExtra("title", "query_min");
                            intent.putParcelableArrayListExtra("phone_list", phoneBeans);
                            intent.putExtra("extra_dest_type", 2);
                            intent.putExtra("extra_dest_phone_number", history.normalizedNumber);
                            intent.putExtra("historyBean", history);
                            startActivityForResult(intent, REQUEST_SELECT_NUMBER);
                        }
                    }
                });
            }
            dialog.setThreeButton(R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * State 1 hides the banner and clears group mode. State 2 shows the connecting spinner. State
     * 3 shows the disconnected banner and dialog and sets group mode. The final check then hides
     * both for a deactivated profile or a verified number; for example, state 3 with a verified
     * number shows the dialog and dismisses it again right away.
     */
    public final void applyConnectionState(int state) {
        if (state == 1) {
            connectingLayout.setVisibility(View.GONE);
            dismissDisconnectedDialog();
            account.isGroupMode = false;
        } else if (state == 2) {
            connectingLayout.setVisibility(View.VISIBLE);
            connectingBar.setVisibility(View.VISIBLE);
            connectingTitle.setText(R.string.friends_connecting);
            dismissDisconnectedDialog();
        } else if (state == 3) {
            connectingLayout.setVisibility(View.VISIBLE);
            connectingBar.setVisibility(View.GONE);
            connectingTitle.setText(R.string.Key_6078_disconnected);
            showDisconnectedDialog();
            account.isGroupMode = true;
        }
        if (account.getUserProfile().hasDeactivated(this) || account.hasVerifiedNumber) {
            connectingLayout.setVisibility(View.GONE);
            dismissDisconnectedDialog();
        }
    }

    /**
     * Dismisses only a showing dialog, and only while the activity is not finishing.
     */
    public final void dismissDisconnectedDialog() {
        if (disconnectedDialog != null && disconnectedDialog.isShowing() && !isFinishing()) {
            disconnectedDialog.dismiss();
        }
    }

    /**
     * Same guard as dismissDisconnectedDialog, for the loading dialog.
     */
    public final void dismissLoadingDialog2() {
        if (loadingDialog4 != null && loadingDialog4.isShowing() && !isFinishing()) {
            loadingDialog4.dismiss();
        }
    }

    /**
     * Hook called after the background reload and after the package-details broadcast; its body is
     * empty.
     */
    public final void onRefreshDone() {
    }
}
