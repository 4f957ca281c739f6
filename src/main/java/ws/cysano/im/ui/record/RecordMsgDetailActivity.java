/*
 * Shows one recorded voice message (its name, creation time and length) with play/pause, rename,
 * delete and share actions. The record and the list of existing names arrive as Intent extras from
 * the list screen. loadRecordData copies the record's message id, length in milliseconds and file
 * path into fields, and onCreate closes the screen when any of them is missing. Playback runs
 * through the session's walkie-talkie instance. Position updates come back as messages to handler,
 * which is registered with the session callback, and drive updateProgress until the end is
 * reached. Renaming rewrites the manifest file that sits next to the audio file, keeping a backup
 * until the write succeeds.
 */
package ws.cysano.im.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.client.core.model.record.RecordFileWriter;
import app.record.RecordSaver;
import app.walkietalkie.WalkieTalkieManager;
import app.walkietalkie.WalkieTalkieRequest;
import app.chat.util.DateTimeUtils;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordMsgDetailActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Record passed in by the list screen; renameRecord changes its name in place, and the share
	 * and delete actions use it as it stands.
	 */
	public RecordData recordData = null;
	public TextView nameView;
	public TextView dateTimeView;
	public ImageView playButton;

	/**
	 * Receives messages from the session callback once onCreate registers it; only what 30 is
	 * handled, and its arg2 is used by updateProgress as the playback position in milliseconds.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 30) {
				int reserved = msg.arg2;
				updateProgress(reserved);
			}
		}
	};
	public TextView playTimeView;
	public TextView totalTimeView;
	/**
	 * True from a play toggle until the next pause, stop or end of playback; it picks the icon in
	 * updatePlayButton and the branch taken in togglePlay.
	 */
	public boolean playing = false;
	public long voiceId;
	/**
	 * Length of the recording in milliseconds, taken from fileTime; onCreate requires it to be
	 * non-zero because updateProgress divides by it.
	 */
	public long durationMillis;
	public ChatTalkSeekBar progressBar;
	public ImageView deleteButton;

	public ISessionCallback sessionCallback;
	public String recordPath;
	public IWalkieTalkieInstance walkieTalkie;
	public ImageView shareButton;
	/**
	 * Extension-less names of all records on the list screen; renameRecord uses it to refuse a
	 * name that is already taken.
	 */
	public ArrayList<String> nameList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_msg_detail);
		setCommonTitle(getString(R.string.audio_detail_title));
		// Views are looked up before loadRecordData runs, because it writes the name, date and
		// duration into them.
		initViews();
		loadRecordData();
		// A zero message id, a zero length or an empty path means the extras held no usable
		// record, so the screen closes before any handler is registered.
		if (0 == voiceId || 0 == durationMillis || TextUtil.isEmpty(recordPath)) {
			finish();
			return;
		}

		sessionCallback = Jucore.getInstance().getSessionCallback();
		if (null == sessionCallback) {
			finish();
			return;
		}

		// From here on the session callback posts playback positions to handler; onDestroy clears
		// it again.
		sessionCallback.registHandler(handler);
	}

	public final void loadRecordData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Both extras are read under the keys the list screen uses; a missing key leaves the
			// field null.
			recordData = (RecordData) bundle.getSerializable("recordData");
			nameList = (ArrayList<String>) bundle.getSerializable("nameList");
		}
		if (recordData != null) {
			if (recordData.kind == 1) {
				String name = PrivateDocUtils.removeExtension(recordData.name);
				nameView.setText(name);
			} else {
				nameView.setText(PrivateDocUtils.removeExtension(recordData.name));
			}
			dateTimeView.setText(recordData.createTime);
			totalTimeView.setText(recordData.duration);

			// These three fields feed the validity check in onCreate and every later playback and
			// rename step.
			voiceId = recordData.msgId;
			durationMillis = recordData.fileTime;
			recordPath = recordData.filePath;
		}

		walkieTalkie = Jucore.getInstance().getWalkieTalkie();
	}

	public final void initViews() {
		playButton = (ImageView) findViewById(R.id.record_playstop);
		playButton.setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastClick(1000L)) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			this.finish();
			break;

		case R.id.record_detail_input_rl:
			showRenameDialog();
			break;

		case R.id.record_playstop:
			// togglePlay flips playing first, so updatePlayButton then shows the icon for the new
			// state.
			togglePlay(voiceId, recordPath);
			updatePlayButton();
			break;
		case R.id.record_detail_delete:
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.contacts_context_menu_delete);
			dialog.setMessage(R.string.audio_delete);
			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != dialog && dialog.isShowing()) {
						dialog.dismiss();
					}
					// The record's file is removed through RecordFileWriter and the screen closes;
					// the list screen rebuilds its rows in onResume, so the deleted record
					// disappears there.
					RecordFileWriter writer = new RecordFileWriter(
							RecordMsgDetailActivity.this,
							getRecordData(RecordMsgDetailActivity.this).filePath);
					writer.delete();
					RecordMsgDetailActivity.this.finish();
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
			break;
		case R.id.record_detail_share:
			shareRecord();
			break;
		}
	}

	public final void shareRecord() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", recordData);
		bundle.putBoolean("isMsgRecord", true);
		intent.setClass(this, RecordShareActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 6);
	}

	@Override
	public void onDestroy() {
		if (null != sessionCallback) {
			// Detaching the handler stops position updates from reaching this screen before the
			// walkie-talkie is destroyed.
			sessionCallback.clearHandler();
		}

		WalkieTalkieManager.destroyWalkieTalkie();
		super.onDestroy();
	}

	public void onResume() {

		super.onResume();
		// initialized is a static flag on BaseActivity; when it is set, this resume opens
		// MainActivity with the "valut" extra and clears the flag, so a later resume does not do
		// it again.
		if (BaseActivity.initialized == true) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("valut", true);
			startActivity(intent);
			BaseActivity.initialized = false;
		}
	}

	public final void updateProgress(int reserved) {

		// Integer percentage of position over length: a position of 1500 ms in a 6000 ms recording
		// gives 1500 * 100 / 6000 = 25.
		int progress = reserved * 100 / (int) durationMillis;
		progressBar.setProgress(progress);

		playTimeView.setText(DateTimeUtils.formatDurationMmSs(reserved));

		// Reaching or passing the length stops the voice and puts the bar, the time text and the
		// button back in their idle state, ready for the next play.
		if (reserved >= durationMillis) {

			walkieTalkie.WTStopVoice(voiceId);

			progressBar.setProgress(0);
			playing = false;
			updatePlayButton();
			playTimeView.setText("00:00");
		}
	}

	/**
	 * Pausing keeps the voice through WTPauseVoice; the next toggle goes through startPlayback,
	 * which first tries WTPlayVoice on the same voice id.
	 */
	public final void togglePlay(long voiceId, String path) {
		if (playing == true) {
			playing = false;
			walkieTalkie.WTPauseVoice(voiceId);
			return;
		} else {
			playing = true;
			startPlayback(voiceId, path);
		}

	}

	/**
	 * Leaving the screen stops the voice rather than pausing it, and resets playing so the play
	 * icon shows when the screen comes back.
	 */
	public void onStop() {
		super.onStop();
		if (walkieTalkie != null && 0 != voiceId) {
			playing = false;
			walkieTalkie.WTStopVoice(voiceId);
			updatePlayButton();
		}
	}

	public void startPlayback(long voiceId, String path) {
		// Only when WTPlayVoice returns false is a WalkieTalkieRequest built from the path and id
		// and handed to WalkieTalkieManager.startWalkieTalkie.
		if (!walkieTalkie.WTPlayVoice(voiceId)) {
			WalkieTalkieRequest request = new WalkieTalkieRequest(2,
					path, voiceId);
			WalkieTalkieManager.startWalkieTalkie(request);
		}
	}

	public final void showDuplicateNameDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.duplicated_record_name);
		// The message text is parsed with Html.fromHtml, so markup in the string resource is
		// rendered rather than shown.
		Spanned msg = Html.fromHtml(this.getResources().getString(
				R.string.enter_different_record_name));
		dialog.setSpannedMessage(msg);
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	/**
	 * Takes a name without extension and appends ".wav" before writing. Returns true once the
	 * manifest holds the new name. Returns false, with recordData.name unchanged, when the name is
	 * already in nameList or the manifest write throws.
	 */
	public final boolean renameRecord(String name) {

		// The check compares extension-less names, the same form the list screen stores and this
		// method adds below.
		if (nameList.contains(name)) {
			showDuplicateNameDialog();
			return false;
		}
		String oldName = recordData.name;

		if (recordData.kind == 1) {

			recordData.name = name + ".wav";
			String mPath = recordData.filePath;

			// end drops the last four characters, so a filePath of "rec/a.wav" (9 characters)
			// gives end 5 and the manifest path "rec/a.manifest".
			int end = mPath.length() - 4;

			// manifest 文件
			String manifestPath = mPath.substring(0, end) + ".manifest";

			// The backup sits next to the manifest with ".bak" appended, so the catch below can
			// rename it back.
			File manifestFile = new File(manifestPath);
			File backupFile = new File(manifestPath + ".bak");

			// The old manifest is moved aside first so the written one replaces it.
			if (manifestFile.exists()) {
				manifestFile.renameTo(backupFile);
			}

			RecordSaver saver = new RecordSaver(RecordMsgDetailActivity.this,
					recordData.filePath);

			// A failed write puts the old manifest and name back, and the method returns false.
			try {
				// The manifest is written from the whole record, so it carries the name set above;
				// the backup is deleted only after the write returns.
				saver.writeManifest(recordData);
				FileUtils.deleteFile(backupFile);

			} catch (IOException e) {
				e.printStackTrace();
				backupFile.renameTo(manifestFile);
				recordData.name = oldName;
				return false;
			}
		} else {

			// Same steps as the branch above, for records whose kind is not 1.
			recordData.name = name + ".wav";

			String mPath = recordData.filePath;

			int end = mPath.length() - 4;

			// manifest 文件
			String manifestPath = mPath.substring(0, end) + ".manifest";

			File manifestFile = new File(manifestPath);
			File backupFile = new File(manifestPath + ".bak");

			if (manifestFile.exists()) {
				manifestFile.renameTo(backupFile);
			}

			RecordSaver saver = new RecordSaver(RecordMsgDetailActivity.this,
					recordData.filePath);

			try {
				saver.writeManifest(recordData);
				FileUtils.deleteFile(backupFile);
			} catch (IOException e) {
				e.printStackTrace();
				backupFile.renameTo(manifestFile);
				recordData.name = oldName;
				return false;
			}
		}

		// Keeping nameList current means a second rename on this screen is checked against the new
		// name, and the old name is free to use again.
		nameList.remove(PrivateDocUtils.removeExtension(oldName));
		nameList.add(name);
		return true;
	}

	public final void updatePlayButton() {
		if (playing == true) {
			playButton.setBackgroundResource(R.drawable.audio_stop);
		} else {
			playButton.setBackgroundResource(R.drawable.audio_play);
		}
	}

	/**
	 * The field starts with the current name without its extension, with the cursor placed at its
	 * end.
	 */
	public final void showRenameDialog() {
		String name;
		final MessageDialog dialog = new MessageDialog(this);
		final EditText editText = dialog.showEditText();
		if (recordData.kind == 1) {
			name = PrivateDocUtils.removeExtension(recordData.name);
		} else {
			name = PrivateDocUtils.removeExtension(recordData.name);
		}

		editText.setText(name);
		editText.setSelection(name.length());
		dialog.setTitle(R.string.audio_rec_name);
		dialog.setMessage(R.string.audio_enter_name_tip);
		dialog.setMessageLeftAligned();
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leading and trailing spaces are trimmed first, so input made only of spaces
				// counts as empty.
				String newName = editText.getText().toString().trim();
				dialog.dismiss();
				// 同样的名称不需要修改 并且新名称不能为空
				if (!name.equals(newName) && !newName.equals("")) {
					if (renameRecord(newName)) {
						// The name view changes only after a successful rename, so a refused or
						// failed rename leaves the old name on screen.
						getNameView(RecordMsgDetailActivity.this).setText(newName);
					}
				}
			}
		});
		dialog.show();
		SoftInputUtil.showKeyboard(editText, this);
	}

	/**
	 * These static methods reach into a given instance; each one only delegates to the instance
	 * method or returns the field.
	 */
	public static void updateProgressFromHandler(
			RecordMsgDetailActivity recordMsgDetailActivity, int reserved) {
		recordMsgDetailActivity.updateProgress(reserved);

	}

	public static RecordData getRecordData(
			RecordMsgDetailActivity recordMsgDetailActivity) {
		return recordMsgDetailActivity.recordData;
	}

	public static boolean renameRecordFromDialog(
			RecordMsgDetailActivity recordMsgDetailActivity, String newName) {
		return recordMsgDetailActivity.renameRecord(newName);
	}

	public static TextView getNameView(
			RecordMsgDetailActivity recordMsgDetailActivity) {
		return recordMsgDetailActivity.nameView;
	}
}
