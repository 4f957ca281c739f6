/*
 * Shows the stored notes from NoteDao in a searchable list, where the user can add, open and
 * delete notes. When the intent carries a "fromchat" extra of 100, tapping a note instead returns
 * it to the caller. Each onResume deletes notes with empty detail, reloads the list, builds a
 * fresh adapter and stores the fromchat value as the list's tag for onItemClick to read. A long
 * press stores the row in deletePosition and opens a two-item menu, which leads to a confirmation
 * dialog that deletes the note and refreshes the title, empty view and adapter. A pin broadcast
 * whose "input_correct" extra is not true closes the activity.
 */
package ws.cysano.im.ui.note;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import app.telvivex.db.NoteDao;
import app.session.UserSession;
import j.a.a.g.model.RecordInfo;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.TextUtil;
import app.guide.GuideManager;
import app.config2.StoragePaths;
import app.message.secure.MediaPaths;
import app.notes.ui.NoteFileWriter;
import app.notes.ui.NoteListAdapter;
import app.premium.util.PremiumFeatures;
import app.lock.dot.DotLockHelper;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class NoteActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public RelativeLayout addBtnRl;
    public SearchView searchView;
    public NoteListAdapter noteAdapter;
    public ListView noteListView;
    public TextView noneNotesTv;
    public TextView titleTv;
    /**
     * Position of the last long-pressed row; onItemLongClick sets it before any path reaches
     * showDeleteDialog, which reads it.
     */
    public int deletePosition = 0;
    /**
     * Menu built in onItemLongClick; deleteDialogClickListener dismisses it, and that listener
     * only runs after this field has been assigned.
     */
    public AlertDialog deleteDialog;
    public TextView searchEmptyTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note);
        initViews();
        DotLockHelper.checkAndLaunch(this, 255, 4);
        // Paired with the unregisterReceiver call in onDestroy; registering here in onCreate keeps
        // the two balanced over the activity's lifetime.
        registerPinReceiver();
    }

    public final void initViews() {
        addBtnRl = (RelativeLayout) findViewById(R.id.common_title_right_question_rl);
        addBtnRl.setVisibility(View.VISIBLE);
        findViewById(R.id.common_title_right_question_rl_iv).setBackgroundResource(R.drawable.cysano_add_btn);
        titleTv = (TextView) findViewById(R.id.common_title_tv);

        noneNotesTv = (TextView) findViewById(R.id.none_notes_tv);
        noteListView = (ListView) findViewById(R.id.note_listView);
        noteListView.setOnItemClickListener(this);
        noteListView.setOnItemLongClickListener(this);
        searchEmptyTextView = (TextView) findViewById(R.id.search_empty_textview);
        searchView = (SearchView) findViewById(R.id.note_searchview);
        /* 通过系统资源ID修改searchBox样式 */
        int TextViewId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        // Each styling step below finds a SearchView child by its platform internal id from
        // getIdentifier and assumes that child exists in the current platform layout.
        TextView tv = (TextView) searchView.findViewById(TextViewId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setTextColor(getResources().getColor(R.color.black));
        int imgPlateId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(imgPlateId);
        searchPlateView.setBackgroundColor(Color.TRANSPARENT);
        int imgEditFrameId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_edit_frame", null, null);
        View searchEditFrame = searchView.findViewById(imgEditFrameId);
        searchEditFrame.setBackgroundResource(R.drawable.searchbox);
        int imgMagIconId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_mag_icon", null, null);
        ImageView imgViewMagIcon = (ImageView) searchView.findViewById(imgMagIconId);
        imgViewMagIcon.setImageResource(R.drawable.icon_search);
        int imgCloseBtnId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView imgViewCloseBtn = (ImageView) searchView.findViewById(imgCloseBtnId);
        imgViewCloseBtn.setImageResource(R.drawable.icon_delete);

        searchView.setOnQueryTextListener(new SearchQueryListener());

    }

    /**
     * Filters the note list as the query changes, using ListView's built-in text filter, which
     * onResume enables and which works through the adapter's filter.
     */
    public class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to SearchView's default handling, since filtering
            // already happens on every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // An empty query clears the filter so the full list returns; any other text filters
            // it, and the INVISIBLE hint makes the list dismiss its floating filter popup.
            if (TextUtils.isEmpty(newText)) {
                noteListView.clearTextFilter();
            } else {
                noteListView.setFilterText(newText);
                noteListView.dispatchDisplayHint(View.INVISIBLE);
            }
            return true;
        }
    }

    /**
     * Closes the activity when a pin broadcast arrives without "input_correct" set to true; a
     * missing extra counts as false, and other actions are ignored.
     */
    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                boolean correct = intent.getBooleanExtra("input_correct", false);
                if (!correct) {
                    NoteActivity.this.finish();
                }
            }
        }
    };

    public final void registerPinReceiver() {
        registerReceiver(pinReceiver, new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.pinReceiver);
    }

    /**
     * The note is read at deletePosition when the dialog is built, so the OK action deletes that
     * record. The OK label sits on the negative button and runs the deletion; the cancel label on
     * the positive button has no listener and only closes.
     */
    public final void showDeleteDialog() {
        final RecordInfo note = noteAdapter.getItem(deletePosition);
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.note_delete);
        messageDialog.setMessageText(this.getString(R.string.note_delete_context));
        messageDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteDao.deleteNote(note.recordId, NoteActivity.this);
                // The list is read back from NoteDao rather than edited in place. For example,
                // with 3 notes left the title becomes the safebox_notes text followed by "(3)";
                // with a null or empty list the plain title and the empty-notes text show and the
                // list is hidden.
                List<RecordInfo> mNoteList = NoteDao.getNoteList2(NoteActivity.this);
                if (mNoteList != null && !mNoteList.isEmpty()) {
                    int noteCount = mNoteList.size();
                    titleTv.setText(getResources().getString(R.string.safebox_notes) + "(" + noteCount + ")");
                    noneNotesTv.setVisibility(View.GONE);
                    noteListView.setVisibility(View.VISIBLE);
                } else {
                    titleTv.setText(R.string.safebox_notes);
                    noneNotesTv.setVisibility(View.VISIBLE);
                    noteListView.setVisibility(View.GONE);
                }
                noteAdapter.updateNotes(mNoteList);
                noteAdapter.notifyDataSetChanged();
            }
        });
        messageDialog.setPositiveButton(R.string.cancel, null);
        messageDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is used for both NewNoteActivity launches. Clearing the query with submit
        // true resets the filter through onQueryTextChange, and RESULT_OK from the child closes
        // this activity as well.
        switch (requestCode) {
            case 2:
                searchView.setQuery("", true);      /* 刷新列表，去掉关键字 */
                if (resultCode == RESULT_OK) {
                    this.finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, so one tap starts at most one NewNoteActivity.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl:         /* 返回 */
                finish();
                break;
            case R.id.common_title_right_question_rl:   /* 新增笔记 */
                // Without a premium purchase, NoteDao.canAddNote decides for the current user
                // whether another note may be added, and a refusal opens the "B5" premium guide
                // instead. A purchase skips the check because of the short-circuit.
                if (!PremiumFeatures.isPremiumPurchased()
                        && !NoteDao.canAddNote(this, UserSession.getInstance().getCurrentUserId())) {
                    GuideManager.openPremiumGuide("B5", this);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, NewNoteActivity.class);
                    startActivityForResult(intent, 2);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A separate 800 ms repeat guard keeps a double tap from opening the editor twice or
        // returning twice to the chat.
        if (ClickDebounce.isRepeatClick(800L)) {
            return;
        }
        switch (parent.getId()) {
            case R.id.note_listView:
                RecordInfo note = noteAdapter.getItem(position);
                // The tag holds the fromchat value that onResume stored; 100 means the list was
                // opened to pick a note for a chat.
                int fromChat = (Integer) parent.getTag();
                if (fromChat == 100) {
                    // A note without a tag gets the media directory path built from the user
                    // storage path. The detail is then written there as encrypted text, the record
                    // is updated so the path is kept, and the path and content go back to the
                    // caller as the result.
                    if (TextUtil.isEmpty(note.tag)) {
                        MediaPaths mediaPaths = new MediaPaths();
                        mediaPaths.setUserPath(StoragePaths.userPath);
                        note.tag = mediaPaths.mediaDirPath;
                    }
                    NoteFileWriter.saveEncryptedText(note.detail, note.tag);
                    NoteDao.updateNote(note, this);
                    Intent intent = new Intent();
                    intent.putExtra("returnchatpath", note.tag);
                    intent.putExtra("returnchattitle", note.content);
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                } else {
                    Intent intent = new Intent();
                    // Outside pick mode the note's recordId opens it in the editor; the result
                    // comes back under request code 2.
                    intent.putExtra("noteID", note.recordId);
                    intent.setClass(this, NewNoteActivity.class);
                    startActivityForResult(intent, 2);
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.note_listView:
                // Returning true consumes the long press so no item click follows it. The menu
                // title is the note's detail, and indices 0 (delete) and 1 (cancel) match the
                // cases in deleteDialogClickListener.
                RecordInfo deleteNote = noteAdapter.getItem(position);
                deletePosition = position;
                int size = 2;
                String[] items = new String[size];
                items[0] = this.getResources().getString(R.string.array_delete);
                items[1] = this.getResources().getString(R.string.cancel);
                deleteDialog = new AlertDialog.Builder(this)
                        .setTitle(deleteNote.detail)
                /* 点击事件 */.setItems(items, deleteDialogClickListener)
                        .show();
                return true;
            default:
                return false;
        }
    }

    public final DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The value of which is the menu index chosen in the dialog built in onItemLongClick.
            switch (which) {
                case 0:     /* 删除 */
                    deleteDialog.dismiss();
                    showDeleteDialog();
                    break;
                case 1:     /* 取消 */
                    deleteDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        // Without the extra the value is 0, which is normal mode; 100 hides the add button because
        // the list is only used to pick a note.
        int fromChat = intent.getIntExtra("fromchat", 0);
        if (fromChat == 100) {
            addBtnRl.setVisibility(View.GONE);
        }
        noteListView.setTag(fromChat);
        // Notes with empty detail are deleted from storage first, then the list is read again so
        // the title count and adapter hold only the remaining notes.
        List<RecordInfo> mNoteList = NoteDao.getNoteList2(this);
        int size = mNoteList.size();
        for (int i = 0; i < size; i++) {
            RecordInfo note = mNoteList.get(i);
            String detail = note.detail;
            Logger.logDebug("NoteActivity", "mNoteList--->i:" + i + ",id:" + note.recordId);
            if (TextUtil.isEmpty(detail)) {
                NoteDao.deleteNote(note.recordId, this);
            }
        }
        mNoteList = NoteDao.getNoteList2(this);
        if (mNoteList != null && !mNoteList.isEmpty()) {
            int noteCount = mNoteList.size();
            titleTv.setText(getResources().getString(R.string.safebox_notes) + "(" + noteCount + ")");
            noneNotesTv.setVisibility(View.GONE);
            noteListView.setVisibility(View.VISIBLE);
        } else {
            titleTv.setText(R.string.safebox_notes);
            noneNotesTv.setVisibility(View.VISIBLE);
            noteListView.setVisibility(View.GONE);
        }
        // A new adapter is built on every resume and replaces the one that showDeleteDialog
        // updates; enabling the text filter here is what lets SearchQueryListener filter the list.
        noteAdapter = new NoteListAdapter(this, mNoteList, searchEmptyTextView, noteListView);
        noteListView.setAdapter(noteAdapter);
        noteListView.setTextFilterEnabled(true);
    }
}
