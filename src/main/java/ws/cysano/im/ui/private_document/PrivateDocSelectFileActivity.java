/*
 * Lets the user browse the current user's private document folders and pick one file. The pick is
 * returned as RESULT_OK with its path and a derived manifest path. Browsing starts at rootPath
 * plus the user id. Tapping a folder descends into its remark path, and back climbs to the parent
 * until the root, where it closes. A PIN broadcast receiver, registered in onCreate and removed in
 * onDestroy, closes the screen when the reported input is wrong. initViews must run before
 * initUserId, because showFolder writes to titleView and listView.
 */
package ws.cysano.im.ui.private_document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.UserSession;
import app.data.ResultHolder;
import app.config2.StoragePaths;
import app.util.doc.DocumentAdapter2;
import app.util.doc.PrivateDocScanner;
import app.lock.dot.DotLockHelper;
import app.util.ClickDebounce;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDocSelectFileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public String currentPath;
	public int userId;
	public TextView titleView;

	public ListView listView;
	public List<PrivateDocData> files = new ArrayList<PrivateDocData>();
	public DocumentAdapter2 adapter;
	public PrivateDocData selectedFile;

	public int pageIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_docfolder);

		initViews();
		initUserId();
		registerPinReceiver();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Unregistering here balances registerPinReceiver in onCreate.
		unregisterReceiver(pinReceiver);
		super.onDestroy();
	}

	public final void registerPinReceiver() {
		IntentFilter pinFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		registerReceiver(pinReceiver, pinFilter);
	}

	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
				boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
				// A missing extra defaults to false, so it is treated as a wrong PIN.
				if (!inputCorrect) {
					finish();
				}
			}
		}
	};

	/**
	 * 初始化列表页面
	 */
	public final void initViews() {
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.common_title_right_tv)).setText(R.string.cancel);

		titleView = (TextView) findViewById(R.id.common_title_tv);
		listView = (ListView) findViewById(R.id.private_docfolder_listview);
		listView.setOnItemClickListener(this);

		((RelativeLayout) findViewById(R.id.private_docfolder_bottom_relativelayout)).setVisibility(View.GONE);

		DotLockHelper.checkAndLaunch(this, 0xFF, 8);
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick()) {
			return; // 过快点击会多次触发事件
		}
		switch (v.getId()) {
			case R.id.common_title_right_tv_rl:
				finish();
				break;
			case R.id.common_title_back_rl:
				// The comparison ignores case. Back at the root closes the picker instead of
				// climbing above it.
				if (currentPath.equalsIgnoreCase(StoragePaths.rootPath + String.valueOf(userId))) {
					finish();
				} else {
					File file = new File(currentPath);
					String rootPath = file.getParent();
					showFolder(rootPath);
				}
				break;
		}
	}

	/**
	 * 显示文件列表
	 */
	public final void showFolder(String path) {
		File file = new File(path);
		PrivateDocScanner fileScanner = new PrivateDocScanner(this, path);
		currentPath = path;
		// The root and its "My Document" folder get fixed titles. Any other folder shows its own
		// name.
		if (path.equalsIgnoreCase(StoragePaths.rootPath + String.valueOf(userId))) {
			titleView.setText(R.string.privatedoc_title);
		} else if (currentPath.equalsIgnoreCase(StoragePaths.rootPath + String.valueOf(userId) + "/My Document")) {
			titleView.setText(R.string.privatedoc_my_folder);
		} else {
			titleView.setText(file.getName());
		}

		files = fileScanner.listDocuments();
		// The adapter is created once and only has its data replaced afterwards. The cast needs
		// listDocuments to return an ArrayList.
		if (adapter == null) {
			adapter = new DocumentAdapter2(this, files);
		} else {
			adapter.setDocuments((ArrayList<PrivateDocData>) files);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public final void initUserId() {
		userId = UserSession.getInstance().getCurrentUserId();
		openRootFolder();
	}

	public final void openRootFolder() {
		currentPath = StoragePaths.rootPath + String.valueOf(userId);
		showFolder(currentPath);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView.getId() == R.id.private_docfolder_listview) {
			Logger.logError("PrivateDocSelectFileActivity", "start onItemClick, position =" + position);
			// Each adapter item is a ResultHolder whose payload is the PrivateDocData.
			ResultHolder viewData = (ResultHolder) adapter.getItem(position);
			PrivateDocData privateDocData = (PrivateDocData) viewData.payload;
			// A MIME type of "folder" marks a directory, and its remark holds the folder path.
			if (privateDocData.mimeType.equalsIgnoreCase("folder")) {
				String path = privateDocData.remark;

				currentPath = path;
				showFolder(path);
				return;
			} else {    //choose file, return;
				selectedFile = privateDocData;

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("path", selectedFile.remark);
				// Exactly the last four characters are dropped before ".manifest" is added. For
				// example, "/x/report.pdf" becomes "/x/report.manifest".
				String manifestPath = selectedFile.remark.substring(0, selectedFile.remark.length() - 4);
				manifestPath = manifestPath + ".manifest";
				bundle.putString("manifestPath", manifestPath);

				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);
				finish();
			}
			return;
		}
	}
}
