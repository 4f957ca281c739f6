/*
 * Collects a free-text feedback message and hands it to an email app through a share chooser,
 * optionally attaching a zip of the app's log directory. onCreate sets up the views, which also
 * picks the per-package zip path, deletes any zip left behind, and reads the issue id from the
 * launching intent. Issue id 15 adds a list of the user's group subscriptions, from which one must
 * be picked. The send button first checks storage permissions. It then either runs one of several
 * fixed command strings, or shows a loading dialog and builds the mail on a worker thread, which
 * posts message 1 to close the dialog.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.cloud.quota.BackupUtils;
import app.config2.StoragePaths;
import app.help.tips.IssueLabels;
import app.notification.push.AddressFormatter;
import app.permission.PermissionManager;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.util.AppInstallUtil;
import app.util.DateUtil;
import app.util.FileUris;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.util.ZipUtil;
import app.briveto.codec.PhoneNumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in initViews from the package checks. onCreate deletes any file at this path, and
     * sendEmailIntent writes the log zip here.
     */
    public String logPath;

    public EditText feedbackEdit;
    public RelativeLayout rightLayout;
    public CheckBox includeLogCheckBox;
    public LoadingDialog progressDialog;
    public RelativeLayout adLayout;
    public RelativeLayout recommendLayout;
    public TextView issueTypeTextView;
    public ImageView arrowImage;
    public RelativeLayout issueTypeLayout;
    public TextView issueTypeContentText;
    public TextView titleText;
    public ListView cancelListView;

    public CancelAdapter cancelAdapter;

    /**
     * 0 means no issue was given. 15 turns on the subscription-cancel list and its required
     * selection; 16 hides the issue picker arrow and triggers an analytics event after sending.
     */
    public int issueId = 0;

    /**
     * Message 1 is posted by the worker thread in sendFeedback once the chooser has been started.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // While the activity is finishing, the dialog is left as it is. Otherwise
                        // it is dismissed and the field is cleared, so the next send creates a new
                        // dialog.
                        if (isFinishing()) {
                        } else {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);

        // initViews has to run first because it assigns logPath; new File(null) would throw a
        // NullPointerException on the next line.
        initViews();

        // Removes a zip left by an earlier send before sendEmailIntent writes a new one to the
        // same path.
        File file = new File(logPath);
        if (file.exists()) {
            FileUtils.deleteFile(file);
        }

        showAdIfNeeded();

        initIssueType();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 1 is the send chooser: any result, including a cancel, closes the screen.
        // Request 2 is the issue-type picker.
        switch (requestCode) {
            case 1:
                FeedbackActivity.this.finish();
                break;

            case 2:
                // The issue is replaced only when the picker returns a non-zero id; a missing
                // extra or 0 keeps the current issueId and its display.
                if (intent != null && intent.getIntExtra("feedback_issue_id", 0) != 0) {
                    issueId = intent.getIntExtra("feedback_issue_id", 0);
                    showIssueType(issueId);
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        SoftInputUtil.hideKeyboard(FeedbackActivity.this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void initViews() {

        rightLayout = (RelativeLayout) findViewById(R.id.common_title_right_rl);
        // The send button stays hidden and disabled until textWatcher sees text, or until
        // showSubscriptionCancel finds at least one subscription.
        rightLayout.setVisibility(View.GONE);

        feedbackEdit = (EditText) findViewById(R.id.feedback_editview);
        feedbackEdit.addTextChangedListener(textWatcher);
        rightLayout.setEnabled(false);
        rightLayout.setClickable(false);

        includeLogCheckBox = (CheckBox) findViewById(R.id.feedback_checkbox);

        // The first matching package check wins, and sendFeedback uses the same order to choose
        // the recipient, so the zip name and the mail address stay paired.
        if (AppInstallUtil.isSentryPackage(FeedbackActivity.this)) {
            logPath = StoragePaths.logDirectory + "SentryLog.zip";
        } else if (AppInstallUtil.isSafeTexPackage(this)) {
            logPath = StoragePaths.logDirectory + "SafetexLog.zip";
        } else if (AppInstallUtil.isSelfPackage(FeedbackActivity.this)) {
            logPath = StoragePaths.logDirectory + "PrivateLineLog.zip";
        } else {
            logPath = StoragePaths.logDirectory + "CysaNoLog.zip";
        }

        adLayout = (RelativeLayout) findViewById(R.id.ad_relativelayout);
        recommendLayout = (RelativeLayout) findViewById(R.id.recommand_relativelayout);
        recommendLayout.setOnClickListener(FeedbackActivity.this);
        arrowImage = (ImageView) findViewById(R.id.help_feedback_arrow_imageview);
        issueTypeTextView = (TextView) findViewById(R.id.issue_type_textview);
        issueTypeLayout = (RelativeLayout) findViewById(R.id.issue_type_relativelayout);
        issueTypeContentText = (TextView) findViewById(R.id.issue_type_content_textview);
        titleText = (TextView) findViewById(R.id.common_title_tv);
        titleText.setText(getString(R.string.feedback_title_title));

        // Vault packages hide both issue-type rows, and sendEmailIntent also leaves out the type
        // lines for them.
        if (AppInstallUtil.isVaultPackage(FeedbackActivity.this)) {
            issueTypeLayout.setVisibility(View.GONE);
            issueTypeContentText.setVisibility(View.GONE);
        }
    }

    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // The check uses the raw length, so a lone space enables sending. Clearing the text hides
        // the button again, even when showSubscriptionCancel had enabled it for a non-empty list.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                rightLayout.setVisibility(View.VISIBLE);
                rightLayout.setEnabled(true);
                rightLayout.setClickable(true);
            } else {
                rightLayout.setVisibility(View.GONE);
                rightLayout.setEnabled(false);
                rightLayout.setClickable(false);
            }

        }
    };

    public final void showAdIfNeeded() {
        // The ad row is shown only when the default source equals the channel91 constant;
        // otherwise it keeps its layout visibility.
        if (AdActivity.channel91.equals(AdActivity.defaultSource)) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void initIssueType() {
        Intent intent = getIntent();
        // A missing extra yields 0, which showIssueType treats as "no specific issue".
        issueId = intent.getIntExtra("feedback_issue_id", 0);

        showIssueType(issueId);
        showSubscriptionCancel(issueId);
    }

    public final void showIssueType(int issueId) {

        // For 0 or 16, the picker arrow is hidden, the row is made unclickable and the title is
        // replaced. A later call with another id does not undo this.
        if (0 == issueId || 16 == issueId) {
            arrowImage.setVisibility(View.GONE);
            issueTypeLayout.setClickable(false);
            titleText.setText(getString(R.string.Key_6124_feedback));
        }

        IssueLabels issueLabels = new IssueLabels();
        // The label is looked up for every id, 0 included, so the type text is always overwritten.
        String issueType = issueLabels.getIssueLabel(this, issueId);
        issueTypeTextView.setText(issueType);
    }

    public final void showSubscriptionCancel(int issueId) {
        // Only issue 15 shows the cancel section; any other id leaves cancelAdapter null, which
        // onClick and sendEmailIntent check for.
        if (15 == issueId) {
            findViewById(R.id.feedback_subs_cancel_relativelayout).setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.Key_7060));

            ArrayList<SubsItem> items = new ArrayList<>();
            loadSubscriptions(items);
            cancelListView = (ListView) findViewById(R.id.subs_cancel_listview);
            cancelAdapter = new CancelAdapter(items, this);
            cancelListView.setAdapter(cancelAdapter);

            // With at least one subscription, sending is allowed without typed text, because the
            // selection is what matters for this issue.
            if (items.size() > 0) {
                rightLayout.setVisibility(View.VISIBLE);
                rightLayout.setEnabled(true);
                rightLayout.setClickable(true);
            }
        }
    }

    /**
     * Scans the current user's mode-1 phone entries, and the first one whose plan passes
     * isArGroupPackage becomes the only item (see the break), so the list holds zero or one row
     * with itemId 1. The plan code picks a duration label by exact match or by substring. For
     * example, "..._callingpack_13_05" contains "ar_group_bl_and_callingpack_13" and gives Half
     * Year, but "..._trial_13_00" does not contain it, which is why that code is matched exactly.
     * Codes that match nothing get the localized fallback string.
     */
    public final void loadSubscriptions(ArrayList<SubsItem> items) {
        String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        List<PhoneBean> phoneBeansMode1 = TelviVexTableOperation.getPhoneBeansMode1(userId);

        for (PhoneBean phoneBean : phoneBeansMode1) {
            if (phoneBean != null && AndroidPaySubsManager.isArGroupPackage(phoneBean.planCode)) {
                SubsItem item = new SubsItem();
                item.itemId = 1;
                String limit = "";
                if ("ar_group_bl_and_callingpack_06_01".equals(phoneBean.planCode)
                        || "ar_group_bl_and_callingpack_trial_06_00".equals(phoneBean.planCode)
                        || phoneBean.planCode.contains("ar_group_bl_and_callingpack_13")
                        || "ar_group_bl_and_callingpack_trial_13_00".equals(phoneBean.planCode)) {
                    limit = "Half Year";
                } else if ("ar_group_bl_and_callingpack_01_01".equals(phoneBean.planCode)
                        || "ar_group_bl_and_callingpack_trial_01_00".equals(phoneBean.planCode)
                        || phoneBean.planCode.contains("ar_group_bl_and_callingpack_11")
                        || phoneBean.planCode.contains("ar_group_bl_and_callingpack_15")) {
                    limit = "One Month";
                } else if ("ar_group_bl_and_callingpack_02_01".equals(phoneBean.planCode)
                        || "ar_group_bl_and_callingpack_trial_02_00".equals(phoneBean.planCode)
                        || phoneBean.planCode.contains("ar_group_bl_and_callingpack_10")) {
                    limit = "One Week";
                } else if ("ar_group_bl_and_callingpack_03_01".equals(phoneBean.planCode)
                        || "ar_group_bl_and_callingpack_trial_03_00".equals(phoneBean.planCode)
                        || phoneBean.planCode.contains("ar_group_bl_and_callingpack_12")
                        || "ar_group_bl_and_callingpack_trial_12_00".equals(phoneBean.planCode)) {
                    limit = "Three Months";
                } else if ("ar_group_bl_and_callingpack_09_01".equals(phoneBean.planCode)
                        || "ar_group_bl_and_callingpack_trial_09_00".equals(phoneBean.planCode)
                        || phoneBean.planCode.contains("ar_group_bl_and_callingpack_14")
                        || "ar_group_bl_and_callingpack_trial_14_00".equals(phoneBean.planCode)) {
                    limit = "One Year";
                } else {
                    limit = getString(R.string.Key_7255);
                }
                // The row text is the formatted phone number, a space, then the label, for example
                // a number followed by " One Week".
                item.itemName = PhoneNumberUtils.formatDisplay(phoneBean.phoneNumber) + ' ' + limit;

                items.add(item);
                break;
            }
        }
    }

    /**
     * Runs on the worker thread started in sendFeedback. It fills an ACTION_SEND intent whose body
     * is a series of "label value" lines ended by CRLF, adds the recipients and subject,
     * optionally attaches the log zip, and opens the chooser.
     */
    public final boolean sendEmailIntent(String[] receivers, String subject, String feedback_Contents) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and then the data-network
        // line is left empty.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        String typeName = "";
        if (networkInfo != null) {
            typeName = networkInfo.getTypeName();
        }

        StringBuffer buffer = new StringBuffer();

        String systemVersion = Build.VERSION.RELEASE;
        String appVersion = AddressFormatter.getVersionName(this);

        String model = Build.MODEL;
        String deviceId = "";
        PermissionManager.isPermissionDenied(UserSession.getInstance().getAppContext(), Manifest.permission.READ_PHONE_STATE);

        String serviceProvider = telephonyManager.getSimOperatorName();
        // When the SIM operator name is empty or null, the numeric operator code is compared with
        // five fixed codes and mapped to fixed names. An unmatched code leaves the value as it
        // was, and a null appended to the StringBuffer prints as "null".
        if (serviceProvider == null || "".equals(serviceProvider)) {
            String providersName = telephonyManager.getSimOperator();
            if (providersName != null) {
                if (providersName.equals("46000") || providersName.equals("46002") || providersName.equals("46007")) {
                    serviceProvider = "中国移动";
                } else if (providersName.equals("46001")) {
                    serviceProvider = "中国联通";
                } else if (providersName.equals("46003")) {
                    serviceProvider = "中国电信";
                }
            }
        }

        // Only the language code of the default locale is reported, not its country.
        String language = Locale.getDefault().getLanguage();

        // 以下是邮件正文显示的内容
        buffer.append(getString(R.string.feedback_system_version));
        buffer.append(" ");
        buffer.append(systemVersion);
        buffer.append("\r\n");

        buffer.append(getString(R.string.feedback_app_version));
        buffer.append(" ");
        buffer.append(appVersion);
        buffer.append(".");
        // The version line joins the version name and UserSession.defaultCode with a dot.
        buffer.append(UserSession.defaultCode);
        buffer.append("\r\n");

        buffer.append(getString(R.string.feedback_model));
        buffer.append(" ");
        buffer.append(model);
        buffer.append("\r\n");

        buffer.append(getString(R.string.feedback_device_id));
        buffer.append(" ");
        buffer.append(deviceId);
        buffer.append("\r\n");

        buffer.append(getString(R.string.feedback_service_provider));
        buffer.append(" ");
        buffer.append(serviceProvider);
        buffer.append("\r\n");

        buffer.append(getString(R.string.feedback_data_network));
        buffer.append(" ");
        buffer.append(typeName);
        buffer.append("\r\n");

        buffer.append(getString(R.string.feedback_language));
        buffer.append(" ");
        buffer.append(language);
        buffer.append("\r\n");

        if (!AppInstallUtil.isVaultPackage(FeedbackActivity.this)) {
            buffer.append(getString(R.string.feedback_type));
            buffer.append(" ");

            IssueLabels issueLabels = new IssueLabels();
            String issueType = issueLabels.getIssueLabel(FeedbackActivity.this, issueId);
            buffer.append(issueType);
            buffer.append("\r\n");

            // For issue 15 the selected subscription is added. onClick has already refused to send
            // while this name is empty.
            if (15 == issueId && null != cancelAdapter) {
                buffer.append(getString(R.string.array_password_account_game_default_2));
                buffer.append(": ");
                buffer.append(cancelAdapter.getSelectedName());
                buffer.append("\r\n");
            }
        }

        buffer.append(getString(R.string.feedback_title));
        buffer.append(" ");
        // The feedback text goes in untrimmed and last, with no trailing CRLF.
        buffer.append(feedback_Contents);

        intent.putExtra(Intent.EXTRA_EMAIL, receivers);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());

        // With the box checked, data files are prepared, four named .enc files are passed to
        // decryptToFile with their paired .db names, and the whole log directory is zipped to
        // logPath and attached through a FileUris uri. The cleanup calls come after zipping, so
        // whatever they remove is already inside the zip. The zip itself stays until the next
        // onCreate.
        if (includeLogCheckBox.isChecked()) {
            FileUtils.prepareDataFiles(FeedbackActivity.this);
            FileUtils.decryptToFile(this, "d.enc", "kexin.db");
            FileUtils.decryptToFile(this, "cd.enc", "MSGCloud.db");
            FileUtils.decryptToFile(this, "btl.enc", "BTL_2015.db");
            FileUtils.decryptToFile(this, "bcl.enc", "BCL.db");

            String filePath = StoragePaths.logDirectory;
            File zipFile = new File(logPath);
            ZipUtil.zipDirectory(filePath, zipFile);

            intent.putExtra(Intent.EXTRA_STREAM, FileUris.getFileUri(FeedbackActivity.this, zipFile));

            FileUtils.clearDebugFiles();
            FileUtils.deleteFileNamed("d.enc");
            FileUtils.deleteFileNamed("cd.enc");
            FileUtils.deleteFileNamed("btl.enc");
            FileUtils.deleteFileNamed("bcl.enc");
        }

        // Request code 1 routes the chooser's return to onActivityResult, which finishes this
        // screen.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.send)), 1);

        // The event fires once the chooser has been started, whether or not a mail is actually
        // sent.
        if (16 == issueId) {
            DtAnalytics.trackEventNoLabel("category_others", "unlimited_mail_success");
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                FeedbackActivity.this.finish();
                break;
            case R.id.common_title_right_rl:
                // For issue 15, a subscription must be picked first: selectedName stays null until
                // a row is tapped, so the toast shows and nothing is sent.
                if (15 == issueId && null != cancelAdapter) {
                    if (TextUtil.isEmpty(cancelAdapter.getSelectedName())) {
                        ToastUtils.showToastResId(FeedbackActivity.this, R.string.Key_7092);
                        break;
                    }
                }

                sendFeedback();
                break;
            case R.id.recommand_relativelayout:
                Intent intent = new Intent(FeedbackActivity.this, RecommendAppActivity.class);
                startActivity(intent);
                break;
            case R.id.issue_type_relativelayout:
                Intent intent2 = new Intent();
                intent2.setClass(this, IssueTypeActivity.class);
                // The extra asks the picker to return only an issue id, which comes back under
                // request code 2.
                intent2.putExtra("issue_only_get_issueId", true);
                FeedbackActivity.this.startActivityForResult(intent2, 2);
                break;
        }

    }

    public final void sendFeedback() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String event = "FeedbackActivityClickSendBtn";
        String permissionGroup = "storage";
        boolean needCheckUnChecked = true;

        // If permission is not granted yet, this call returns false and the method stops. The
        // callback re-enters sendFeedback once the user allows, and a denial ends the flow
        // silently.
        boolean isAllow = checkAndRequestPermissions(event, permissionGroup, needCheckUnChecked, permissions, new ResultCallback() {
            @Override
            public void onAllowed(RequestResult requestResult) {
                sendFeedback();
            }

            @Override
            public void onDenied(RequestResult requestResult, boolean isOnceDenied) {
                // nothing to do
            }
        });

        if (!isAllow) {
            return;
        }

        String string = feedbackEdit.getText().toString().trim();
        // The trimmed text is compared with four fixed command strings. Each one runs a local
        // action instead of sending mail, with no dialog shown.
        if ("cysano.server".equals(string)) {
            Intent intent = new Intent(FeedbackActivity.this, ChooseServerActivity.class);
            startActivity(intent);
        } else if ("cysano.db".equals(string)) {
            FileUtils.exportDatabases(this);
            BackupUtils.startManualBackup(this);
        } else if ("cysano.cloud.db".equals(string)) {
            FileUtils.exportCloudDatabases(this, true);
        } else if ("cysano.setting".equals(string)) {
            FileUtils.prepareDataFiles(this);
        } else {
            // The non-cancelable dialog is shown on the main thread before the worker starts. It
            // stays up until the worker posts message 1 to the handler.
            progressDialog = new LoadingDialog(FeedbackActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserSession userSession = UserSession.getInstance();
                    String publicUserId = String.valueOf(userSession.getUserProfile().publicUserId);

                    // The subject has the form "ID:<publicUserId> <date time> <suffix>". The
                    // suffix checks test CMN and Vault before the others, so such packages get
                    // their own suffix but, in the recipient choice below, fall to the last
                    // address unless they also match Sentry, Safetex or self.
                    String title = "ID:" + publicUserId;
                    title += " " + DateUtil.currentDateTime();

                    if (AppInstallUtil.isExcmnPackage(FeedbackActivity.this)) {
                        title += " CMN";
                    } else if (AppInstallUtil.isVaultPackage(FeedbackActivity.this)) {
                        title += " Vault";
                    } else if (AppInstallUtil.isSentryPackage(FeedbackActivity.this)) {
                        title += " Sentry";
                    } else if (AppInstallUtil.isSafeTexPackage(FeedbackActivity.this)) {
                        title += " Safetex";
                    } else if (AppInstallUtil.isSelfPackage(FeedbackActivity.this)) {
                        title += " " + getString(R.string.app_name);
                    } else {
                        title += " CysaNo";
                    }

                    // The recipient is chosen with the same checks in the same order as logPath in
                    // initViews.
                    if (AppInstallUtil.isSentryPackage(FeedbackActivity.this)) {
                        sendEmailIntent(new String[]{"support@alpha.example"}, title, feedbackEdit.getText().toString());
                    } else if (AppInstallUtil.isSafeTexPackage(FeedbackActivity.this)) {
                        sendEmailIntent(new String[]{"support@beta.example"}, title, feedbackEdit.getText().toString());
                    } else if (AppInstallUtil.isSelfPackage(FeedbackActivity.this)) {
                        sendEmailIntent(new String[]{"support@gamma.example"}, title, feedbackEdit.getText().toString());
                    } else {
                        sendEmailIntent(new String[]{"support@delta.example"}, title, feedbackEdit.getText().toString());
                    }

                    // Sent after sendEmailIntent returns, including when a log zip was built, so
                    // the dialog covers the whole zipping step.
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    public class SubsItem {
        /**
         * Compared with CancelAdapter.selectedId to decide which row shows the arrow;
         * loadSubscriptions always sets it to 1.
         */
        public int itemId;
        public String itemName;
    }

    /**
     * A single-selection list. selectedId starts at 0, so no row is marked until a tap stores that
     * row's id and shown name.
     */
    public class CancelAdapter extends BaseAdapter {
        public Context context;
        public ArrayList<SubsItem> items;

        public int selectedId;
        public String selectedName;

        public CancelAdapter(ArrayList<SubsItem> items, Context context) {
            this.items = items;
            this.context = context;
        }

        public String getSelectedName() {
            return selectedName;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder kept in their tag; new rows are inflated and
            // tagged once.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.feedback_subs_cancel_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.subs_cancel_name_textView);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.subs_cancel_arrow_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SubsItem item = (SubsItem) getItem(position);
            holder.nameView.setText(item.itemName);
            // The item id is stored on the arrow view so that itemClickListener can read it back
            // from the tapped row.
            holder.arrowView.setTag(item.itemId);
            // Every row whose itemId equals selectedId shows the arrow; with one item this is
            // simply the tapped row.
            if (selectedId == item.itemId) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(itemClickListener);

            return convertView;
        }

        public View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder from the row's tag, saves its id and shown text, then redraws
                // so that getView moves the arrow to the selection.
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                selectedId = (Integer) viewHolder.arrowView.getTag();
                selectedName = viewHolder.nameView.getText().toString();
                notifyDataSetChanged();
            }
        };

        public class ViewHolder {
            public TextView nameView;
            public ImageView arrowView;
        }

    }
}
