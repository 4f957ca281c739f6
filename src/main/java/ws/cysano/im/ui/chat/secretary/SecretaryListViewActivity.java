/*
 * Shows the stored secretary messages, lets the user switch the secretary on or off, and routes
 * taps on messages to other screens by each message's statusCode. onCreate builds the views and
 * stores the screen orientation in the shared spareHeight. It then loads the messages from
 * SecretaryDao into a SecretaryListAdapter, marks them all read, and registers for the
 * "action_update_secretary" broadcast, which reloads the list. The secretaries field and the
 * adapter are used by the receiver, the title toggle and the long-press delete dialog; each
 * replaces or edits the list and hands it back to the adapter. The chat background is applied when
 * the window attaches and again on every later focus change.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import j.a.a.g.model.NumberInfo;
import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SecretaryDao;
import app.telvivex.db.SettingTable;
import app.chat.background.ChatBackgroundLoader;
import app.chat.secretary.SecretaryAlarms;
import app.chat.secretary.SecretaryListAdapter;
import app.chat.secretary.SecretaryMessage;
import app.chat.util.MessageAlertHelper;
import app.chat.util.ScreenScale;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.util.TelviVexUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.gift.ChooseFriendToUseActivity;
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.others.ChangeLogoSetActivity;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.PrivateFilterActivity;
import ws.cysano.im.ui.telvivex.TelviVexHelpActivity;
import ws.cysano.im.ui.telvivex.VoiceMailSetActivity;
import ws.cysano.im.ui.subs.SubsPayFailedTipSecretaryActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import static app.chat.util.ChatBackgroundLoader.spareHeight;

public class SecretaryListViewActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    // UI
    public ListView listView;
    public LinearLayout contentLayout;
    public LinearLayout.LayoutParams contentLayoutParams;
    public SecretaryListAdapter adapter;
    public RelativeLayout contentRelativeLayout;
    public RelativeLayout rightTitleLayout;// top right layout
    public TextView rightTitleText;// top right text

    public AlertDialog dialog;
    /**
     * Becomes false after the first focus change; that first change does not reload the background
     * because onAttachedToWindow has already applied it.
     */
    public boolean firstFocus = true;// first had focus
    public boolean hasLoaded = false;

    public int layoutWidth;// max width of layout
    public int displayWidth;// max width of display
    public int displayHeight;// max height of display

    public boolean secretaryEnabled;// if secretary enabled
    public ArrayList<SecretaryMessage> secretaries;// messages list

    /**
     * Saves the switch state through SecretaryAlarms on every change; it leaves secretaryEnabled
     * and the title text untouched.
     */
    public CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {
        public void onCheckedChanged(CMCheckBox cmCheckBox, boolean isChecked) {
            SecretaryAlarms.setSecretarySwitch(SecretaryListViewActivity.this, isChecked);
        }
    };

    // event for click secretary item
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Expects the clicked view's tag to be the SecretaryMessage it shows.
            SecretaryMessage item = (SecretaryMessage) v.getTag();
            handleItemAction(item);
        }
    };

    /**
     * Maps a message's statusCode to an action, mostly opening another activity; codes not listed
     * here do nothing. Several codes share a target: 8, 116 and 118 all open
     * AdvancedVersionActivity.
     */
    public final void handleItemAction(SecretaryMessage msg) {
        int code = msg.statusCode;

        switch (code) {
            case 5:// security setting
                startActivity(new Intent(this, SecuritySettingsActivity.class));
                break;

            case 3:// setting email
                startActivity(new Intent(this, EmailSetActivity.class));
                break;

            case 4:// lock chat
                startActivity(new Intent(this, ChatLockIllustrateActivity.class));
                break;
            case 6:
                MessageDialog dialog = new MessageDialog(this);
                // Shows a single-button notice with an empty title, and the OK button has no
                // listener.
                dialog.setTitleText("");
                dialog.setMessage(R.string.secretary_msg6_notify2);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();

                break;

            case 8:// advanced version
                startActivity(new Intent(this, AdvancedVersionActivity.class));
                break;

            case 116:
            case 118: {
                startActivity(new Intent(this, AdvancedVersionActivity.class));
                break;
            }

            // For these codes senderName is used as the phone number. Nothing happens while
            // TelviVexUtil.isFeatureSupported returns true.
            case 105:
            case 106:
            case 109:
            case 110:
            case 113: {
                if (TelviVexUtil.isFeatureSupported(this)) {
                    return;
                }
                String phoneNumber = msg.senderName;
                // The current user id, turned into a string, is used with the number to look up
                // the active phone record; checkNetworkState runs only when one is found.
                String userId = UserSession.getInstance().getCurrentUserId() + "";
                PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(userId,phoneNumber);
                if (phoneBean != null) {
                    TelviVexUtil.checkNetworkState(this, phoneBean);
                }
                break;
            }

            case 125:
                startActivity(new Intent(this, ChangeLogoSetActivity.class));
                break;

            case 120:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case 121:
                // Opens ConfirmEmailActivity only when hasSuperPassword is false and
                // isSettingSuperPassword is true; every other combination opens MyAccountActivity.
                boolean isSuperPwdSet = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);
                boolean beginSetSuperPwd = SettingTable.getBooleanSetting(PreferenceStore.isSettingSuperPassword, this);
                if (!isSuperPwdSet && beginSetSuperPwd) {
                    startActivity(new Intent(this, ConfirmEmailActivity.class));
                } else {
                    startActivity(new Intent(this, MyAccountActivity.class));
                }

                break;

            case 111: {
                // Without the premium purchase, the upgrade dialog appears instead of the
                // voicemail screen; the voicemail screen gets senderName as phone_number.
                if (!PremiumFeatures.isPremiumPurchased()) {
                    showPremiumDialog();
                } else {
                    Intent intent1 = new Intent(this, VoiceMailSetActivity.class);
                    intent1.putExtra("phone_number", msg.senderName);
                    startActivity(intent1);
                }
                break;
            }
            case 112: {
                // senderName is passed to the private filter screen as phone_number.
                Intent intent2 = new Intent(this, PrivateFilterActivity.class);
                intent2.putExtra("phone_number", msg.senderName);
                startActivity(intent2);
                break;
            }

            case 114:
                startActivity(new Intent(this, ChooseFriendToUseActivity.class));
                break;
            case 115:
            case 117: {

                startActivity(new Intent(this, AppLockManagerActivity.class));
            }
            break;

            case 127:
            case 128:

                AnalyticsReporter.sendLogEvent(this, "Private Number", "see private number help from secretry", null, 0L);
                startActivity(new Intent(this, TelviVexHelpActivity.class));

                break;
            case 130:
            case 131: {
                // Code 130 opens feedback with feedback_issue_id 13, and 131 opens the
                // payment-failed tip screen.
                if (130 == code) {
                    Intent intent3 = new Intent();
                    intent3.setClass(SecretaryListViewActivity.this, FeedbackActivity.class);
                    intent3.putExtra("feedback_issue_id", 13);
                    startActivity(intent3);
                } else {
                    startActivity(new Intent(this, SubsPayFailedTipSecretaryActivity.class));
                }

            }
            break;

        }
    }

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On an update the messages are read again, given to the adapter, and the list moves
            // to its end. They are marked read, and the bottom count broadcast is sent, only when
            // some view in this window has focus; otherwise they stay unread.
            if ("action_update_secretary".equals(intent.getAction())) {
                if (secretaries != null) {
                    secretaries.clear();
                }
                secretaries = SecretaryDao.getMessages(SecretaryListViewActivity.this);
                adapter.setItems(secretaries);
                listView.setSelection(listView.getCount());

                if (getCurrentFocus() != null) {
                    SecretaryDao.markAllRead(SecretaryListViewActivity.this);

                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, SecretaryListViewActivity.this);
                }
            }
        }
    };

    /**
     * Needs initViews to have run first, because it uses listView and rightTitleText. The display
     * size is passed to the adapter, and every loaded message is marked read once the list is
     * filled.
     */
    public final void setupList() {
        Display dispaly = getWindowManager().getDefaultDisplay();
        displayWidth = dispaly.getWidth();
        displayHeight = dispaly.getHeight();

        secretaryEnabled = SecretaryAlarms.isSwitchOn(this);

        updateTitleText();// update top right title

        secretaries = SecretaryDao.getMessages(this);
        adapter = new SecretaryListAdapter(secretaries, this, displayWidth, displayHeight);
        adapter.setItemLongClickListener(this);
        adapter.setItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Selecting position getCount moves the list to its last rows.
        listView.setSelection(listView.getCount());// set select position
        adapter.notifyDataSetChanged();

        SecretaryDao.markAllRead(this);
    }

    // init view of secretary list
    public final void initViews() {
        contentRelativeLayout = (RelativeLayout) findViewById(R.id.chat_secretary_content_relativelayout);
        listView = (ListView) findViewById(R.id.chat_secretary_list_view);
        contentLayout = (LinearLayout) findViewById(R.id.chat_secretary_content);
        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        rightTitleText = (TextView) findViewById(R.id.common_title_right_tv);

        // Tapping the top-right area plays the default ringtone, flips and saves the switch,
        // updates the text, and records the change as a new message with code 107 when turned on
        // or 108 when turned off. A ringtone failure is only printed, so the toggle still goes
        // ahead.
        rightTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MessageAlertHelper messageAlerter = new MessageAlertHelper();
                try {
                    messageAlerter.playDefaultRingtone(SecretaryListViewActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // update top right text
                secretaryEnabled = !secretaryEnabled;
                SecretaryAlarms.setSecretarySwitch(
                        SecretaryListViewActivity.this, secretaryEnabled);
                updateTitleText();


                Resources res = getResources();
                long insertId = 0;

                if (secretaryEnabled) {
                    insertId = SecretaryDao.insertMessage(SecretaryListViewActivity.this,
                            res.getString(R.string.secretary_tip_on),
                            3, 0, 107, "");
                } else {
                    insertId = SecretaryDao.insertMessage(SecretaryListViewActivity.this,
                            res.getString(R.string.secretary_tip_off),
                            3, 0, 108, "");
                }

                // The list is read again so the new status message appears.
                secretaries = SecretaryDao.getMessages(SecretaryListViewActivity.this);
                adapter.setItems(secretaries);
                listView.setSelection(listView.getCount());

                // insertId stays 0 unless insertMessage returned a non-zero id. Only then is that
                // row updated, with a SecretaryMessage that carries just the id and extraValue 1.
                if (0 != insertId) {
                    SecretaryMessage secretaryMessage = new SecretaryMessage();
                    secretaryMessage.id = insertId;
                    secretaryMessage.extraValue = 1;
                    SecretaryDao.updateState(SecretaryListViewActivity.this, secretaryMessage);
                }
            }
        });

        // Stretches the content area to the full display width.
        contentLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        Display dispaly = getWindowManager().getDefaultDisplay();
        layoutWidth = dispaly.getWidth();
        contentLayoutParams.width = layoutWidth;
    }

    /**
     * Takes the current user's personal setting label as the background key, or
     * R.drawable.chat_background_01 when the setting or its label is null, and applies it to
     * contentRelativeLayout.
     */
    public final void loadBackground() {
        NumberInfo personalSetting = ChatPersonalSettings
                .getOrCreate(SecretaryListViewActivity.this, UserSession.getOrCreate(SecretaryListViewActivity.this).getCurrentUserId());
        String mCurrentBackgroundKey = "R.drawable.chat_background_01";
        if (null != personalSetting) {
            mCurrentBackgroundKey = personalSetting.label;
            if (null == mCurrentBackgroundKey) {
                mCurrentBackgroundKey = "R.drawable.chat_background_01";
            }
        }

        ChatBackgroundLoader mBackgroundLoader = new ChatBackgroundLoader(contentRelativeLayout, this);
        mBackgroundLoader.applyBackground(mCurrentBackgroundKey);
    }

    /**
     * The dialog is made non-cancelable. Upgrade opens AdvancedVersionActivity, and Cancel's
     * listener does nothing.
     */
    public final void showPremiumDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.notifications_set_hint);
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecretaryListViewActivity.this, AdvancedVersionActivity.class);
                startActivity(intent);
            }
        });

        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dialog.show();
    }

    // On secretary status changed, should update the top right title and button text
    public final void updateTitleText() {
        if (secretaryEnabled) {
            rightTitleText.setText(R.string.secretary_top_right_on_textview);
        } else {
            rightTitleText.setText(R.string.secretary_top_right_off_textview);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadBackground();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                SecretaryMessage msg = (SecretaryMessage) v.getTag();
                msg.getMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.chat_secretary);
        // Stores the orientation in the shared spareHeight, which background code compares with
        // Configuration.ORIENTATION_LANDSCAPE; in this class it is set only here.
        spareHeight = getResources().getConfiguration().orientation;
        setCommonTitle(getString(R.string.cysano_team));
        initViews();
        setupList();
        // Registered here and unregistered in onDestroy, so list updates arrive for the whole life
        // of the activity, including while it is in the background.
        registerReceiver(updateReceiver, new IntentFilter("action_update_secretary"));

        ScreenScale.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A delete dialog still showing is dismissed so its window does not outlive the activity.
        unregisterReceiver(updateReceiver);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Offers the chat_delete items for the pressed message. Choosing the first sets that
        // message's pre2 field to -1 in storage, removes it from the in-memory list and refreshes
        // the adapter.
        final SecretaryMessage message = (SecretaryMessage) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(R.array.chat_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            SecretaryDao.updateField(
                                    SecretaryListViewActivity.this, message.id,
                                    -1, "pre2");
                            secretaries.remove(message);

                            adapter.setItems(secretaries);
                            listView.setSelection(listView.getCount());

                            SecretaryListViewActivity.this.dialog = null;
                        }
                    }
                });
        builder.create();
        // The shown dialog is kept in the field so onDestroy can dismiss it.
        dialog = builder.show();

        if (null != dialog) {
            dialog.setCanceledOnTouchOutside(true);
        }

        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Skips only the first focus change, since onAttachedToWindow has just loaded the
        // background; later changes reload it.
        if (!firstFocus) {
            loadBackground();
        }
        firstFocus = false;
        super.onWindowFocusChanged(hasFocus);
    }
}
