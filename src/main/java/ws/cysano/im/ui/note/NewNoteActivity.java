/*
 * Shows one note in an editable text area and lets the user write a new note, step through stored
 * notes, save, delete and share them. initViews loads the note list and the current note, then
 * refreshView drives updateNavButtons and bindNoteToViews; navigation and the add button change
 * currentNote, currentIndex and noteId first and then call refreshView again. Edits reach the
 * database through saveNote, which a 10-second timer started on each focus gain, the done button
 * and the back button call. tempNote, isSaved and savedNoteId carry a new note from its first
 * insert to its later updates. Delete and share run through child activities whose results
 * onActivityResult handles, and a vertical fling closes the keyboard.
 */
package ws.cysano.im.ui.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.NoteDao;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.guide.GuideManager;
import j.a.a.g.model.RecordInfo;
import app.message.secure.MediaPaths;
import app.notes.ui.NoteFileWriter;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.BurnerlinePathUtil;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.group.GroupDeleteAcitivity;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.user.ShareCysaNoActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 进入新建笔记页面需要传入一个不存在的noteID 即-1；
 * 已经创建的笔记页面进行修改后，需要传入已经存在的noteID；
 */
public class NewNoteActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, View.OnLongClickListener, GestureDetector.OnDoubleTapListener {
	private final static String TAG = "NewNoteActivity";
	public EditText editText;
	public ImageView prevButton, nextButton, shareButton, deleteButton;
	/**
	 * Id of the shown note, kept in step with currentNote; -1 while a new note is being written,
	 * and onActivityResult reloads and deletes by it.
	 */
	public int noteId;// 不存在为-1；
	/**
	 * Position of currentNote in noteList, or -1 when the note is new or its id is not in the
	 * list; the prev and next clicks index noteList with it.
	 */
	public int currentIndex = -1;
	//note列表
	public List<RecordInfo> noteList;
	//当前note
	public RecordInfo currentNote;

	public TextView timeText;
	public TextView titleText;
	public GestureDetector gestureDetector;
	//顶部image和btn
	public RelativeLayout questionLayout;
	public RelativeLayout titleRightLayout ;
	
	/**
	 * Latest task scheduled on autoSaveTimer, or null after cancelAutoSave.
	 */
	public AutoSaveTask autoSaveTask;
	/**
	 * Editor text when the note was bound or last confirmed with done; saveNote writes only when
	 * the trimmed editor text differs from it, and since autosave doesn't refresh it, each tick
	 * repeats the write while the text still differs.
	 */
	public String originalText;
	
	/**
	 * Scratch record that populateNote fills and the NoteDao insert and update calls receive; it
	 * is replaced with a fresh instance whenever a new-note session ends.
	 */
	public RecordInfo tempNote = new RecordInfo();
	public boolean isSaved = false; // 若保存过笔记，为true
	/**
	 * Id of the new note after its first insert; together with isSaved it turns later saves of
	 * that note into updates instead of a second insert.
	 */
	public int savedNoteId = -1;

	/**
	 * One timer shared by every AutoSaveTask; onDestroy cancels and nulls it, after which nothing
	 * more can be scheduled on it.
	 */
	public Timer autoSaveTimer = new Timer();
	
	public LinearLayout bottomLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features have to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.new_note);
		
		// Must run before refreshView, which reads the views, noteList and currentNote set up
		// here; the requestFocus in bindNoteToViews fires the focus listener that uses
		// bottomLayout.
		initViews();
		
		refreshView();
	}
	
	@Override
	public void onDestroy() {
		// Stops the current task and then the timer itself, so no further saves are scheduled
		// after the screen is gone.
		cancelAutoSave();
		if(autoSaveTimer != null){
			autoSaveTimer.cancel();
			autoSaveTimer = null;
		}
		super.onDestroy();
	}

	public final void refreshView(){
		updateNavButtons();
		bindNoteToViews();
	}
	
	//取消定时器
	public final void cancelAutoSave(){
		if(autoSaveTask != null){
			autoSaveTask.cancel();	
			autoSaveTask = null;
		}
	}

	/**
	 * Starts a blank note from the add button: clears the current note, then drops the new-note
	 * save state so the next save inserts a fresh record instead of updating the previous one.
	 */
	public final void resetNewNote(){
		disposeBtnAddTop();
		
		isSaved = false;
		savedNoteId = -1;
		tempNote = new RecordInfo();
	}

	//顶部add按钮的事件处理
	public final void disposeBtnAddTop() {
		Logger.logInfo(TAG, "disposeBtnAddTop()");
		currentIndex=-1;
		currentNote=null;
		noteId=-1;
		refreshView();
	}
	
	//定时器任务: the save runs on the UI thread, in turn with done, back and the editor
	public class AutoSaveTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					saveNote();
				}
			});
		}
	}
	
	//设置自动定时器
	public final void scheduleAutoSave(){
		// Called on every focus gain; the field keeps only the newest task, which is the one
		// cancelAutoSave cancels.
		autoSaveTask = new AutoSaveTask();
		//10s后执行定时任务，每隔10s重复执行一次
		autoSaveTimer.schedule(autoSaveTask, 10000, 10000);
	}
	
	//保存笔记方法
	public final void saveNote(){
		// The text is trimmed, so leading or trailing whitespace alone never counts as a change
		// and is never stored.
		String newText = editText.getText().toString().trim();
		String date = DateUtil.currentDateTime();
		if(originalText.equals(newText)){
			return;
		}
		// Three cases: an existing note is updated in place, a new note is inserted on its first
		// save, and later saves of that new note update it by savedNoteId.
		if(currentNote != null){ // 点击笔记后保存
			updateNote(currentNote.recordId, newText, date, tempNote);
			NoteDao.updateNoteRecord(tempNote, this);
			// prev and next show from noteList, so its entry for this note takes the saved text too
			if (currentIndex != -1) {
				noteList.set(currentIndex, NoteDao.getNote(currentNote.recordId, this));
			}
		}else if(!isSaved){ // 新建笔记，保存第一次，插入新笔记
			populateNote(newText, date, tempNote);
			NoteDao.insertNote(tempNote, this);
			isSaved = true;
			// Takes the first entry returned by getNoteList2 as the record just inserted;
			// disposeBtnRightTop makes the same assumption when it picks index 0.
			savedNoteId = NoteDao.getNoteList2(this).get(0).recordId;
		}else{ // 新建笔记，第N次保存，更新新笔记
			updateNote(savedNoteId, newText, date, tempNote);
			NoteDao.updateNoteRecord(tempNote, this);
		}
	}
	
	/**
	 * Sets the target id on the scratch record before filling the other fields, so
	 * updateNoteRecord knows which row to change.
	 */
	public final void updateNote(int noteId, String newText, String date, RecordInfo note){
		note.recordId = noteId;
		populateNote(newText, date, note);
	}
	
	/**
	 * Title gets the timestamp, content a preview, detail the full text and flags the current user
	 * id. Example: a 45-character text gives a content of its first 30 characters plus "..." (33
	 * characters), while a text of exactly 30 characters is kept whole.
	 */
	public final void populateNote(String newText, String date, RecordInfo note){
		note.title = date;
		if (newText.length() <= 30) {
			note.content = newText;
		} else {
			note.content = newText.substring(0, 30) + "...";
		}
		note.detail = newText;
		note.flags = UserSession.getInstance().getCurrentUserId();
	}
	
	//顶部done按钮的事件处理
	public final void disposeBtnRightTop() {
		Logger.logInfo(TAG, "disposeBtnRightTop()");
		// When the trimmed text is empty, the screen closes without saving, whether or not the
		// note already exists.
		String newText = editText.getText().toString().trim();
		if(TextUtil.isEmpty(newText)){
			finish();
		}else{
			// The timer is stopped before the explicit save so a pending tick cannot write again;
			// it restarts on the next focus gain.
			cancelAutoSave();
			saveNote();
			//更新originalText
			originalText = newText;
			//新建的笔记，需要重新查询获得新笔记的id
			if(currentNote == null){
				// Reloads the list so it contains the inserted note; the nav buttons are then set
				// from this new list.
				noteList = NoteDao.getNoteList2(this);
				//如果是新添加的笔记，currentIndex设置为0
				currentIndex = 0;
				currentNote = noteList.get(0);
				noteId = currentNote.recordId;
				updateNavButtons();
				Logger.logInfo(TAG, "disposeBtnRightTop() | noteID:" + noteId);
			}
			//界面隐藏edit 显示add btn
			editText.clearFocus();
			questionLayout.setVisibility(View.VISIBLE);
			titleRightLayout.setVisibility(View.GONE);
		}
		// Runs in both branches and ends the new-note session; after a save, currentNote is set,
		// so later saves take the update branch.
		isSaved = false;
		savedNoteId = -1;
		tempNote = new RecordInfo();
	}
	
	public final void initViews() {
		/** 标题栏控件  */
		//顶部done按钮
		titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
		titleRightLayout.setVisibility(View.VISIBLE);
		
		TextView titleRightTV = (TextView) findViewById(R.id.common_title_right_tv);
		titleRightTV.setText(getString(R.string.done));
		
		//顶部add 按钮显示
		questionLayout = (RelativeLayout) findViewById(R.id.common_title_right_question_rl);
		questionLayout.setVisibility(View.VISIBLE);
		View questionLeftIv = findViewById(R.id.common_title_right_question_rl_iv);
		questionLeftIv.setBackgroundResource(R.drawable.cysano_add_btn);

		titleText = (TextView) findViewById(R.id.common_title_tv);
		
		/** content 内容控件 */
		timeText = (TextView) findViewById(R.id.new_note_text_time);
		editText = (EditText) findViewById(R.id.new_note_edit_text);
		// The one-argument constructor takes this activity as listener; since the activity also
		// implements OnDoubleTapListener, the detector sends it double-tap callbacks as well.
		gestureDetector = new GestureDetector(this);
		editText.setOnTouchListener(this);
		editText.setOnClickListener(this);
		//给EditText增加监听器，当EditText里面的内容发生变化时，会触发监听器中的相应方法
		editText.addTextChangedListener(textWatcher);
		//EditText焦点变化监听器
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus enters edit mode: the keyboard opens, done replaces add, autosave
				// starts and the bottom bar hides. Losing focus undoes only the keyboard and
				// bottom bar; done and bindNoteToViews switch the title buttons.
				if(hasFocus) {
					editText.setCursorVisible(true);
			    	//弹出输入键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
					questionLayout.setVisibility(View.GONE);
					titleRightLayout.setVisibility(View.VISIBLE);
					//自动保存定时器启动  10s保存一次
					scheduleAutoSave();
					//底部布局隐藏
					bottomLayout.setVisibility(View.GONE);
				}else {
					editText.setCursorVisible(false);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

					//底部布局显示
					bottomLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		shareButton = (ImageView) findViewById(R.id.new_note_bottom_share);
		deleteButton = (ImageView) findViewById(R.id.new_note_bottom_delete);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		prevButton = (ImageView) findViewById(R.id.new_note_bottom_pre);
		nextButton = (ImageView) findViewById(R.id.new_note_bottom_next);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		//获取底部布局
		bottomLayout = (LinearLayout)findViewById(R.id.new_note_bottom_relativelayout);

		Intent intent = this.getIntent();
		// Falls back to -1 when the extra is missing, the same value used for a new note.
		noteId = intent.getIntExtra("noteID", -1);
		//页面初始化的时候直接查出list
		noteList = NoteDao.getNoteList2(this);
		// Finds the list position of the requested note; a null entry or no match leaves
		// currentIndex at -1, which disables prev and next.
		for (int i = 0; i < noteList.size(); ++i) {
			RecordInfo tmp = noteList.get(i);
			if (tmp != null && tmp.recordId == noteId) {
				currentIndex = i;
				break;
			}
		}
		// Loaded separately from the list; bindNoteToViews and updateNavButtons treat a null
		// result as a new note.
		currentNote = NoteDao.getNote(noteId, this);
	}

	public final void updateNavButtons(){
		//如果是新建的笔记 next preview分享删除按钮都不显示
		if(currentNote == null ){
			nextButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}else{
			nextButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}

		// Each arm sets enabled, clickable and icon together, which keeps onClick's
		// get(currentIndex ± 1) inside noteList. Example: with 3 notes, index 0 enables only next,
		// index 2 only prev, and index 1 both.
		if (currentIndex == -1 || noteList.size() == 1) { // 当前笔记为新笔记或只有一条笔记
			nextButton.setEnabled(false);
			nextButton.setClickable(false);
			nextButton.setImageResource(R.drawable.note_next_disable);
			prevButton.setEnabled(false);
			prevButton.setClickable(false);
			prevButton.setImageResource(R.drawable.note_pre_disable);
		} else if (currentIndex == 0) { // 第一条笔记
			prevButton.setEnabled(false);
			prevButton.setClickable(false);
			prevButton.setImageResource(R.drawable.note_pre_disable);
			nextButton.setEnabled(true);
			nextButton.setClickable(true);
			nextButton.setImageResource(R.drawable.note_next);
		} else if (currentIndex >= noteList.size() - 1) { // 最后一条笔记
			prevButton.setEnabled(true);
			prevButton.setClickable(true);
			prevButton.setImageResource(R.drawable.note_pre);
			nextButton.setEnabled(false);
			nextButton.setClickable(false);
			nextButton.setImageResource(R.drawable.note_next_disable);
		} else { // 中间笔记
			prevButton.setEnabled(true);
			prevButton.setClickable(true);
			prevButton.setImageResource(R.drawable.note_pre);
			nextButton.setEnabled(true);
			nextButton.setClickable(true);
			nextButton.setImageResource(R.drawable.note_next);
		}
	}

	//EditText的text监听器
	public TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			// Only logs the text, the incoming sequence and the cursor position; nothing here
			// changes state.
			String et = editText.getText().toString().trim();
			String ch = s.toString();
			int sStart = editText.getSelectionStart();
			Log.d(TAG, "beforeTextChanged()--->et:"+ et);
			Log.d(TAG, "beforeTextChanged()--->ch:"+ ch);
			Log.d(TAG, "beforeTextChanged()--->sStart:"+ sStart);
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		

		@Override
		public void afterTextChanged(Editable s) {
			
			
			// The title follows the editor as it changes and is shortened the same way
			// populateNote shortens content.
			String newText = s.toString().trim();
			if (newText == null) {
				return;
			}

			if (newText.length() <= 30) {
				titleText.setText(newText);
			} else {
				titleText.setText(newText.substring(0, 30) + "...");
			}
			
			String et = editText.getText().toString().trim();
			String ch = s.toString();
			int sStart = editText.getSelectionStart();
			Log.d(TAG, "afterTextChanged()--->et:"+ et);
			Log.d(TAG, "afterTextChanged()--->ch:"+ ch);
			Log.d(TAG, "afterTextChanged()--->sStart:"+ sStart);
			
			// 内容超过13000字节时从末尾截断
			try {
				// The limit counts UTF-8 bytes, not characters. Example: 4,400 three-byte
				// characters are 13,200 bytes; the loop drops one character from the end per pass
				// until 4,333 remain (12,999 bytes).
				byte[] b = newText.getBytes("UTF-8");
				if (b != null && b.length>13000) {
					byte[] temp = null;
					temp = newText.getBytes("UTF-8");
					while (temp != null && temp.length > 13000) {
						if (newText.length() > 0) {
							newText = newText.substring(0,newText.length() - 1);
						}
						temp = newText.getBytes("UTF-8");
					}
					// setText calls this watcher again, and the shortened text is now within the
					// limit, so that call only updates the title; the editor gets the trimmed
					// text, so surrounding whitespace is lost.
					editText.setText(newText);
					return;
				}
			} catch (UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this branch is not expected to run.
				return;
			}
			
			
		}

	};

	//对时间进行截取，只保留前16个字符
	public final String splitTime(String date){
		// Precondition: date has at least 16 characters, otherwise substring throws
		// StringIndexOutOfBoundsException.
		return date.substring(0, 16);
	}
	
	//绑定笔记到界面上  设置各控件布局信息
	public final void bindNoteToViews() {
		// An existing note puts its detail in both the editor and originalText, so a save happens
		// only after a real edit; a new note starts empty and requests focus, which starts edit
		// mode and autosave through the focus listener.
		if (currentNote != null ) {
			timeText.setText(splitTime(currentNote.title));
			editText.setText(currentNote.detail);
			originalText = currentNote.detail;
			titleText.setText(currentNote.content);
		} else {
			String date = DateUtil.currentDateTime();
			timeText.setText(splitTime(date));
			editText.setText("");
			originalText = "";
			editText.requestFocus();
			titleText.setText(R.string.note_new);
		}

		if (currentNote == null){
			Logger.logInfo(TAG, "if(flag==NOTE_ADD)");
			questionLayout.setVisibility(View.GONE);
			titleRightLayout.setVisibility(View.VISIBLE);
		}else {
			Logger.logInfo(TAG, "else if(flag==NOTE_EXIST)");
			questionLayout.setVisibility(View.VISIBLE);
			titleRightLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.new_note_edit_text: //文本编辑区
			Logger.logInfo(TAG, "onClick()--->case R.id.new_note_edit_text:");
			editText.requestFocus();
			break;
			
		case R.id.new_note_bottom_pre://前一个
			// Moving to another note does not save: bindNoteToViews puts the neighbour's text and
			// originalText in place, so unsaved edits are not written, and autosave stays off
			// until the editor is focused again.
			cancelAutoSave();
			// The disabled prev button at the first note keeps currentIndex - 1 from going below
			// 0; next works the same way at the last note.
			currentNote = noteList.get(currentIndex - 1);
			noteId = currentNote.recordId;
			currentIndex -= 1;
			refreshView();
			break;
			
		case R.id.new_note_bottom_next://后一个
			cancelAutoSave();
			currentNote = noteList.get(currentIndex + 1);
			noteId = currentNote.recordId;
			currentIndex += 1;
			refreshView();
			break;
		case R.id.common_title_back_rl: //返回，内容有变化时先保存
			// Saves only when the trimmed text differs; the null check covers originalText that
			// has not been set.
			String newText = editText.getText().toString().trim();
			if(originalText != null && !originalText.equals(newText)){
				saveNote();
			}
			finish();
			break;
		case R.id.common_title_right_tv_rl: //顶部done 按钮
			questionLayout.setVisibility(View.VISIBLE);
			titleRightLayout.setVisibility(View.GONE);
			disposeBtnRightTop();
			break;
		case R.id.common_title_right_question_rl: //顶部add 按钮
			// A new note is allowed for premium users or when NoteDao.canAddNote permits it for
			// the current user; otherwise the premium guide opens and the current note stays
			// shown.
			if(PremiumFeatures.isPremiumPurchased()
					|| NoteDao.canAddNote(this, UserSession.getInstance().getCurrentUserId())){
				resetNewNote();
				break;
			}else{
				GuideManager.openPremiumGuide("B5", this);
			}

			break;
		case R.id.new_note_bottom_delete://删除按钮
			Intent delIntent = new Intent();
			// Uses extra type 5 and request code 1; a RESULT_OK reply makes onActivityResult
			// delete the note.
			delIntent.putExtra("type", 5);
			delIntent.setClass(this, GroupDeleteAcitivity.class);
			startActivityForResult(delIntent, 1);
			break;
		case R.id.new_note_bottom_share://分享
			Intent shareNoteIntent = new Intent();
			shareNoteIntent.setClass(this, ShareNoteActivity.class);
			// Request code 2; the child replies with result codes 7 to 10, each choosing a share
			// channel in onActivityResult.
			startActivityForResult(shareNoteIntent, 2);
			break;
		
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// curText is the live editor text, which may not be saved yet, and it is what gets shared;
		// currentNote is reloaded from the database by noteId before any branch runs.
		String curText = editText.getText().toString().trim();
		Logger.logInfo(TAG, "onActivityResult() | noteID:" + noteId);
		currentNote = NoteDao.getNote(noteId, this);
		switch (requestCode) {
		case 1://删除
			if (resultCode == Activity.RESULT_OK) {
				// A new note (noteId -1) has nothing to delete, yet the screen still closes.
				if (noteId != -1) {
					NoteDao.deleteNote(noteId, this);
				}
				this.finish();
			}
			break;
		case 2://分享
			switch (resultCode) {
			case 7:// note
				// When this check passes, only an upgrade screen may open, if checkUpgradable
				// allows it; nothing is shared on this path.
				boolean isAppInstalled = AppInstallUtil.isVaultPackage(this);
				if (isAppInstalled) {
					if (currentNote != null) {
						if (FileUtils.checkUpgradable(this)) {
							Intent upgradeIntent = new Intent();
							upgradeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							upgradeIntent.setClass(this, UpgradeFormalVersionActivity.class);
							startActivity(upgradeIntent);
						}
					}
				} else {
					if (currentNote != null) {
						// A note gets a media file path the first time it is shared; updating the
						// record keeps that path in tag for later shares and for request 3.
						if (TextUtil.isEmpty(currentNote.tag)) {
							// assign a new file path for the note
							MediaPaths mediaPaths = new MediaPaths();
							mediaPaths.setUserPath(StoragePaths.defaultUserPath);
							currentNote.tag = mediaPaths.mediaDirPath;
						}
						// The editor text, not the stored detail, is written to the file before a
						// recipient is chosen; that choice comes back as request code 3.
						NoteFileWriter.saveEncryptedText(curText, currentNote.tag);
						NoteDao.updateNoteRecord(currentNote, this);
						
						Intent chooseFriendIntent = new Intent(this, MsgChooseFriendActivity.class);
						chooseFriendIntent.putExtra("from", "NewNoteActivity");
						startActivityForResult(chooseFriendIntent, 3);
					}
				}
				break;
			case 8:// email
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
				// currentNote is not null-checked here; the subject is the stored preview while
				// the body is the editor text.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentNote.content);
				emailIntent.putExtra(Intent.EXTRA_TEXT, curText);
				startActivity(Intent.createChooser(
						emailIntent, 
						getResources().getString(R.string.Key_6081_choose_email_client)));
				break;
			case 9:// SMS
				// An smsto: URI with no number leaves the recipient to be chosen in the messaging
				// app.
				Uri uri = Uri.parse("smsto:");
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
				smsIntent.putExtra("sms_body", curText);
				startActivity(smsIntent);
				break;
			case 10:
				ShareCysaNoActivity.copyToClipboard(curText ,this);
				break;
			}
			break;
		case 3://分享到Burnerline 好友
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					// Reuses the returned intent with its extras and sends it to the chat screen
					// with the share type, chat fields, the note file path passed through
					// toBurnerlinePath and the preview title; this screen then closes with
					// RESULT_OK.
					Intent intent = data;
					intent.setClass(this, ChatListViewActivity.class);
					intent.putExtra("message_params_note_share_type", "note_share");
					int groupType = data.getIntExtra("groupType", 0);
					String groupId = data.getStringExtra("groupId");
					String groupName = data.getStringExtra("groupName");
					
					intent.putExtra("groupType", groupType);
					intent.putExtra("groupId", groupId);
					intent.putExtra("groupName", groupName);
					intent.putExtra("path", BurnerlinePathUtil.toBurnerlinePath(currentNote.tag));
					intent.putExtra("title", currentNote.content);
					startActivity(intent);
					
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
			break;
		}
	}

	/** gesturedetector Listener 手势处理，以及双击，滚动等操作  */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d(TAG, "onFling()--->e1:(" + e1.getX() + "," + e1.getY() + ") ,e2:(" + e2.getX() + "," + e2.getY() + ")");

		// A fling counts only with more than 15 px of vertical travel and a nonzero vertical
		// speed. Example: a drag from y=100 to y=130 moves 30 px, so focus clears and the keyboard
		// hides; a flat horizontal swipe returns false.
		if (!(Math.abs(e1.getY() - e2.getY()) > 15f && Math.abs(velocityY) > 0)) {
			return false;
		}
		
		editText.clearFocus();
		
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.d(TAG, "onScroll()--->e1:(" + e1.getX() + "," + e1.getY() + ") ,e2:(" + e2.getX() + "," + e2.getY() + ")");
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns the detector's result; when it is false, the EditText still handles the touch
		// itself.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "onLongPress()--->");
	}

	/**
	 * This and the other empty callbacks return false, so the detector consumes only flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "onSingleTapUp()--->");
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		Log.d(TAG, "onLongClick()--->");
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
