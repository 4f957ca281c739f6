/*
 * Lists the current user's recorded voice messages, newest first, and opens
 * RecordMsgDetailActivity for the row that is tapped. onCreate makes sure the user's record
 * directory and its temp subfolder exist and creates the RecordStore. It also registers a receiver
 * that closes the screen when a PIN broadcast reports wrong input. refreshList runs on every
 * onResume: it reloads manifests from the store and rebuilds both the rows and nameList, the
 * extension-less names the detail screen uses to refuse duplicate renames. onDestroy unregisters
 * the receiver and empties the temp folder.
 */
package ws.cysano.im.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import app.session.UserSession;
import app.config2.StoragePaths;
import app.record.RecordStore;
import app.ui.record.RecordSimpleAdapter;
import app.util.doc.PrivateDocUtils;
import app.lock.dot.DotLockHelper;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordMsgListActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	public static String TAG = "RecordChatListActivity";
	public ListView listView;
	public ArrayList<RecordData> records;
	public RecordStore recordManager;
	public RecordSimpleAdapter adapter;
	public ArrayList<String> nameList = new ArrayList<String>();
	/**
	 * Messages with what 203 take arg1 as a row position, close the loading dialog and open the
	 * detail screen the same way onItemClick does.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 203: {
				dismissLoadingFromHandler(RecordMsgListActivity.this);
				int position = msg.arg1;
				RecordData recordData = (RecordData) getRecords(
						RecordMsgListActivity.this).get(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("recordData", recordData);
				bundle.putSerializable("nameList",
						getNameList(RecordMsgListActivity.this));
				intent.putExtras(bundle);
				intent.setClass(RecordMsgListActivity.this,
						RecordMsgDetailActivity.class);
				startActivity(intent);
			}
			}
		}
	};

	public LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_chat_list);
		setCommonTitle(getString(R.string.Key_5002_voice_chat_recording_title));
		initViews();
		initData();
		registerPinReceiver();
	}

	/**
	 * The directory is the record root followed by the current user's id, so each user's
	 * recordings get their own folder; mkdirs also creates any missing parents.
	 */
	public final void ensureDirectories() {
		// 确个录音目录是否存在
		String dirPath = StoragePaths.recordRootDir
				+ String.valueOf(UserSession.getInstance().getCurrentUserId());
		File audioRecordDir = new File(dirPath);

		if (!audioRecordDir.exists()) {
			audioRecordDir.mkdirs();
		}

		// This temp folder is the one that onDestroy empties.
		File temp = new File(dirPath + "/temp");

		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	public final void dismissLoadingDialog() {
		// Dismissing is skipped when the dialog is not showing or the activity is finishing.
		if (loadingDialog != null && loadingDialog.isShowing()
				&& !isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	public final void initData() {
		ensureDirectories();
		recordManager = new RecordStore();
	}

	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing input_correct extra counts as wrong input because the default is false, so
			// the screen closes.
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
				boolean pinInputCorrect = intent.getBooleanExtra(
						"input_correct", false);
				if (!pinInputCorrect) {
					RecordMsgListActivity.this.finish();
				}
			}
		}
	};

	public final void registerPinReceiver() {

		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		registerReceiver(pinReceiver, filter);
	}

	public final void initViews() {
		listView = (ListView) findViewById(R.id.record_chat_list_lv);
		listView.setOnItemClickListener(this);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		DotLockHelper.checkAndLaunch(this, 255, 32);
	}

	/**
	 * The same records list and adapter are reused across resumes, so a rename or delete made on
	 * the detail screen shows when the user comes back.
	 */
	public final void refreshList() {
		if (records == null) {
			records = new ArrayList<RecordData>();
		} else {
			records.clear();
		}

		records.addAll(recordManager.listManifests());

		// Sorting ascending and then reversing puts the largest createTime first; the comparison
		// is case-insensitive on the text, so the order is newest first only when the strings sort
		// in time order.
		Collections.sort(records, new RecordTimeComparator());
		Collections.reverse(records);
		if (adapter == null) {
			adapter = new RecordSimpleAdapter(RecordMsgListActivity.this,
					records);
		} else {
			adapter.setRecords(records);
		}

		// nameList is rebuilt in step with records so that the detail screen's duplicate check
		// sees every current name.
		nameList.clear();
		for (RecordData recordData : records) {
			nameList.add(PrivateDocUtils.removeExtension(recordData.name));
		}

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastClick(1000L)) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public class RecordTimeComparator implements Comparator<RecordData> {
		@Override
		public int compare(RecordData r1, RecordData r2) {
			return r1.createTime.compareToIgnoreCase(r2.createTime);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}

		Logger.logInfo(TAG, "start onItemClick, position =" + position);
		if (records != null) {
			// position indexes records directly; refreshList hands this same list to the adapter.
			RecordData recordData = records.get(position);

			if (null != recordData) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("recordData", recordData);
				bundle.putSerializable("nameList", nameList);
				intent.putExtras(bundle);
				intent.setClass(RecordMsgListActivity.this,
						RecordMsgDetailActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is removed, and the user's temp folder is emptied on
		// the way out.
		unregisterReceiver(pinReceiver);
		FileUtils.clearDirectory(StoragePaths.recordRootDir
				+ String.valueOf(UserSession.getInstance().getCurrentUserId())
				+ "/temp");
	}

	public static void dismissLoadingFromHandler(
			RecordMsgListActivity recordMsgListActivity) {
		recordMsgListActivity.dismissLoadingDialog();
	}

	public static ArrayList getRecords(
			RecordMsgListActivity recordMsgListActivity) {
		return recordMsgListActivity.records;
	}

	public static ArrayList getNameList(
			RecordMsgListActivity recordMsgListActivity) {
		return recordMsgListActivity.nameList;
	}

}
