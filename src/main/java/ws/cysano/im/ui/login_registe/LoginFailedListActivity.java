/*
 * Lists stored failed login records and lets the user open a record's location on a map, view its
 * photo, or clear the whole history. onStart reloads the records from FailedLoginStore into a new
 * LoginFailedAdapter each time the screen becomes visible. Clearing runs from the title button
 * through dialog id 1 to FailedLoginStore.clearFailedLogins. deleteHistoryFiles then removes the
 * record files on a worker thread and posts message 0 to messageHandler, which empties the adapter
 * on the main thread.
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

import app.telvivex.db.FailedLoginStore;
import app.update.UpdateInfo;
import app.permission.PermissionManager;
import app.ui.adapter.LoginFailedAdapter;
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

public class LoginFailedListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * SIM country code read in onCreate; the value "CN" changes the map checks below.
     */
    public String countryCode = "";
    public ListView listView;
    public ArrayList<UpdateInfo> historyList;
    public LoginFailedAdapter adapter;
    public KexinApp app;
    public TextView emptyView;
    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs on the UI
     * thread. This lets the worker thread in deleteHistoryFiles clear the adapter.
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
            UpdateInfo info = historyList.get(position);

            // A record whose latitude and longitude are both exactly 0 counts as having no
            // location, and the click is ignored. Latitude 0 with a nonzero longitude still goes
            // on.
            if ((info.config.getLatitude() == 0) && (info.config.getLongitude() == 0)) {
                return;
            } else {

                if (!isAllowedToOpenMap()) {
                    return;
                }

                openMap(info);
            }

        }

    };

    public final void openMap(final UpdateInfo data) {
        // check location runtime permission before showing the location in google map
        String[] permissions={android.Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionManager permissionManager = PermissionManager.getInstance();
        // When checkAndRequest returns false the method stops. The onAllowed callback calls
        // openMap again with the same record, so the flow resumes once permission is allowed; a
        // denial ends it silently.
        boolean result = permissionManager.checkAndRequest("LoginFailList","location",true,permissions, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                openMap(data);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean checked) {

            }
        },LoginFailedListActivity.this);
        if (!result) {
            return;
        }

        boolean isMapAvailable = FileUtils.isMapAvailable(this);
        if (!isMapAvailable || "CN".equals(countryCode)) {
            // google map is not opened without map support or on a chinese phone network
            return;
        }

        // Coordinates are sent as one "lat,lng" string; for example, latitude 48.5 and longitude
        // 2.25 give "48.5,2.25".
        String from = data.config.getLatitude() + "," + data.config.getLongitude();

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
        countryCode = PhoneCallUtil.detectSimCountry(this).domainName;
        app = (KexinApp) getApplication();
        initViews();
        setCommonTitle(getString(R.string.login_failed_list_title));
        // Shown by default; loadHistory in onStart hides it again when there is nothing to clear.
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
    }

    /**
     * Deletes the file whose path is each record's name. Null records, empty names and paths that
     * are not regular files are skipped. historyList is read when the thread runs, and message 0
     * is sent only if the list had entries.
     */
    public final void deleteHistoryFiles() {
        new Thread() {
            @Override
            public void run() {
                if ((historyList != null) && (historyList.size() > 0)) {
                    for (UpdateInfo data : historyList) {
                        if (data == null) {
                            continue;
                        }
                        if (!TextUtil.isEmpty(data.name)) {
                            File file = new File(data.name);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                    messageHandler.sendEmptyMessage(0);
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
     * Builds a fresh adapter on every call, so each return to the screen shows the current store
     * contents. An empty list hides the clear button and shows the empty text.
     */
    public final void loadHistory() {
        historyList = FailedLoginStore.listFailedLogins(this);
        adapter = new LoginFailedAdapter(historyList, this, this, countryCode, app);
        listView.setAdapter(adapter);
        if (historyList.size() == 0) {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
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
            case R.id.login_failed_list_item_head_imageview:
                // The head image's tag holds the photo file path that ChatSinglePhotoActivity
                // opens.
                String srcFile = (String) v.getTag();
                Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
                intent.putExtra("srcFile", srcFile);
                intent.putExtra("fromActivity", "loginActivity");
                startActivity(intent);
                break;
            case R.id.common_title_right_tv_rl:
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
                // The negative button does the clearing. Files are deleted and the empty state
                // shown only when the store reports that the clear succeeded.
                messageDialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_ok,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (FailedLoginStore.clearFailedLogins(LoginFailedListActivity.this)) {
                                    deleteHistoryFiles();
                                    findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }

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
}
