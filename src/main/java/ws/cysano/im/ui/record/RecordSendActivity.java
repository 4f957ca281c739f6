/*
 * Lets the user pick one stored recording to return to the calling screen, with a preview that can
 * be played first. Recordings come from RecordListLoader, newest first. Each row's send and play
 * buttons report to itemClickListener, with the row's RecordData as the view tag. Playing a row
 * decrypts its file into tempPath on a background thread; a message to handler then starts a
 * PcmPlayerThread, and the player is given the same handler. playing, playButton, playingRecord
 * and player describe the single preview in progress and are reset together when it stops. Sending
 * returns the file path and its manifest path as the result and finishes.
 */
package ws.cysano.im.ui.record;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto.FileCrypto;
import app.client.core.model.record.RecordListLoader;
import app.voicemail.audio.PcmPlayerThread;
import app.ui.record.RecordSendAdapter;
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

public class RecordSendActivity extends BaseActivity implements OnClickListener {
	public ListView listView;
	public ArrayList<RecordData> records;
	public RecordListLoader recordManager;

	/**
	 * True from startPlayback until stopPlayback runs or the start fails; only one row plays at a
	 * time.
	 */
	public boolean playing = false;

	public PcmPlayerThread player;
	/**
	 * Row button that shows the stop icon while its record plays; stopPlayback sets it back to the
	 * play icon, so it has to be set whenever stopPlayback runs.
	 */
	public ImageView playButton = null;
	public RecordData playingRecord = null;

	public RecordSendAdapter adapter;

	public boolean sendPending = false;

	public LoadingDialog loadingDialog;

	/**
	 * Same PIN check as the list screen: wrong or missing input_correct closes this screen.
	 */
	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
				boolean pinInputCorrect = intent.getBooleanExtra(
						"input_correct", false);
				if (!pinInputCorrect) {
					RecordSendActivity.this.finish();
				}
			}
		}
	};

	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 from the player stops playback and clears the row state; the null check
			// makes it do nothing once playback has already stopped.
			case 1: {
				if (RecordSendActivity.this.player != null) {
					stopPlayback();
					playButton = null;
					playingRecord = null;
				}
			}
				break;
			// Posted by the thread in prepareRecordFile once the temp file is ready, so playback
			// starts on the handler's thread.
			case 5: {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				startPlayback();
			}
				break;
			}
		}
	};
	public View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ClickDebounce.isFastClick(1000L)) {
				return;
			}
			switch (v.getId()) {
			case R.id.record_send_btn: {
				RecordData recordData = (RecordData) v.getTag();

				// A running preview is stopped before the result is set and the screen finishes.
				if (playing == true) {
					stopPlayback();
					playButton = null;
					playingRecord = null;
				}

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("path", recordData.filePath);

				// The manifest path replaces the last four characters of filePath: "rec/a.wav"
				// gives "rec/a.manifest".
				int end = recordData.filePath.length() - 4;
				String temp = recordData.filePath.substring(0, end);

				String manifestPath = temp + ".manifest";

				bundle.putString("manifestPath", manifestPath);

				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
				break;

			case R.id.record_send_playstop: {
				RecordData recordData = (RecordData) v.getTag();

				// Tapping the playing row's button stops it; tapping another row's button stops
				// any running preview and starts that row.
				if (recordData.equals(playingRecord)) {
					stopPlayback();

					playButton = null;
					playingRecord = null;

				} else {

					if (playing == true) {
						stopPlayback();
					}

					playButton = (ImageView) v;

					playingRecord = recordData;

					prepareRecordFile();

				}

			}
				break;
			}
		}
	};

	public final void prepareRecordFile() {
		loadingDialog.setCancelable(false);
		// The dialog cannot be cancelled and stays up until message 5 arrives after decryption.
		loadingDialog.show();

		new Thread() {
			@Override
			public void run() {

				File wavFile = new File(playingRecord.tempPath);

				// An existing temp file is reused, so a record is decrypted only once until its
				// temp file is removed.
				if (!wavFile.exists()) {

					// aesKey is Base64 text decoded with NO_WRAP; the resulting bytes are the key
					// for the FileCrypto that writes the decrypted copy to tempPath.
					byte[] key = Base64.decode(playingRecord.aesKey,
							Base64.NO_WRAP);

					FileCrypto fc = new FileCrypto(key);
					fc.decryptFile(playingRecord.filePath, playingRecord.tempPath);
				}

				// The thread touches no views; it only posts message 5 back to handler.
				Message msg = handler.obtainMessage();
				msg.what = 5;
				RecordSendActivity.this.handler.sendMessage(msg);

			}
		}.start();
	}

	public class RecordTimeComparator implements Comparator<RecordData> {
		public int compare(RecordData r1, RecordData r2) {

			return r1.createTime.compareToIgnoreCase(r2.createTime);
		}
	}

	public final void initRecordManager() {
		recordManager = new RecordListLoader();
		loadRecordList();
	}

	public final void registerPinReceiver() {

		IntentFilter filer = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		registerReceiver(pinReceiver, filer);
	}

	public final void initViews() {
		listView = (ListView) findViewById(R.id.record_send_lv);
		loadingDialog = new LoadingDialog(this);
		DotLockHelper.checkAndLaunch(this, 255, 32);
	}

	public final void loadRecordList() {
		records = recordManager.listRecords();
		// After the reverse, the largest createTime text comes first, compared case-insensitively
		// as on the list screen.
		Collections.sort(records, new RecordTimeComparator());
		Collections.reverse(records);

		if (adapter == null) {
			adapter = new RecordSendAdapter(RecordSendActivity.this, records,
					itemClickListener);
		} else {
			adapter.setRecords(records);
		}

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// An empty list still gets an adapter; the toast only tells the user there is nothing to
		// send.
		if (records.size() == 0) {
			Toast.makeText(this, R.string.audio_not_exist, Toast.LENGTH_LONG)
					.show();
		}
	}

	public final void startPlayback() {
		try {

			// The state and the button switch to playing before the player is prepared. A failure
			// is logged and the playback state is reset.
			playing = true;
			playButton.setBackgroundResource(R.drawable.audio_stop);

			// Each preview gets a new player thread, which reads tempPath and is given handler to
			// post messages back to.
			player = new PcmPlayerThread();
			player.prepare(playingRecord.tempPath, handler);
			player.start();

			Logger.logInfo("RecordSendActivity", "startPlayRec()");

		} catch (Exception e) {
			Logger.logError("RecordSendActivity", "wav play prepare() failed");
			playing = false;
			if (playButton != null) {
				playButton.setBackgroundResource(R.drawable.audio_play);
			}
			player = null;
			playButton = null;
			playingRecord = null;
		}
	}

	public final void stopPlayback() {
		// State and icon are reset first; player may already be null, which the check below
		// allows.
		playing = false;
		playButton.setBackgroundResource(R.drawable.audio_play);

		if (player != null) {
			player.stopPlaying();
			player = null;
		}

		Logger.logInfo("RecordSendActivity", "stopPlayRec()");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_send);
		setCommonTitle(getString(R.string.audio_title));
		initViews();
		initRecordManager();
		registerPinReceiver();
	}

	public void onDestroy() {

		// Playback stops before the temp folder under recordSendRootDir is emptied and the PIN
		// receiver is removed.
		if (playing == true) {
			stopPlayback();
		}

		FileUtils.clearDirectory(StoragePaths.recordSendRootDir
				+ String.valueOf(UserSession.getInstance().getCurrentUserId())
				+ "/temp");
		unregisterReceiver(pinReceiver);
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastClick(1000L)) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		}
	}
}
