/*
 * Lists the user's backup records, which are read once in onCreate from
 * BackupTaskDao.getActiveTasks and shown through a BackupHistoryAdapter, at most ten of them. The
 * only click handled is the title-bar back button.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.backup.db.BackupTaskDao;
import app.message.restore.CloudMsgRecordList;
import app.ui.backuphistory.adapter.BackupHistoryAdapter;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * 展示备份历史
 */

public class CloudBackupHistoryActivity extends BaseActivity implements View.OnClickListener {
    public StretchListView historyListView;
    public CloudMsgRecordList backupList;
    public BackupHistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_history);
        setCommonTitle(getString(R.string.Key_6264_backup_history));

        // initListView must run first, because loadHistory sets the adapter on historyListView.
        initListView();
        loadHistory();
    }

    // 加载历史备份记录
    public final void loadHistory() {
        backupList = BackupTaskDao.getActiveTasks(this);
        if (null == backupList) {
            // A null result leaves the list without an adapter, so the screen shows no rows.
            return;
        }
        adapter = new BackupHistoryAdapter(this);
        historyListView.setAdapter(adapter);
        historyListView.setDivider(null);
        // 最多显示10条
        if (backupList.size() > 10) {
            CloudMsgRecordList loadList = new CloudMsgRecordList();
            loadList.addAll(backupList.subList(0, 10));
            adapter.setItems(loadList);
        } else {
            adapter.setItems(backupList);
        }

    }

    public final void initListView() {
        historyListView = (StretchListView) findViewById(R.id.backup_history_lv);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            default:
                break;
        }
    }
}
