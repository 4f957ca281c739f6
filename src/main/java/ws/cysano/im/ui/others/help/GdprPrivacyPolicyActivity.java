/*
 * Shows the GDPR privacy settings screen: a checkbox for information collection with a tappable
 * privacy-policy link, and a row that starts account deactivation. Both routes end in the
 * deactivation dialog. That dialog scans local albums, private-key files and TelviVex state to
 * pick its wording, then asks for either the super password or the login password, depending on a
 * stored setting. A super-password check either goes to the server through the client instance,
 * with the answer coming back as a broadcast that verifyReceiver handles while the activity is
 * resumed, or runs locally against key files with a stored failure counter and a one-hour lockout.
 * A successful check for an account whose resolved role is 0 opens DestroyAccountActivity.
 */
package ws.cysano.im.ui.others.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.PasswordTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import user.profile.FileRecord;
import app.crypto2.KeyLookup;
import app.config2.StoragePaths;
import app.call.intercept.BroadcastSender;
import app.chat.util.NetworkErrorHelper;
import app.ui.dialog.MessageDialog;
import app.util.locale.DialogUtil;
import app.util.TextUtil;
import app.util.LoadingDialog;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.DateUtil;
import app.util.PremiumDialogs;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.DestroyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

/**
 * Acts as its own click listener for the back row, the checkbox and the deactivate row. The state
 * of the dialog flow (flags, counters, pending password) lives in fields so the broadcast receiver
 * and the dialog callbacks can share it.
 */
public class GdprPrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
    private TextView collectInfoTextView;
    private RelativeLayout deactivateLayout;
    private CMCheckBox collectInfoCheckBox;

    private LoadingDialog loadingDialog = null;

    /**
     * Singletons fetched in initViews. jucore is used again in onPause, and clientInstance
     * supplies the MD5 digest and email-verification calls used by verifySuperPassword.
     */
    private UserSession userManager;
    private Jucore jucore;
    private IClientInstance clientInstance;

    /**
     * Rebuilt on every loadUserData call from two authority queries; albumCount is its size.
     */
    private ArrayList<AlbumData> albums;
    private int albumCount;
    private boolean hasNoUserData = true; // 标记用户是否无任何数据
    /**
     * Read once in initViews from the hasSuperPassword setting and passed to the lockout warning
     * dialog; showPasswordDialog re-reads that setting instead of using this copy.
     */
    private boolean hasAccount;
    /**
     * Set to true just before a super-password check is sent from dialog type 0. The receiver's
     * success branch reads it to choose between DestroyAccountActivity and
     * SetSuperPasswordActivity, then clears it.
     */
    private boolean isSettingSuperPassword = false;
    private String pendingPassword; // 等待验证的密码
    private String loginMode;// super,local
    private String savedAccount;

    public static String TAG = "GdprPrivacyPolicyActivity";
    /**
     * Hours shown in the STATE_RESET dialog, rounded up from the broadcast's seconds value.
     */
    private int leftHours;
    /**
     * Taken from the broadcast's extra_left_time extra; it chooses between STATE_LOCKED and
     * STATE_WARNING and is printed in their text.
     */
    private int remainingTries;
    /**
     * Role of the current user as resolved in initViews; 0 lets a verified password lead straight
     * to DestroyAccountActivity.
     */
    public int accountStatus;

    /**
     * Extra dialog types for showDialogByType, beside the plain types 0 and 1. They are final with
     * constant initialisers, which lets them serve as switch case labels, and their values must
     * stay distinct from 0 and 1.
     */
    private final int STATE_LOCKED = 7;
    private final int STATE_WARNING = 8;
    private final int STATE_RESET = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_privacy_policy);
        setCommonTitle(getString(R.string.privacy_policy_setting));

        initViews();
    }

    /**
     * Reads the session, account status, bound email and hasSuperPassword once per onCreate. None
     * of these is refreshed when the user returns from another screen; only showPasswordDialog
     * re-reads the setting.
     */
    private void initViews() {
        userManager = UserSession.getInstance();

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        accountStatus = userManager.resolveUserRole(userManager.getCurrentUser(), this);
        savedAccount = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        loadingDialog = new LoadingDialog(this);

        hasAccount = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);

        collectInfoCheckBox = (CMCheckBox) findViewById(R.id.gdpr_pp_collect_info_checkbox);
        deactivateLayout = (RelativeLayout) findViewById(R.id.gdpr_pp_deactivate_relativelayout);

        collectInfoCheckBox.setOnClickListener(this);
        // The checkbox starts checked. Tapping it only routes to showCloseCollectDialog through
        // onClick; no setting is written here.
        collectInfoCheckBox.setChecked(true);
        deactivateLayout.setOnClickListener(this);


        initPrivacyText();
    }


    /**
     * Builds the text as tip, space, policy phrase, full stop, where only the policy phrase
     * carries a clickable span that opens WebViewActivity.
     */
    private void initPrivacyText() {

        collectInfoTextView = (TextView) findViewById(R.id.gdpr_pp_collect_info_textview);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String firstPart = getString(R.string.gdpr_info_collect_tip);
        spannableStringBuilder.append(firstPart).append(" ");
        SpannableString secondPart = new SpannableString(getResources().getString(R.string.gdpr_dialog_privacy_policy));
        int secondPartLength = secondPart.length();
        ClickListenerSpan privacyStatement = new ClickListenerSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // The extra is passed as the string "3", so the receiving side has to read it as a
                // string extra.
                i.putExtra("type", "3");
                i.setClass(GdprPrivacyPolicyActivity.this, WebViewActivity.class);
                startActivity(i);
            }
        });
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when the full stop is appended
        // right after it, so the period is not part of the link.
        secondPart.setSpan(privacyStatement, 0, secondPartLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(secondPart);
        spannableStringBuilder.append(".");
        collectInfoTextView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView does not pass touches to a ClickableSpan, and
        // the link would not respond.
        collectInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adapts a View.OnClickListener into a ClickableSpan. ClickableSpan's abstract onClick(View)
     * has the same signature as the listener's, so the one override satisfies both types.
     */
    private class ClickListenerSpan extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener listener;

        public ClickListenerSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v);
        }
    }

    /**
     * Called from onResume and paired with unregisterReceiver in onPause, so broadcasts arrive
     * only while the activity is in the foreground; a server reply that arrives while it is paused
     * is not seen. Only the VERIFY action is acted on in onReceive; the other two actions are
     * received and fall through.
     */
    private void registerVerifyReceiver() {
        IntentFilter verifyFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        verifyFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        verifyFilter.addAction(BroadcastSender.ACTION_BE_DEACTIVATED);
        registerReceiver(verifyReceiver, verifyFilter);
    }

    // 加载用户数据以判断是否有联系人、相册、私钥等
    private void loadUserData() {
        int userId = userManager.getCurrentUserId();
        userManager.getFriendList().size();
        HiddenContactDao2.hasContactsForAuthority(this, userId);

        // Albums under authorities "1" and "4" are merged, so albumCount is the sum of both
        // queries.
        albums = AlbumDataTableOperation.listAlbumsByAuthority("" + userId, "1", this);
        albums.addAll(AlbumDataTableOperation
                .listAlbumsByAuthority("" + userId, "4", this));
        albumCount = albums.size();

        // Private-key files sit in a per-user folder named by appending the user id to
        // privateKeyPath, and only files matching the ".manifest" filter are counted.
        File folder = new File(StoragePaths.privateKeyPath + String.valueOf(userId));
        int privateKeyFilesCount = FileUtils.countFiles(folder, ".manifest");
        PasswordTableOperation
                .queryPasswordCount(String.valueOf(userId), this);
        boolean haveTelviVex = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(userId));

        // Any one of the three is enough to mark the user as having data. The flag is only ever
        // cleared here and never set back to true in this class.
        if (albumCount > 0 ||
                privateKeyFilesCount > 0 || haveTelviVex) {
            hasNoUserData = false;
        }
    }

    /**
     * First step of the checkbox route: confirming moves on to the same deactivation dialog the
     * deactivate row opens, and Cancel, with a null listener, just closes.
     */
    private void showCloseCollectDialog() {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitleText(getString(R.string.gdpr_close_collect_info_dialog_title));
        messageDialog.setMessageText(getString(R.string.gdpr_close_collect_info_content));
        messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeactivateDialog();
            }
        });


        messageDialog.setNegativeButton(R.string.cancel, null);
        messageDialog.show();
    }

    /**
     * Re-runs loadUserData each time the dialog opens so the message matches the current data. The
     * two branches differ only in the message text, and both continue to showPasswordDialog.
     */
    private void showDeactivateDialog() {
        loadUserData();
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitleText(getString(R.string.gdpr_deactivate_dialog_title));
        if (hasNoUserData) {
            messageDialog.setMessageText(getString(R.string.gdpr_deactivate_dialog_content_no_number));
            messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPasswordDialog();
                }
            });
            messageDialog.setNegativeButton(R.string.cancel, null);
            messageDialog.show();
        } else {
            messageDialog.setMessageText(getString(R.string.gdpr_deactivate_dialog_content));
            messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPasswordDialog();
                }
            });
            messageDialog.setNegativeButton(R.string.cancel, null);
            messageDialog.show();
        }
    }

    /**
     * Re-reads hasSuperPassword at tap time. Type 0 asks for the super password and goes through
     * verifySuperPassword; type 1 asks for the login password and is checked locally by
     * isPasswordValid.
     */
    private void showPasswordDialog() {
        if (SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this)) {
            showDialogByType(0);
        } else {
            showDialogByType(1);
        }
    }

    /**
     * Handles the server's reply to a super-password verification. For every VERIFY broadcast the
     * loading dialog shown before the request is closed first. A missing errCode reads as -1 and,
     * like any unlisted code, changes nothing else.
     */
    private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(action)) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // A success that follows the deactivation prompt (flag set in dialog type
                        // 0) opens DestroyAccountActivity only when accountStatus is 0; any other
                        // status just clears the flag. A success without the flag opens
                        // SetSuperPasswordActivity in "modifypwd" mode.
                        if (isSettingSuperPassword) {
                            isSettingSuperPassword = false;
                            if (accountStatus == 0) {
                                Intent i = new Intent();
                                i.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                                startActivity(i);
                            }
                        } else {
                            Intent i = new Intent(GdprPrivacyPolicyActivity.this, SetSuperPasswordActivity.class);
                            i.putExtra("from", "modifypwd");
                            startActivity(i);
                        }
                        break;
                    // A count of 3 or more shows STATE_LOCKED, and 1 or 2 shows STATE_WARNING. A
                    // count of 0, or a missing extra (-1), shows no dialog. For example,
                    // extra_left_time 2 gives the warning dialog with the reset-password button.
                    case 80853:
                        remainingTries = intent.getIntExtra("extra_left_time", -1);
                        if (remainingTries >= 3) {
                            showDialogByType(STATE_LOCKED);
                        } else if (remainingTries >= 1) {
                            showDialogByType(STATE_WARNING);
                        }
                        loginMode = "super";
                        break;
                    case 80866:
                        // Seconds are rounded up to whole hours: 5400 gives 1.5 and shows 2, 3600
                        // shows 1, and a missing extra (-1) rounds to 0.
                        int timeLeftInSec = intent.getIntExtra("extra_left_hour", -1);
                        leftHours = (int) Math.ceil((double) timeLeftInSec / 3600);
                        showDialogByType(STATE_RESET);
                        loginMode = "super";
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Builds and shows one dialog per type: 0 is the super-password prompt, 1 the login-password
     * prompt, and STATE_LOCKED, STATE_WARNING and STATE_RESET are the server-side warnings. Any
     * other value falls to default and shows nothing. It returns early on a finishing activity,
     * because showing a dialog there can fail with a bad window token.
     */
    public void showDialogByType(final int type) {
        if (this.isFinishing()) {
            return;
        }
        switch (type) {
            case 0:
                final MessageDialog dialog2 = new MessageDialog(this);
                String message;

                // Title and forgot-password link use the rewrite_ strings when SuperPasswordHelper
                // reports a super password, and the plain strings otherwise; the same split
                // repeats in the warning cases.
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog2.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    dialog2.setLinkMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    dialog2.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    dialog2.setLinkMessage(getString(R.string.Key_5216_forget_master_password));
                }
                final EditText editText = dialog2.showPasswordEdit();

                // Tapping the message area opens the reset flow in "resetpwd" mode and closes the
                // prompt.
                dialog2.messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivity(intent);
                        dialog2.dismiss();
                    }
                });
                // Not cancelable, so the prompt closes only through its buttons or the
                // message-area tap.
                dialog2.setCancelable(false);
                dialog2.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = editText.getText().toString();
                        // Empty input sends nothing. With no network the handler returns and the
                        // dialog stays open. Otherwise the mode, the password and the flag are
                        // recorded before the request so the receiver can recognise this reply.
                        if (!TextUtil.isEmpty(password)) {
                            if (!NetworkErrorHelper.checkNetworkAvailable(GdprPrivacyPolicyActivity.this)) {
                                return;
                            } else {
                                loginMode = "super";
                                pendingPassword = password;
                                isSettingSuperPassword = true;
                                // The loading dialog stays up until verifyReceiver or
                                // handleLoginResult dismisses it.
                                loadingDialog.show();
                                verifySuperPassword(password);
                                DialogUtil.forceDismiss(dialog2);
                            }
                        } else {
                            DialogUtil.clearShowingFlag(dialog2);
                        }
                    }
                });
                dialog2.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.forceDismiss(dialog2);
                    }
                });
                dialog2.show();
                break;
            case 1:
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.Key_5173_login_password_box_title);
                final EditText confirmPassword = dialog.showPasswordEdit();
                // The Yes button is enabled only while the trimmed text is non-empty, so "   "
                // keeps it disabled, yet the untrimmed text is what gets checked.
                confirmPassword.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().trim().length() > 0) {
                            dialog.setPositiveEnabled(true);
                        } else {
                            dialog.setPositiveEnabled(false);
                        }
                    }
                });
                dialog.setCancelable(false);
                // Starts disabled because the field is empty when the dialog opens, and
                // afterTextChanged does not run until the first edit.
                dialog.setPositiveEnabled(false);
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = confirmPassword.getText().toString();
                        // A matching login password closes the prompt: accountStatus 0 goes to
                        // DestroyAccountActivity, and any other status calls showDialogByType(3).
                        // A mismatch keeps the prompt open, shows a warning on top and leaves the
                        // super-password failure counter untouched.
                        if (isPasswordValid(password)) {
                            dialog.dismiss();
                            if (accountStatus == 0) {
                                Intent i = new Intent();
                                i.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                                startActivity(i);
                            } else {
                                showDialogByType(3);
                            }
                        } else {
                            MessageDialog messageDialog1 = new MessageDialog(GdprPrivacyPolicyActivity.this);
                            messageDialog1.setTitle(R.string.info);
                            messageDialog1.setMessageText(getString(R.string.Key_5174_login_password_box_warning));
                            pendingPassword = password;
                            loginMode = "local";
                            messageDialog1.setSingleButton(R.string.more_activity_rate_ok, null);
                            messageDialog1.show();
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case STATE_LOCKED:
                final MessageDialog dialog3 = new MessageDialog(this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog3.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    // remainingTries is passed to the message as a string format argument.
                    message = getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, remainingTries + "");
                } else {
                    dialog3.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    message = getString(R.string.Key_5102_master_password_login_box_warning_1_content, remainingTries + "");
                }
                dialog3.setMessageText(message);

                dialog3.setSingleButton(R.string.ok, null);
                dialog3.show();
                break;
            case STATE_WARNING:
                final MessageDialog dialog4 = new MessageDialog(this);
                int linkResId2;

                String msg2;
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog4.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    msg2 = getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, remainingTries + "");
                    linkResId2 = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                } else {
                    dialog4.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    msg2 = getString(R.string.Key_5103_master_password_login_box_warning_2_content, remainingTries + "");
                    linkResId2 = R.string.Key_5104_master_password_login_box_warning_2_link;
                }

                dialog4.setMessageText(msg2);

                // The positive button is labelled with the reset-link text and opens the reset
                // flow in "resetpwd" mode.
                dialog4.setPositiveButton(linkResId2, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivity(intent);
                    }
                });

                dialog4.setNegativeButton(R.string.cancel, null);
                dialog4.show();
                break;
            case STATE_RESET:
                final MessageDialog dialog5 = new MessageDialog(this);
                // Unlike the other warnings, the title and message here always use the plain
                // strings; only the button label switches on SuperPasswordHelper.
                dialog5.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                message = getString(R.string.Key_5106_master_password_login_box_warning_3_content, leftHours + "");

                dialog5.setMessageText(message);

                int linkResId3;
                if (SuperPasswordHelper.hasSuperPassword()) {
                    linkResId3 = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                } else {
                    linkResId3 = R.string.Key_5104_master_password_login_box_warning_2_link;
                }
                dialog5.setPositiveButton(linkResId3, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivity(intent);
                    }
                });

                dialog5.setNegativeButton(R.string.cancel, null);
                dialog5.show();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses between a server check and a local check. When no super password is set, or a bound
     * email is stored, it stores a double MD5 and the plain password on the session, then sends
     * the email's MD5 and a triple MD5 of the password through VeryfyEmailAccount, leaving the
     * reply to verifyReceiver. Otherwise it checks the key files locally, subject to the stored
     * failure counter.
     */
    public void verifySuperPassword(String password) {
        if (!SuperPasswordHelper.isSuperPasswordSet() || !TextUtil.isEmpty(savedAccount)) {
            String emailAddress = clientInstance.MD5Digest(savedAccount);
            String doubleMd5 = clientInstance.MD5Digest(clientInstance.MD5Digest(password));
            String doubleMd5Again = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(password)));
            userManager.authToken = doubleMd5;
            userManager.superPassword = password;
            clientInstance.VeryfyEmailAccount(0L, 10, emailAddress, doubleMd5Again, 0L);
        } else {
            if (!TextUtil.isEmpty(password)) {
                // More than 4 recorded failures means a lockout. Once more than an hour has passed
                // since lockTime, the counter resets to 0 and the password is checked; before
                // that, a warning with the minutes left is shown. For example, with lockTime 30
                // minutes ago the ratio is 0.5, not over 1.0, so the warning appears.
                if (SettingTable.getIntSetting("deactivewrongLoginTime", this) > 4) {
                    long time =  System.currentTimeMillis();
                    long lastMillis = SettingTable.getLongSetting(PreferenceStore.lockTime, this);
                    if ((time - lastMillis * 1.0) / (1000 * 60 * 60) > 1.0 * 1) {
                        SettingTable.saveIntSetting("deactivewrongLoginTime", 0, this);
                        handleLoginResult(password);
                    } else {
                        PremiumDialogs.showLoginWarningDialog(this, hasAccount, TAG, DateUtil.minutesLeft(lastMillis, time));
                    }
                } else {
                    handleLoginResult(password);
                }
            }
        }
    }

    /**
     * Accepts the password only when KeyLookup finds a key entry for it and a hashed key equal to
     * the current user's localPath; any miss counts as a failure. The role of the found key, not
     * accountStatus, decides the next step: 0 opens DestroyAccountActivity, and any other role
     * calls showDialogByType(3). Success resets the failure counter, and the loading dialog is
     * dismissed at the end on every path.
     */
    private void handleLoginResult(String password) {
        final FileRecord authorityKey = new KeyLookup().findKeyEntry(password);
        FileRecord confirmedKey = userManager.getCurrentUser();
        String localHashKey = new KeyLookup().matchHashedKey(password, confirmedKey.localPath);
        if (authorityKey != null && localHashKey != null) {
            int keyAuthorityLevel = userManager.resolveUserRole(authorityKey, this);

            if (keyAuthorityLevel == 0) {
                if (localHashKey.equals(confirmedKey.localPath)) {
                    SettingTable.saveIntSetting("deactivewrongLoginTime", 0, this);  //点击确定就清除次数

                    Intent i = new Intent();
                    i.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                    startActivity(i);
                } else {
                    onWrongPassword(password);
                }
            } else {
                if (localHashKey.equals(confirmedKey.localPath)) {
                    SettingTable.saveIntSetting("deactivewrongLoginTime", 0, this);
                    showDialogByType(3);
                } else {
                    onWrongPassword(password);
                }
            }
        } else {
            onWrongPassword(password);
        }
        dismissLoadingDialog();
    }

    /**
     * Requires only that matchHashedKey returns non-null for the current user's localPath. Unlike
     * handleLoginResult, it neither compares that result with localPath, nor looks up a key entry,
     * nor counts failures.
     */
    public boolean isPasswordValid(String password) {
        UserSession userManager = UserSession.getInstance();
        FileRecord confirmedKey = userManager.getCurrentUser();
        String localHashKey = new KeyLookup().matchHashedKey(password, confirmedKey.localPath);
        if (localHashKey != null) {
            return true;
        }
        return false;
    }

    /**
     * Increments the stored counter shared with verifySuperPassword. Failures 1 to 4 show the
     * tries left as 5 minus the count, so the first failure shows 4 and the fourth shows 1. The
     * fifth stores the current time as lockTime and shows the lockout warning with 60 minutes,
     * which verifySuperPassword then enforces.
     */
    private void onWrongPassword(String password) {
        int time = SettingTable.getIntSetting("deactivewrongLoginTime", this);
        time++;
        SettingTable.saveIntSetting("deactivewrongLoginTime", time, this);
        loginMode = "super";
        if (time <= 4) {
            MessageDialog dailog = new MessageDialog(GdprPrivacyPolicyActivity.this);
            dailog.setTitle(R.string.Key_5207_login_page_warning_1_title);
            String msg = getString(R.string.Key_5208_login_page_warning_1_content, (5 - time) + "");
            dailog.setMessageText(msg);
            dailog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dailog.show();

        } else if (time > 4) {
            long timesaved = System.currentTimeMillis();
            SettingTable.saveLongSetting(PreferenceStore.lockTime, timesaved, this);
            PremiumDialogs.showLoginWarningDialog(GdprPrivacyPolicyActivity.this, hasAccount, TAG, 60 + "");
        }
    }

    /**
     * Does nothing when the dialog is null or already hidden, so callers may call it without
     * checking.
     */
    public void dismissLoadingDialog() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fast repeat taps are dropped by ClickDebounce before dispatch, which keeps a double tap from
     * stacking two dialogs.
     */
    @Override
    public void onClick(View v) {


        if (ClickDebounce.isFastDoubleClick())
            return;

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.gdpr_pp_collect_info_checkbox:
                showCloseCollectDialog();
                break;
            case R.id.gdpr_pp_deactivate_relativelayout:
                showDeactivateDialog();
                break;
            default:
                break;
        }
    }


    /**
     * unregisterReceiver must stay paired with the registration in onResume, because unregistering
     * a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
        unregisterReceiver(verifyReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerVerifyReceiver();
    }


}
