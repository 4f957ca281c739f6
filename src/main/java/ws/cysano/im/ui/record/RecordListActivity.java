/*
 * Lists the current user's saved recordings and records new ones, which are encrypted and saved as
 * records. Starting a recording starts AudioRecorder and a Timer that sends elapsed time to the
 * handler each second. Stopping it shows a wait dialog. Message 5 then saves the record on a
 * background thread, and message 2 closes the dialog and either finishes the screen or reloads the
 * list. Tapping a row decrypts its file to tempPath on a background thread, and message 3 opens
 * RecordDetailActivity with the record and nameList. onResume rebuilds records and nameList each
 * time, and onDestroy removes the per-user temp directory.
 */
package ws.cysano.im.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.FileCrypto;
import app.guide.GuideManager;
import app.client.core.model.record.RecordFileWriter;
import app.client.core.model.record.RecordListLoader;
import app.record.RecordStore;
import app.voicemail.audio.AudioRecorder;
import app.permission.PermissionManager;
import app.call.media.CallPlusManager;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.lock.dot.DotLockHelper;
import app.premium.util.PremiumFeatures;
import app.ui.record.RecordListAdapter;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Prepares its directories in initRecording; its hasManifests result decides whether
	 * addTempRecord adds the placeholder row.
	 */
	public RecordStore recorder;

	/**
	 * Supplies the saved records that refreshRecordList sorts and shows.
	 */
	public RecordListLoader recordStore;

	public ImageView recordButton;

	public ListView recordListView;

	public TextView timeView;

	public RecordListAdapter recordAdapter;

	/**
	 * The same list instance is cleared and refilled on each refresh. It can hold a placeholder
	 * row at index 0, and that row counts toward the size check in toggleRecording.
	 */
	public ArrayList<RecordData> records;

	public boolean recording = false;

	public RelativeLayout timeLayout;

	public AudioRecorder recordEngine;

	/**
	 * Whole seconds since startDate, updated each timer tick. saveRecord stores it as the
	 * duration, and toggleRecording uses it for the minimum length before stopping.
	 */
	public long elapsedSeconds;

	public Timer recordTimer;

	public LoadingDialog waitDialog;

	/**
	 * Extension-less names of the rows, rebuilt in refreshRecordList and passed to
	 * RecordDetailActivity for duplicate checks.
	 */
	public ArrayList<String> nameList = new ArrayList<String>();

	public Date startDate;

	/**
	 * Set in onDestroy so message 5 does not start a save after the screen is gone.
	 */
	public boolean destroyed = false;

	/**
	 * Set when the user leaves mid-recording and chooses to save; message 2 then finishes the
	 * screen instead of refreshing.
	 */
	public boolean saveOnStop = false;

	public Handler handler = new ActivityHandler(this);

	/**
	 * Finishes the screen when an ACTION_PIN broadcast reports wrong input. A missing
	 * "input_correct" extra counts as wrong.
	 */
	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
				boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
				if (!inputCorrect) {
					finish();
				}
			}
		}

	};

	/**
	 * Holds the activity only through a SoftReference. Messages that arrive after it has been
	 * cleared are dropped.
	 */
	public static class ActivityHandler extends Handler {
		public SoftReference<RecordListActivity> activityRef;

		public ActivityHandler(RecordListActivity activity) {
			activityRef = new SoftReference<RecordListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final RecordListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String time = bundle.getString("time");
				// Shows elapsed over a fixed "/60:00", for example the formatted 65 seconds
				// followed by "/60:00".
				time += "/60:00";
				getTimeView(activity).setText(time);
				break;
			case 5:
				if (!activity.isActivityDestroyed(activity)) {
					// The save runs off the main thread, then posts message 2 through this same
					// handler to finish on the main thread.
					new Thread() {
						@Override
						public void run() {
							activity.saveRecord();
							// Undoes the flag that startRecording set to true.
							UserSession.getInstance().isWifiOnly = false;
							Message message = obtainMessage();
							message.what = 2;
							sendMessage(message);
						}
					}.start();
				}
				break;
			case 2:
				if (activity.getWaitDialog(activity) != null && activity.getWaitDialog(activity).isShowing()) {
					activity.getWaitDialog(activity).dismiss();
				}

				if (activity.isSaveOnStop(activity)) {
					// recording was saved on leaving the screen
					activity.finish();
				} else {
					Logger.logInfo("RecordListActivity", "refresh rec list!");
					activity.refreshRecordList();
				}
				break;
			case 3:
				if (activity.getWaitDialog(activity) != null && activity.getWaitDialog(activity).isShowing()) {
					activity.getWaitDialog(activity).dismiss();
				}

				// arg1 carries the row position set in onItemClick.
				int position = msg.arg1;
				RecordData data = activity.getRecords(activity).get(position);
				Intent intent = new Intent();
				Bundle dataBundle = new Bundle();
				dataBundle.putSerializable("recordData", data);
				dataBundle.putSerializable("nameList", activity.getNameList(activity));
				intent.putExtras(dataBundle);
				intent.setClass(activity, RecordDetailActivity.class);
				activity.startActivity(intent);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_list);
		setCommonTitle(getString(R.string.audio_title));

		bindViews();
		initRecording();
		registerPinReceiver();
	}

	public final void registerPinReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
		registerReceiver(pinReceiver, intentFilter);
	}

	public final void bindViews() {
		recordButton = (ImageView) findViewById(R.id.record_list_below_midimg);
		recordButton.setOnClickListener(this);
		timeLayout = (RelativeLayout) findViewById(R.id.record_list_time_relativelayout);
		timeView = (TextView) findViewById(R.id.record_list_time_tv);
		recordListView = (ListView) findViewById(R.id.record_list_lv);
		recordListView.setOnItemClickListener(this);
		waitDialog = new LoadingDialog(this);
		DotLockHelper.checkAndLaunch(this, 255, 32);
	}

	/**
	 * Directories are created before the recorder engine is obtained; the engine gets the shared
	 * handler.
	 */
	public final void initRecording() {
		createRecordDirs();
		recordEngine = AudioRecorder.getInstance(handler, false);
		recordStore = new RecordListLoader();
		recorder = new RecordStore();
		recorder.ensureDirs();
	}

	/**
	 * Creates <recordRoot><userId> and its "temp" subfolder, the latter removed again in
	 * onDestroy.
	 */
	public final void createRecordDirs() {
		String recPath = StoragePaths.recordRoot + String.valueOf(UserSession.getInstance().getCurrentUserId());
		File dir = new File(recPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		dir = new File(recPath + "/temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Runs on the Timer thread, so the text is sent as message 1 rather than set directly. Integer
	 * division truncates the milliseconds.
	 */
	public final void sendElapsedTime() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		elapsedSeconds = (new Date().getTime() - startDate.getTime()) / 1000;
		String elapsedTime = CallPlusManager.formatDuration(elapsedSeconds);

		Bundle data = new Bundle();
		data.putString("time", elapsedTime);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public final void startRecording() {
		int ret = recordEngine.startRecording();
		// Only a return of 1000 counts as started. Any other value leaves the UI and flags
		// unchanged.
		if (ret == 1000) {
			recording = true;
			recordButton.setBackgroundResource(R.drawable.record_stop);
			timeLayout.setVisibility(View.VISIBLE);
			startDate = new Date();
			recordTimer = new Timer("recordTimer");
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					sendElapsedTime();
				}
			};
			recordTimer.schedule(task, 0L, 1000L);
			UserSession.getInstance().isWifiOnly = true;
		} else {
			Logger.logError("RecordListActivity", "start record failed, result=" + ret);
		}
	}

	public final void stopRecording() {
		recording = false;
		recordButton.setBackgroundResource(R.drawable.record_start);
		recordEngine.stop();
		timeLayout.setVisibility(View.GONE);

		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}

		waitDialog.setCancelable(false);
		// The wait dialog stays up and cannot be cancelled until message 2 dismisses it after the
		// save.
		waitDialog.show();

	}

	public final void saveRecord() {
		CryptoManager ckm = new CryptoManager();
		byte[] key = ckm.getOwnAESKeyBytes();
		FileCrypto fc = new FileCrypto(key);
		// Removes "temp/" from the wav path and changes ".wav" to ".dat", so "<dir>/temp/a.wav" is
		// encrypted to "<dir>/a.dat".
		String encFile = recordEngine.getWavPath().replace("temp/", "").replace(".wav", ".dat");

		// A non-negative result from encryptFile is treated as success.
		if (fc.encryptFile(recordEngine.getWavPath(), encFile) >= 0) {
			RecordData data = new RecordData();
			data.filePath = encFile;
			data.aesKey = Base64.encodeToString(key, Base64.NO_WRAP);
			data.userId = UserSession.getInstance().getCurrentUserId();
			data.duration = CallPlusManager.formatDuration(elapsedSeconds);
			data.createTime = DateUtil.currentDateTime();
			// The persisted counter goes up on every save and numbers the default name. A stored 3
			// gives the localized prefix followed by "4.wav".
			int no = PreferenceStore.getInt2("audioNumber", this);
			no++;
			PreferenceStore.putInt2("audioNumber", no, this);
			data.name = this.getString(R.string.audio_new_record) + no + ".wav";

			// The plain wav is deleted right after a successful write, so onItemClick decrypts it
			// back to this path when the file is missing.
			data.tempPath = recordEngine.getWavPath();
			RecordFileWriter writer = new RecordFileWriter(this, encFile);
			try {
				writer.writeRecordFile(data);
				new File(recordEngine.getWavPath()).delete();
			} catch (IOException e) {
				e.printStackTrace();
				// On a write failure the encrypted file is removed and the plain wav is kept.
				new File(encFile).delete();
				Logger.logError("RecordListActivity", "write record file failed :" + encFile);
			}
		} else {
			Logger.logError("RecordListActivity", "save record failed :" + encFile);
		}
	}

	/**
	 * Compares createTime strings without regard to case, so createTime must be non-null. With
	 * refreshRecordList's reverse, the greatest string comes first.
	 */
	public class RecordComparator implements Comparator<RecordData> {
		@Override
		public int compare(RecordData r1, RecordData r2) {
			String s1 = r1.createTime;
			String s2 = r2.createTime;

			return s1.compareToIgnoreCase(s2);
		}
	}

	public final void refreshRecordList() {
		if (records == null) {
			records = new ArrayList<RecordData>();
		} else {
			records.clear();
		}

		// Sorting and reversing come before addTempRecord, so the placeholder always stays at
		// index 0.
		records.addAll(recordStore.listRecords());
		Collections.sort(records, new RecordComparator());
		Collections.reverse(records);
		addTempRecord();

		if (recordAdapter == null) {
			recordAdapter = new RecordListAdapter(this, records);
		} else {
			// The adapter is created once and then given the same list again on later refreshes.
			recordAdapter.setRecords(records);
		}

		// Names are stored without extensions to match the form renameRecord adds.
		nameList.clear();
		for (RecordData data : records) {
			String name = PrivateDocUtils.removeExtension(data.name);
			nameList.add(name);
		}
		recordListView.setAdapter(recordAdapter);
		recordAdapter.notifyDataSetChanged();
	}

	public final void addTempRecord() {
		boolean found = recorder.hasManifests();
		if (found) {
			RecordData data = new RecordData();
			data.name = getString(R.string.Key_5002_voice_chat_recording_title);
			data.userId = UserSession.getInstance().getCurrentUserId();
			// QUERY_TIME in createTime is the marker onItemClick checks to send this row to
			// RecordMsgListActivity instead of the detail screen.
			data.duration = RecordStore.QUERY_TIME;
			data.createTime = RecordStore.QUERY_TIME;
			data.filePath = RecordStore.QUERY_TIME;
			records.add(0, data);
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastClick(1000)) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			// back pressed
			if (!recording) {
				finish();
			} else {
				// stop current record and save current record
				final MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.tip);
				dialog.setMessage(R.string.audio_save_record);
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.yes, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						saveOnStop = true;
						// The save flow ends in message 2, which finishes the screen because
						// saveOnStop is now true.
						stopRecording();
					}

				});
				dialog.setNegativeButton(R.string.no, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						// Finishing without stopping leaves onDestroy to stop the engine and
						// delete the temp directory.
						finish();
					}
				});
				dialog.show();
			}
			break;
		case R.id.record_list_below_midimg:
			// record button pressed
			toggleRecording();
			break;
		default:
			break;
		}
	}

	public final void toggleRecording() {
		// When permission is missing this returns early. A later grant calls toggleRecording again
		// through onAllowed.
		if (!checkAndRequestPermissions("RecordListActivityClickVoiceBtn", "microphone", true, new String[]{"android.permission.RECORD_AUDIO"}, new PermissionManager.ResultCallback() {
			@Override
			public void onAllowed(PermissionManager.RequestResult result) {
				toggleRecording();
			}

			@Override
			public void onDenied(PermissionManager.RequestResult result, boolean neverAskAgainChecked) {
			}
		})) {
			return;
		}

		if (!recording) {
			// Without premium, a new recording is blocked once the list has five rows, and the
			// placeholder row counts as one.
			if (records.size() >= 5 && !PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B5",this);
			} else {
				startRecording();
			}
		} else {
			// Stop requests are ignored until at least 2 seconds have been recorded.
			if (elapsedSeconds >= 2) {
				stopRecording();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshRecordList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}

		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}

		destroyed = true;

		// A recording still running is stopped without saving, and the network flag is reset.
		if (recording) {
			recordEngine.stop();
			UserSession.getInstance().isWifiOnly = false;
		}

		unregisterReceiver(pinReceiver);

		// Deletes the per-user temp folder, which holds unsaved recordings and decrypted copies.
		FileUtils.deleteRecursively(StoragePaths.recordRoot + String.valueOf(UserSession.getInstance().getCurrentUserId())
				+ "/temp");

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		if (parent.getId() == R.id.record_list_lv) {
			Logger.logInfo("RecordListActivity", "start onItemClick, position =" + position);

			final RecordData record = (RecordData) parent.getItemAtPosition(position);
			// The placeholder row is recognized by its QUERY_TIME createTime.
			boolean temp = record.createTime.equals(RecordStore.QUERY_TIME);
			if (temp) {

				Intent intent = new Intent();
				intent.setClass(this, RecordMsgListActivity.class);
				startActivity(intent);
			} else {
				// spawn a new thread
				waitDialog.setCancelable(false);
				waitDialog.show();
				Thread th = new Thread() {
					@Override
					public void run() {
						RecordData data = records.get(position);
						// Decrypts only when no plain copy exists at tempPath, using the Base64
						// key stored in the record.
						if (!new File(data.tempPath).exists()) {
							byte[] key = Base64.decode(data.aesKey, Base64.NO_WRAP);
							FileCrypto fc = new FileCrypto(key);
							fc.decryptFile(data.filePath, data.tempPath);
						}

						// Message 3 dismisses the wait dialog and opens the detail screen for this
						// position on the main thread.
						Message msg = handler.obtainMessage();
						msg.what = 3;
						msg.arg1 = position;
						handler.sendMessage(msg);
					};
				};
				th.start();
			}

		}
	}

	/**
	 * These static accessors give ActivityHandler access to the activity's state through the
	 * instance it got from its reference.
	 */
	public static Handler getHandler(RecordListActivity activity) {
		return activity.handler;
	}

	public static TextView getTimeView(RecordListActivity activity) {
		return activity.timeView;
	}

	public static boolean isActivityDestroyed(RecordListActivity activity) {
		return activity.destroyed;
	}

	public static LoadingDialog getWaitDialog(RecordListActivity activity) {
		return activity.waitDialog;
	}

	public static ArrayList<RecordData> getRecords(RecordListActivity activity) {
		return activity.records;
	}

	public static ArrayList<String> getNameList(RecordListActivity activity) {
		return activity.nameList;
	}

	public static boolean isSaveOnStop(RecordListActivity activity) {
		return activity.saveOnStop;
	}

	/**
	 * Returns the value it has just stored.
	 */
	public static boolean setSaveOnStop(RecordListActivity activity, boolean saveOnStop) {
		activity.saveOnStop = saveOnStop;
		return saveOnStop;
	}

}
