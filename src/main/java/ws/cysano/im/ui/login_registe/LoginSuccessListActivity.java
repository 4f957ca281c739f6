/*
 * Lists the current user's successful login records and lets the user open a record's location on
 * a map, view its photo, or clear that user's history. onCreate reads the user id into
 * accountType. onStart then reloads that user's records from SuccessLoginStore into a new
 * LoginSuccessAdapter each time the screen becomes visible. Clearing runs from the title button
 * through dialog id 1 to SuccessLoginStore.deleteSuccessLogins, and deleteHistoryFiles removes the
 * record files on a worker thread. The dialog then refreshes the existing adapter from the store
 * directly.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.telvivex.db.SuccessLoginStore;
import app.session.UserSession;
import app.update.UsageStats;
import app.permission.PermissionManager;
import app.ui.adapter.LoginSuccessAdapter;
import app.ui.dialog.MessageDialog;
import app.util.FileUtils;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.view.BaseActivity;

public class LoginSuccessListActivity extends BaseActivity implements View.OnClickListener {
    public String countryCode = "";
    public ListView listView;
    public ArrayList<UsageStats> historyList;
    public LoginSuccessAdapter adapter;
    public KexinApp app;
    public TextView emptyView;

    /**
     * Current user id read once in onCreate; loadHistory lists only this user's records.
     */
    public int accountType;
    /**
     * Bound to the main thread at construction, so message 0 empties the adapter on the UI thread.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                adapter.clear();
            }
        }

    };
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UsageStats info = historyList.get(position);
            // A record whose latitude and longitude are both exactly 0 counts as having no
            // location, and the click is ignored.
            if ((info.settings.getLatitude() == 0) && (info.settings.getLongitude() == 0)) {
                return;
            } else {

                if (!isAllowedToOpenMap()) {
                    return;
                }

                openMap(info);
            }

        }

    };

    public final void openMap(final UsageStats data) {
        // check location runtime permission before showing the location in google map
        String[] permissions={android.Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionManager permissionManager = PermissionManager.getInstance();
        // When checkAndRequest returns false the method stops. The onAllowed callback calls
        // openMap again with the same record, so the flow resumes once permission is allowed; a
        // denial ends it silently.
        boolean result = permissionManager.checkAndRequest("LoginSuccessList","location",true,permissions, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                openMap(data);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean checked) {

            }
        },LoginSuccessListActivity.this);
        if (!result) {
            return;
        }

        // The SIM country is detected again on each call instead of being read from countryCode. A
        // "CN" result or no map support ends the method here.
        String country = PhoneCallUtil.detectSimCountry(this).domainName;
        boolean isMapAvailable = FileUtils.isMapAvailable(this);
        if (!isMapAvailable || "CN".equals(country)) {
            // google map is not opened without map support or on a chinese phone network
            return;
        }

        // Coordinates are sent as one "lat,lng" string; for example, latitude 48.5 and longitude
        // 2.25 give "48.5,2.25".
        String from = data.settings.getLatitude() + "," + data.settings.getLongitude();

        Intent intent = new Intent(this, GoogleMapV2Activity.class);
        intent.putExtra("from", from);
        intent.putExtra("fromActivity", "setting");
        this.startActivity(intent);
    }

    /**
     * True for a "CN" SIM, or otherwise when the application reports a maps library. Needs app,
     * which onCreate sets.
     */
    public final boolean isAllowedToOpenMap() {
        boolean result = false;

        if ("CN".equals(countryCode)) {
            result = true;
        } else {
            if (app.hasMapsLibrary) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_success_list);
        accountType = UserSession.getOrCreate(this).getCurrentUserId();
        countryCode = PhoneCallUtil.detectSimCountry(this).domainName;
        app = (KexinApp) getApplication();
        initViews();
        setCommonTitle(getString(R.string.login_success_list_title));
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
    }

    public final void deleteHistoryFiles() {
        // The list is copied to a local before the thread starts because the dialog reassigns
        // historyList right after calling this method. The thread therefore deletes the files of
        // the records just cleared, not of the reloaded list.
        final ArrayList<UsageStats> records = historyList;
        new Thread() {
            @Override
            public void run() {
                UserSession.getInstance().getCallManager();
                if (records != null && (records.size() > 0)) {
                    for (UsageStats data : records) {
                        if (data == null) {
                            continue;
                        }
                        // Each record's deviceId is used as the file path. Null records, empty
                        // values and paths that are not regular files are skipped.
                        if (!TextUtil.isEmpty(data.deviceId)) {
                            File file = new File(data.deviceId);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    public final void initViews() {
        listView = (ListView) findViewById(R.id.login_success_list_listview);
        listView.setOnItemClickListener(itemClickListener);
        emptyView = (TextView) findViewById(R.id.tv_login_no_history);
    }

    /**
     * Builds a fresh adapter on every call. An empty list hides the clear button and shows the
     * empty text; otherwise the reverse.
     */
    public void loadHistory() {
        historyList = SuccessLoginStore.listSuccessLogins(this, accountType, null);
        adapter = new LoginSuccessAdapter(historyList, this, this, countryCode, app);
        listView.setAdapter(adapter);
        if (historyList.size() == 0) {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loadHistory();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.login_success_list_item_head_imageview:
                String srcFile = (String) v.getTag();
                Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
                intent.putExtra("srcFile", srcFile);
                intent.putExtra("fromActivity", "loginActivity");
                startActivity(intent);
                break;
            case R.id.common_title_right_tv_rl:
                // The clear dialog is offered only when there is at least one record.
                if (historyList != null && (historyList.size() > 0)) {
                    showDialog(1);
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        MessageDialog messageDialog;
        switch (id) {
            case 1:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.login_success_info_message);
                messageDialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_ok,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The user id is read again from UserSession at click time instead
                                // of being taken from accountType.
                                int userId = UserSession.getInstance().getCurrentUserId();
                                if (SuccessLoginStore.deleteSuccessLogins(userId, LoginSuccessListActivity.this)) {
                                    deleteHistoryFiles();
                                    findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                // The list is reloaded and pushed into the existing adapter
                                // whether or not the delete succeeded. Only the clear button and
                                // empty view depend on success.
                                historyList = SuccessLoginStore.listSuccessLogins(LoginSuccessListActivity.this,
                                        userId, null);
                                adapter.setRecords(historyList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                messageDialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_cancel,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        });
                messageDialog.show();
                break;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
