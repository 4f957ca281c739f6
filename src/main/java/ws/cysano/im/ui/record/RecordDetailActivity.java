/*
 * Shows one saved recording handed over in the launching intent and lets the user play, rename,
 * share or delete it. Playback runs a PcmPlayerThread on the record's tempPath, and a Timer ticks
 * the elapsed time once per second. Both report back through the shared handler, which updates the
 * views on the main thread. The playing flag, player and playTimer are set together by
 * startPlayback and cleared together by stopPlayback, so the play/stop button always toggles
 * between these two methods. Renaming rewrites the record file and keeps nameList, which holds
 * names without extensions, in step for later duplicate checks.
 */
package ws.cysano.im.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.client.core.model.record.RecordFileWriter;
import app.voicemail.audio.PcmPlayerThread;
import app.call.media.CallPlusManager;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.SoftInputUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordDetailActivity extends BaseActivity implements
		View.OnClickListener {

	public ImageView playStopButton;

	public ImageView shareButton;

	public ImageView deleteButton;

	/**
	 * Deserialized from the "recordData" extra; every action on this screen reads or changes this
	 * one object.
	 */
	public RecordData recordData;

	public TextView playTimeView;

	public TextView totalTimeView;

	public TextView dateTimeView;

	public TextView nameView;

	/**
	 * True from the start of startPlayback until stopPlayback; onClick and onDestroy use it to
	 * choose between starting and stopping.
	 */
	public boolean playing = false;

	public PcmPlayerThread player;

	public Timer playTimer;

	public ChatTalkSeekBar progressBar;

	public Date startDate;

	/**
	 * Whole seconds since startDate, recomputed on each timer tick.
	 */
	public long elapsedSeconds;

	/**
	 * Extension-less names of the listed records from the "nameList" extra, used by renameRecord
	 * to reject duplicates.
	 */
	public ArrayList<String> nameList;

	/**
	 * Runs on the main thread and is also passed to the player in startPlayback, so messages from
	 * the timer and the player both touch views only here.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// playback end
			case 1:
				progressBar.setProgress(0);
				if (player != null) {
					// The null check skips a second stop after playback was already stopped by the
					// button.
					stopPlayback();
				}
				break;
			// update timer
			case 2:
				Bundle bundle = msg.getData();
				String playtime = bundle.getString("time");
				playTimeView.setText(playtime);
				break;
			// update playing bar
			case 3:
				progressBar.setProgress(msg.arg1);
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// initialized is inherited from BaseActivity. When it is set, this opens MainActivity with
		// the "valut" extra and clears the flag, so that happens only once per set.
		if (initialized) {
			Intent intent = new Intent(RecordDetailActivity.this,
					MainActivity.class);
			intent.putExtra("valut", true);
			startActivity(intent);
			initialized = false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_detail);
		setCommonTitle(getString(R.string.audio_detail_title));

		bindViews();
		loadIntentData();

	}

	public final void bindViews() {
		playStopButton = (ImageView) findViewById(R.id.record_playstop);
		playStopButton.setOnClickListener(this);

		deleteButton = (ImageView) findViewById(R.id.record_detail_delete);
		deleteButton.setOnClickListener(this);

		shareButton = (ImageView) findViewById(R.id.record_detail_share);
		shareButton.setOnClickListener(this);

		playTimeView = (TextView) findViewById(R.id.record_playtime);

		totalTimeView = (TextView) findViewById(R.id.record_totaltime);

		nameView = (TextView) findViewById(R.id.record_detail_name);

		dateTimeView = (TextView) findViewById(R.id.record_detail_datetime);

		progressBar = (ChatTalkSeekBar) findViewById(R.id.record_play_progressbar);
	}

	@SuppressWarnings("unchecked")
	public final void loadIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			recordData = (RecordData) data.getSerializable("recordData");
			nameList = (ArrayList<String>) data.getSerializable("nameList");
		}

		if (recordData != null) {

			// Both kinds show the name the same way, with its extension removed.
			if (recordData.kind == 1) {
				String nameText = PrivateDocUtils
						.removeExtension(recordData.name);
				nameView.setText(nameText);
			} else {
				String nameText = PrivateDocUtils
						.removeExtension(recordData.name);
				nameView.setText(nameText);
			}

			dateTimeView.setText(recordData.createTime);
			totalTimeView.setText(recordData.duration);
		}
	}

	public final void openShareScreen() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putSerializable("data", recordData);
		intent.setClass(RecordDetailActivity.this, RecordShareActivity.class);
		intent.putExtras(data);
		// Request code 6; the result is not handled in this class.
		startActivityForResult(intent, 6);
	}

	public final void showDuplicateNameDialog() {
		final MessageDialog dialog = new MessageDialog(RecordDetailActivity.this);
		dialog.setTitle(R.string.duplicated_record_name);
		Spanned msg = Html.fromHtml(getResources().getString(
				R.string.enter_different_record_name));

		dialog.setMessageText(msg.toString());
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	/**
	 * When the name is already in nameList, this returns false and leaves the record unchanged.
	 * Otherwise the name gets ".wav" appended, the old manifest next to the file is removed and
	 * the record file is written again. If that write throws an IOException, the old name is put
	 * back and false is returned.
	 */
	public final boolean renameRecord(String newName) {
		if (nameList.contains(newName)) {
			showDuplicateNameDialog();
			return false;
		} else {
			String oldName = recordData.name;
			if (recordData.kind == 1) {
				recordData.name = newName + ".wav";

				String filePath = recordData.filePath;
				// Drops the last four characters of the record path and adds ".manifest", so
				// "x/rec.dat" becomes "x/rec.manifest".
				filePath = filePath.substring(0, filePath.length() - 4)
						+ ".manifest";
				if (new File(filePath).exists()) {
					FileUtils.deleteFile(new File(filePath));
				}
				RecordFileWriter writer = new RecordFileWriter(
						RecordDetailActivity.this, recordData.filePath);
				try {
					writer.writeRecordFile(recordData);
				} catch (IOException e) {
					e.printStackTrace();
					recordData.name = oldName;
					return false;
				}
			} else {
				recordData.name = newName + ".wav";

				String filePath = recordData.filePath;
				filePath = filePath.substring(0, filePath.length() - 4)
						+ ".manifest";
				if (new File(filePath).exists()) {
					FileUtils.deleteFile(new File(filePath));
				}
				RecordFileWriter writer = new RecordFileWriter(
						RecordDetailActivity.this, recordData.filePath);
				try {
					writer.writeRecordFile(recordData);
				} catch (IOException e) {
					e.printStackTrace();
					recordData.name = oldName;
					return false;
				}
			}

			// Names in nameList have no extension, so the old name is stripped to match its entry
			// before the new bare name is added.
			nameList.remove(PrivateDocUtils.removeExtension(oldName));
			nameList.add(newName);
			return true;
		}
	}

	public final void showRenameDialog() {
		final MessageDialog dialog = new MessageDialog(RecordDetailActivity.this);
		final EditText editText = dialog.getEditText();
		String oldName = null;
		if (recordData.kind == 1) {
			oldName = PrivateDocUtils.removeExtension(recordData.name);
			editText.setText(oldName);
		} else {
			oldName = PrivateDocUtils.removeExtension(recordData.name);
			editText.setText(oldName);
		}
		// Puts the cursor after the current name so the user can edit from its end.
		editText.setSelection(oldName.length());
		dialog.setTitle(R.string.audio_rec_name);
		dialog.setMessage(R.string.audio_enter_name_tip);
		dialog.showEditText();
		dialog.setNegativeButton(R.string.cancel, null);

		// A final copy is needed because the click listener below captures it.
		final String name = oldName;
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = editText.getText().toString().trim();
				dialog.dismiss();
				// The dialog closes in every case. A blank or unchanged name does nothing, and the
				// label changes only when renameRecord succeeds.
				if (!name.equals(newName) && !newName.equals("")) {
					if (renameRecord(newName)) {
						nameView.setText(newName);
					}
				}

			}

		});

		dialog.show();
		SoftInputUtil.showKeyboard(editText, RecordDetailActivity.this);
	}

	/**
	 * Called on the Timer thread, so it posts message 2 instead of setting the text. Integer
	 * division truncates: 65,999 ms elapsed gives 65 seconds.
	 */
	public final void updateElapsedTime() {
		Message msg = handler.obtainMessage();
		msg.what = 2;
		elapsedSeconds = (new Date().getTime() - startDate.getTime()) / 1000;
		String elapsedTime = CallPlusManager.formatDuration(elapsedSeconds);

		Bundle data = new Bundle();
		data.putString("time", elapsedTime);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public final void startPlayback() {
		try {
			playing = true;
			playStopButton.setBackgroundResource(R.drawable.audio_stop);

			player = new PcmPlayerThread();
			player.prepare(recordData.tempPath, handler);
			player.start();
			// The clock starts only after the player has started, so the elapsed time counts from
			// actual playback.
			startDate = new Date();

			playTimer = new Timer("recordTimer");
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					updateElapsedTime();

				}
			};
			// A zero delay shows the first time at once, then every 1000 ms until stopPlayback
			// cancels the timer.
			playTimer.schedule(task, 0L, 1000L);
			Logger.logInfo("RecordDetailActivity", "startPlayRec()");
		} catch (Exception e) {
			Logger.logError("RecordDetailActivity", "wav play prepare() failed");
			// Any failure while preparing or starting resets the button, timer and player through
			// the normal stop path.
			stopPlayback();
		}
	}

	/**
	 * Null checks let this run even when startPlayback failed partway. It always resets the
	 * progress bar and shows "00:00".
	 */
	public final void stopPlayback() {
		playing = false;

		playStopButton.setBackgroundResource(R.drawable.audio_play);
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}

		if (player != null) {
			player.stopPlaying();
			player = null;
		}

		progressBar.setProgress(0);
		playTimeView.setText("00:00");

		Logger.logInfo("RecordDetailActivity", "stopPlayRec()");
	}

	@Override
	public void onClick(View v) {
		// Clicks that ClickDebounce.isFastClick(1000) reports as too fast are dropped before any
		// action.
		if (ClickDebounce.isFastClick(1000)) {
			return;
		}
		switch (v.getId()) {
		case R.id.record_playstop:
			if (!playing) {
				startPlayback();
			} else {
				stopPlayback();
			}
			break;
		case R.id.record_detail_share:
			openShareScreen();
			break;
		case R.id.record_detail_input_rl:
			showRenameDialog();
			break;
		case R.id.record_detail_delete:
			final MessageDialog dialog = new MessageDialog(RecordDetailActivity.this);
			dialog.setTitle(R.string.contacts_context_menu_delete);
			dialog.setMessage(R.string.audio_delete);
			dialog.setPositiveButton(R.string.ok,
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v1) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							// Playback is stopped before the file is deleted so the player and
							// timer are no longer running against it.
							if (playing) {
								stopPlayback();
							}
							RecordFileWriter writer = new RecordFileWriter(
									RecordDetailActivity.this,
									recordData.filePath);
							writer.delete();
							finish();
						}
					});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
			break;
		case R.id.common_title_back_rl:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Stops the timer and player before teardown so no more ticks reach the handler after the
		// views are gone.
		if (playing) {
			stopPlayback();
		}
		
		super.onDestroy();
	}
}
