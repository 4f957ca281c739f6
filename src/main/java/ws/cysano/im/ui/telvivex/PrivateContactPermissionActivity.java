/*
 * Lets the user choose who may reach a private number (everyone, or only a specified number list)
 * and whether blocked calls go to voicemail or are rejected. On start it reads the number from the
 * intent, loads its PhoneBean and a WhiteListState, and shows the current choices. Mode changes
 * live in permissionState, and list edits are pending changes kept by the session's media loader.
 * Leaving the screen merges those changes into the stored list of type 1 and sends it with
 * syncPhoneContacts. The result comes back as a broadcast, and a 5-second timer shows a failure
 * dialog if none arrives.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.WhiteBlackListTable;
import app.session.UserSession;
import app.phone.number.TelviVexSetterImpl;
import app.phone.number.PhoneBeanHandler;
import j.a.a.g.r0.filter.WhiteListState;
import j.a.a.g.r0.filter.entry.FilterEntry;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * 联系人权限设置
 */

public class PrivateContactPermissionActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Used only when the voicemail option is picked, to call unbindPhone; the save path builds its
     * own TelviVexSetterImpl.
     */
    private PhoneBeanHandler privateSyncer;//提供绑定电话等操作
    /**
     * Shared with the rest of the session through putWhiteListState, keyed by phoneNumber.
     */
    private WhiteListState permissionState; //保存绑定前初始状态以及绑定后状态
    /**
     * Row loaded in initServices; its priority and useVoicemail fields are edited in place by
     * onClick and written back on exit.
     */
    private PhoneBean phoneBean;
    private String phoneNumber;
    private RelativeLayout selectNumberLayout;
    private RelativeLayout anyoneLayout;
    private RelativeLayout listLayout;
    private ImageView blockVoicemailImageView;
    private ImageView blockRejectImageView;


    @Override
    public void onBackPressed() {
        // Back goes through the same save flow as the title bar back button, so the activity is
        // not finished here; finish happens on success, cancel or a missing bean.
        confirmAndExit();
    }

    private void confirmAndExit() {
        //只要有任何一个修改点击退出，都要重新绑定号码
        if (isSpecifiedListEmpty()) {
            // The warning is shown first, but selectAnyone runs at once, so when the user taps OK
            // the save sends the list with everyone mode already set.
            showEmptyListWarning();
            selectAnyone();
        } else {
            showProgressAndSave();
        }
        // Writes phoneBean to the table right away, before the server answers, so the priority and
        // voicemail choices are stored even if the save later fails.
        TelviVexTableOperation.updatePhoneNumberSettings(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
    }

    private void selectAnyone() {
        anyoneLayout.getChildAt(1).setVisibility(View.VISIBLE);
        selectNumberLayout.getChildAt(1).setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        // The two flags are always set as a pair here, which keeps at most one mode active after
        // this call.
        permissionState.setEveryoneEnabled(true);
        permissionState.setSpecifyEnabled(false);
    }

    private void toggleSelectNumber() {
        // Tapping the select-number row when it is already on does not leave both modes off; it
        // falls back to everyone.
        if (permissionState.isSpecifyEnabled()) {
            selectAnyone();
        } else {
            anyoneLayout.getChildAt(1).setVisibility(View.GONE);
            permissionState.setEveryoneEnabled(false);
            // In this branch isSpecifyEnabled() is false, so this sets it to true.
            permissionState.setSpecifyEnabled(!permissionState.isSpecifyEnabled());
            refreshSelectNumberView();
            refreshListView();
        }
    }


    private void refreshAnyoneView() {
        if (permissionState.isEveryoneEnabled()) {
            // Child 1 of each option layout is treated as its check mark.
            anyoneLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            anyoneLayout.getChildAt(1).setVisibility(View.GONE);
        }
    }

    private void refreshListView() {
        if (permissionState.isSpecifyEnabled()) {
            listLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.GONE);
        }
    }

    private void refreshSelectNumberView() {
        if (permissionState.isSpecifyEnabled()) {
            selectNumberLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            selectNumberLayout.getChildAt(1).setVisibility(View.GONE);
        }
    }

    private void createProgressDialog() {
        // dialog is inherited from the base class; it is not cancelable, so it stays up until the
        // receiver, the timeout task or the retry path handles it.
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }

    private void initServices() {
        phoneNumber = getIntent().getStringExtra("phone_number");
        permissionState = new WhiteListState(this, phoneNumber);

        UserSession.getInstance().getMediaLoader().putWhiteListState(phoneNumber, permissionState);
        // Looks up the bean by current user id and phone number; if none exists, finish() is
        // called and onCreate returns before initViews.
        phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneNumber);
        if (phoneBean == null) {
            finish();
        }
        privateSyncer = new TelviVexSetterImpl();
    }

    private void initViews() {
        anyoneLayout = (RelativeLayout) findViewById(R.id.private_call_anyone_relativelayout);
        selectNumberLayout = (RelativeLayout) findViewById(R.id.private_call_select_number_relativelayout);
        listLayout = (RelativeLayout) findViewById(R.id.private_call_list_relativelayout);
        // Runs before the block image views are looked up, since refreshAllViews only touches the
        // three option layouts.
        refreshAllViews();
        blockVoicemailImageView = (ImageView) findViewById(R.id.private_block_call_voicemail_imageview);
        blockRejectImageView = (ImageView) findViewById(R.id.private_block_call_reject_imageview);
        // Priority 0 marks the voicemail option and any other value marks the reject option, the
        // same mapping onClick writes back.
        if (phoneBean.priority == 0) {
            blockVoicemailImageView.setVisibility(View.VISIBLE);
            blockRejectImageView.setVisibility(View.GONE);
        } else {
            blockVoicemailImageView.setVisibility(View.GONE);
            blockRejectImageView.setVisibility(View.VISIBLE);
        }
    }


    private boolean isSpecifiedListEmpty() {
        // Everyone mode never needs a list, so it counts as not empty.
        if (permissionState.isEveryoneEnabled()) {
            return false;
        } else {
            //获取当前白名单
            ArrayList<FilterEntry> list = WhiteBlackListTable.getWhiteBlackList(1, phoneNumber);
            //获取界面上修改的差异，还没保存的差异
            ArrayList<FilterEntry> differentList = UserSession.getInstance().getMediaLoader().getChanges(1, phoneNumber);
            // Replays the unsaved edits on the stored list. Example: stored [A], changes [add B,
            // delete A] gives [B], so the result is false.
            if (differentList != null && differentList.size() > 0) {
                for (FilterEntry d : differentList) {
                    //有新增
                    if (d.getStatus() == 1) {
                        list.add(d);
                    }
                    //有删除
                    else {
                        for (int i = 0; i < list.size(); i++) {
                            FilterEntry data = list.get(i);
                            // A delete matches on specified number plus country code, and only the
                            // first matching entry is removed.
                            if (data.getSpecifyPhoneNumber().equals(d.getSpecifyPhoneNumber())
                                    && data.getCountryCode().equals(d.getCountryCode())) {
                                list.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
            if (list == null || list.isEmpty()) {
                return true;
            }
            return false;
        }
    }


    //保证最后必须要选择一种模式，防止用户将指定号码列表中的所有号码删除
    private boolean ensureModeSelected() {
        // Covers a state where both flags are off; selectAnyone then refreshes the views itself,
        // so refreshAllViews skips its own refresh.
        if (!permissionState.isEveryoneEnabled() && !permissionState.isSpecifyEnabled()) {
            selectAnyone();
            return false;
        }
        return true;
    }


    private void registerSaveReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerReceiver(setParamReceiver, filter);
    }

    private void unregisterSaveReceiver() {
        if (setParamReceiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is caught so onDestroy can still finish. The field is nulled only after a
                // successful unregister.
                unregisterReceiver(setParamReceiver);
                setParamReceiver = null;
            } catch (IllegalArgumentException e) {
                return;
            }
        }
    }

    private BroadcastReceiver setParamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The intent filter only admits this action, so every broadcast that reaches here
            // takes one of the two branches below.
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int tag = intent.getIntExtra("command_tag", 0);
                // Command tag 8 with errCode 0 ends the save: pending state and changes are
                // committed only if the progress dialog was still showing, meaning the timeout had
                // not fired, and the screen finishes either way.
                if (tag == 8 && intent.getIntExtra("errCode", -1) == 0) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        UserSession.getInstance().getMediaLoader().updateState(phoneNumber, 1);
                        UserSession.getInstance().getMediaLoader().clearChanges(phoneNumber);
                    }
                    finish();
                } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    // Any other broadcast with this action (another tag, or a nonzero errCode)
                    // writes phoneBean again when the param_staus extra is true.
                    boolean status = intent.getBooleanExtra("param_staus", false);
                    if (status) {
                        TelviVexTableOperation.updatePhoneNumberSettings(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
                    }
                }
            }
        }
    };

    //超时任务，如果保存命令5秒后没有返回，使用该任务显示保存失败对话框
    private Timer timer = new Timer();

    class SaveTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread. The check on isShowing means a success
            // broadcast that already dismissed the dialog stops the failure prompt.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                showSaveFailedDialog();
            }
        }
    }

    private void showSaveFailedDialog() {
        // Posted to the UI thread because the caller, SaveTimeoutTask, runs on the Timer thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog alert = new MessageDialog(PrivateContactPermissionActivity.this);
                alert.setTitle(R.string.info);
                alert.setMessage(R.string.private_number_save_black_white_list_failed);
                alert.setPositiveButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling drops the unsaved list edits and leaves without saving.
                        UserSession.getInstance().getMediaLoader().clearChanges(phoneNumber);
                        finish();
                    }

                });
                alert.setNegativeButton(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                        // Retry re-reads the bean and the changes and schedules a new 5-second
                        // timeout.
                        saveContactPermission();
                    }
                });
                alert.show();
            }
        });
    }

    private void showProgressAndSave() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        saveContactPermission();
    }

    private void saveContactPermission() {
        // Reloads the bean by user and number instead of using the field; if none exists, nothing
        // is sent and no timeout is scheduled.
        PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneNumber);
        if (phoneBean == null) return;
        ArrayList<FilterEntry> bigList = WhiteBlackListTable.getWhiteBlackList(1, phoneNumber);
        // The stored list is cloned so the loop can remove from the copy while it iterates the
        // original.
        ArrayList<FilterEntry> newBigList = (ArrayList<FilterEntry>) bigList.clone();
        ArrayList<FilterEntry> differentList = UserSession.getInstance().getMediaLoader().getChanges(1, phoneNumber);
        //删除旧名单中有，但是新名单中没有的
        for (FilterEntry d : differentList) {
            boolean flag = false;
            for (FilterEntry f : bigList) {
                if (f.equals(d)) {
                    //如果新名单中有重复的，则旧名单一定要删除
                    if (2 == d.getStatus()) {
                        newBigList.remove(f);
                    }
                    flag = true;
                }
            }
            //新名单中不存在，但是新名单在维护，旧名单中一定要负责增加
            if (!flag) {
                if (1 == d.getStatus()) {
                    newBigList.add(d);
                }
            }
        }
        // The list of type 2 is read unchanged and sent with the merged list, so a save never
        // edits it.
        ArrayList<FilterEntry> blackList = WhiteBlackListTable.getWhiteBlackList(2, phoneNumber);
        new TelviVexSetterImpl().syncPhoneContacts(phoneBean, newBigList, blackList, 1, true);
        // If no success broadcast arrives within 5000 ms, SaveTimeoutTask dismisses the dialog and
        // offers cancel or retry.
        timer.schedule(new SaveTimeoutTask(), 5000);
    }

    private void showEmptyListWarning() {
        MessageDialog alert = new MessageDialog(this);
        alert.setTitle(R.string.warning);
        alert.setMessage(R.string.private_number_specify_number_list_empty_alert);
        alert.setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button saves; by now confirmAndExit has already switched the state
                // to everyone.
                showProgressAndSave();
            }
        });
        alert.show();
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                confirmAndExit();
                break;
            case R.id.private_call_anyone_relativelayout:
                selectAnyone();
                break;
            case R.id.private_call_select_number_relativelayout:
                toggleSelectNumber();
                break;
            case R.id.private_call_list_relativelayout:
                intent.setClass(PrivateContactPermissionActivity.this, PrivateSetNumListActivity.class);
                // Passes on the number this screen was opened with, plus type 1. Edits made there
                // come back as pending changes in the media loader, not as an activity result.
                intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.private_block_call_voicemail_relativelayout:
                blockVoicemailImageView.setVisibility(View.VISIBLE);
                blockRejectImageView.setVisibility(View.GONE);
                phoneBean.priority = 0;
                // unbindPhone is called only when useVoicemail actually changes to 1, so tapping
                // the option again sends nothing.
                if (phoneBean.useVoicemail != 1) {
                    phoneBean.useVoicemail = 1;
                    privateSyncer.unbindPhone(1, phoneBean);
                }
                break;
            case R.id.private_block_call_reject_relativelayout:
                blockVoicemailImageView.setVisibility(View.GONE);
                blockRejectImageView.setVisibility(View.VISIBLE);
                // Only the in-memory bean changes here; it reaches the table when the user leaves,
                // through confirmAndExit.
                phoneBean.priority = 1;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_contact_permit);
        // The receiver is registered before initServices, so it is registered even when a missing
        // bean makes initServices call finish(); onDestroy unregisters it in both cases.
        registerSaveReceiver();
        setCommonTitle(getString(R.string.private_contact_permission));
        createProgressDialog();
        initServices();
        // Skips view setup, so the option layouts and image views stay null while the finishing
        // activity closes.
        if (phoneBean == null) {
            return;
        }
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSaveReceiver();
        // Cancels the timer so a pending timeout does not fire on a destroyed activity.
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void refreshAllViews() {
        if (ensureModeSelected()) {
            refreshAnyoneView();
            refreshSelectNumberView();
            refreshListView();
        }
    }
}
