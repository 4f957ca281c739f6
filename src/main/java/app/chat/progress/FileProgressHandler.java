/*
 * Routes file transfer and voice recording events into the open chat list. Each event arrives as a
 * Handler message keyed by arg1. An event updates some mix of four things: the adapter's
 * progressById map, the fileProgress column in the message table, the in-memory message list
 * followed by a full adapter refresh, and the matching visible ListView rows. One shared instance
 * is reached through getInstance. Views, adapter, activity and message list arrive through setters
 * and stay null until set, and each case checks a different subset of them before use.
 */
package app.chat.progress;

import android.Manifest;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.chatgroup.ChatGroupMessageList;
import app.download.DownloadTask;
import app.download.UploadTask;
import app.download.UploaderTaskDeal;
import app.permission.PermissionManager;
import app.chat.listview.adapter.ChatListViewAdapter;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.chat.groupsend.SendMsgUtil;
import app.chat.dial.MessageStatusUi;
import app.chat.util.DateTimeUtils;
import chat.voice.playback.PlaybackState;
import app.util.AppStateUtil;
import app.util.Logger;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatTalkActivity;

public class FileProgressHandler {
    public static FileProgressHandler instance = null;
    public ListView listView;
    public ChatListViewActivity listActivity;
    public ChatTalkActivity talkActivity;
    public ChatListViewAdapter adapter;
    public TextView titleView;
    public ChatGroupMessageList messages;

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // arg1 selects the event, obj carries the task and arg2 carries the percentage or
            // time; codes outside the listed cases are ignored.
            switch (message.arg1) {
                case 5: // uploader created
                    if (listActivity != null) {
                        Logger.logInfo("FileProgressHandler ON_UPLOADER_CREATED", "start");
                        // The objectId is copied into the in-memory message before the task is
                        // handed on, so the row already holds it while the upload runs.
                        UploadTask task = (UploadTask) message.obj;
                        setUploadObjectId(task);
                        UploaderTaskDeal createUploaderTaskDeal = new UploaderTaskDeal();
                        createUploaderTaskDeal.dispatchUploadTask(task);
                    }
                    break;
                case 17: // talk message ready to play
                    if (listActivity != null) {
                        DownloadTask task = (DownloadTask) message.obj;
                        long id = task.messageId;
                        // Writes 1 to the data4 column before either branch below, so the stored
                        // row changes whether the message auto-plays or is only marked playable.
                        ChatGroupMessageTableOperation.updateLongColumnById(listActivity, id, 1, "data4");

                        // Auto-play needs all of these: nothing playing, chatType 0, the feature
                        // disabled, and the process not in the background. Any other case only
                        // marks the message playable.
                        if (!PlaybackState.isPlaying && !PlaybackState.isPaused
                                && listActivity.chatType == 0
                                && !AppStateUtil.isFeatureEnabled()
                                && !AppStateUtil.isProcessInBackground(listActivity, "FileProgressHandler")) {

                            // task.totalSize must equal exactly 614400 (60 * 10 * 1024). If any of
                            // these checks fails, the message is marked playable.
                            if (task.totalSize == 60 * 10 * 1024
                                    && PlaybackState.isMuted
                                    && !PlaybackState.isRecording && listActivity.groupIdLong == task.rangeStart
                                    && listActivity.autoScroll2
                                    && !PermissionManager.isPermissionDenied(listActivity, Manifest.permission.RECORD_AUDIO)) {
                                // isPlaying is set before playback starts, so a later case-17
                                // message fails the outer check and only marks its message
                                // playable. downloadProgress is also what updateRecordTimeView
                                // matches rows against through startMs.
                                PlaybackState.isPlaying = true;
                                listActivity.downloadProgress = new PlaybackState(id, 0L, 0L);
                                listActivity.initVoiceRecorder();
                                listActivity.playWalkieVoice(id, task.state);
                                listActivity.refreshPlayingItemProgress();
                            } else {
                                setTalkPlayable(task);
                            }
                        } else {
                            setTalkPlayable(task);
                        }
                    }
                    break;
                case 13: // upload progress
                    UploadTask uploadTask = (UploadTask) message.obj;
                    // Without a task or an adapter nothing is recorded, not even in the table.
                    if (uploadTask == null || adapter == null) {
                        break;
                    }
                    int uploadProgress = message.arg2;
                    Logger.logInfo("FileProgress upload_progress  ", "messageType = " + uploadTask.messageType
                            + " objectId = " + uploadTask.objectId
                            + " progress num = " + uploadProgress);

                    // Progress 100 removes the entry and any other value stores it, so
                    // progressById holds only unfinished transfers.
                    if (uploadProgress == 100) {
                        adapter.progressById.remove(uploadTask.messageId);

                        // Only messageType 18 writes -2 to fileProgress here; other types at 100
                        // change only the map and the row.
                        if (uploadTask.messageType == 18) {
                            Logger.logInfo("FileProgressHandler", " talk fileProgress upload finished");
                            setUploadProgress(-2, uploadTask);
                        }
                    } else {
                        adapter.progressById.put(uploadTask.messageId, uploadProgress);
                    }
                    // The map update above still happens when no activity is set; only the row
                    // update is skipped.
                    if (listActivity == null) {
                        Logger.logInfo("FileProgressHandler", "chatListViewActivity == null");
                        break;
                    }
                    if (uploadTask.messageType != 18) {
                        // downloadingIds is static on ChatListViewAdapter, so every adapter
                        // instance sees this removal.
                        if (adapter != null && ChatListViewAdapter.downloadingIds.containsKey(uploadTask.messageId)) {
                            ChatListViewAdapter.downloadingIds.remove(uploadTask.messageId);
                        } else {
                            Logger.logInfo("FileProgressHandler", "adpater null or map not key "+adapter);
                        }
                        updateUploadItemView(uploadTask, uploadProgress);
                    } else {
                        updateUploadTalkView(uploadTask, uploadProgress);
                    }
                    break;
                case 9: // download progress
                    // obj is cast and read here with no null check, and without an adapter nothing
                    // but the log runs.
                    DownloadTask task = (DownloadTask) message.obj;
                    int downloadProgress = message.arg2;

                    Logger.logInfo("FileProgress download_progress  ", "objectId = " + task.objectId
                            + " progress num = " + downloadProgress);

                    if (adapter != null) {
                        if (downloadProgress == 100) {
                            adapter.progressById.remove(task.messageId);
                        } else {
                            adapter.progressById.put(task.messageId, downloadProgress);
                        }
                        // The row is redrawn even at 100, so the bar ends at full after the map
                        // entry is removed.
                        updateDownloadItemView(task.messageId, downloadProgress);
                    }
                    break;
                case 11: // thumbnail downloaded
                    DownloadTask okTask = (DownloadTask) message.obj;
                    // Tasks in state 3 are skipped; every other state writes -1 to fileProgress
                    // for the message.
                    if (3 != okTask.state) {
                        Logger.logInfo("FileProgress download_Thum_ok  ", "objectId = " + okTask.objectId);
                        setFileProgressById(-1, okTask.messageId);
                    }
                    break;
                case 12: // full file downloaded
                    DownloadTask task2 = (DownloadTask) message.obj;
                    if (null == task2) {
                        break;
                    }
                    Logger.logInfo("FileProgress download_big_pic_ok  ", "objectId = " + task2.objectId
                            + " type = " + task2.state);
                    if (adapter != null && adapter.progressById != null) {
                        adapter.progressById.remove(task2.messageId);
                    }
                    // All three branches write -2 to fileProgress. State 0 also puts
                    // task2.extraInfo into the in-memory subPath. State 3 updates memory only when
                    // listActivity is set, and any other state goes through setFileProgressById.
                    if (task2.state == 0) {
                        setDownloadProgressWithPath(-2, task2);
                    } else if (3 == task2.state) {
                        setDownloadProgress(-2, task2);
                    } else {
                        setFileProgressById(-2, task2.messageId);
                    }
                    break;
                case 19: // record time update
                    if (null == listActivity) {
                        break;
                    }
                    int time = message.arg2;
                    // arg2 is stored on the activity before the time > 0 test, so a value of 0 or
                    // less still replaces pendingCount but leaves the row text alone.
                    listActivity.pendingCount = time;
                    String stringTime = DateTimeUtils.formatDurationMmSs(time);
                    if (time > 0) {
                        updateRecordTimeView(stringTime);
                        // The row shows the new value first; once arg2 reaches 120000 the
                        // recording is stopped while handling that same message.
                        if (time >= 120000) {
                            listActivity.stopTalkRecord();
                        }
                        if (time > 1000) {
                            // isBottomShown is cleared before the send, so sendVoiceFirstTransfer
                            // runs at most once until the flag is true again. It fires on the
                            // first tick above 1000 that finds a non-null callback.
                            if (listActivity.isBottomShown) {
                                Logger.logInfo("FileProgressHandler", "record time callback *** time=" + time);
                                listActivity.isBottomShown = false;
                                if (listActivity.callback != null) {
                                    SendMsgUtil.sendVoiceFirstTransfer(listActivity.callback);
                                }
                            }
                        }
                    }

                    break;
                case 18: // record time reset
                    if (null == listActivity) {
                        break;
                    }
                    // Resets the row text to 00:00 through the same row lookup that case 19 uses.
                    updateRecordTimeView("00:00");
                    break;
                default:
                    break;
            }
        }
    };

    public void updateDownloadItemView(long messageId, int downloadProgress) {
        // getChildAt indexes only attached children, so the loop runs from 0 to last minus first:
        // with positions 10 to 14 visible, it checks children 0 to 4. Every matching row is
        // updated, not only the first.
        int start = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        for (int i = 0; i <= last - start; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatMessageViewHolder holder = (ChatMessageViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }

            ChatGroupMessage item = (ChatGroupMessage) holder.groupLayout.getTag();
            if (item == null) {
                continue;
            }

            if (item.id == messageId) {
                // Only types 2, 5, 61 and 3 get the loading bar; other types with the same id are
                // left unchanged.
                if (item.messageType == 2 || item.messageType == 5
                        || 61 == item.messageType || 3 == item.messageType) {

                    holder.extraInfoText.setVisibility(View.GONE);
                    holder.loadingProgress.setVisibility(View.VISIBLE);
                    holder.loadingProgress.setProgress(downloadProgress);
                }
            }

        }
    }

    public void updateUploadItemView(UploadTask uploadTask, int uploadProgress) {
        int start = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        for (int i = 0; i <= last - start; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatMessageViewHolder holder = (ChatMessageViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }

            ChatGroupMessage item = (ChatGroupMessage) holder.groupLayout.getTag();
            // Rows are matched through the message object stored as the tag of groupLayout.
            if (item.id == uploadTask.messageId) {

                // Type 4 rows are skipped even when their id matches.
                if (4 == item.messageType) {
                    continue;
                }
                if (adapter != null) {
                    MessageStatusUi.styleActionButton(item.messageType, holder, listActivity);
                }

                holder.playProgress.setVisibility(View.VISIBLE);
                // A progress of 0 shows the bar but keeps whatever value it already held.
                if (uploadProgress != 0) {
                    holder.playProgress.setProgress(uploadProgress);
                }
                // Type 5 rows also swap their download bar for the voice bottom layout and qrIcon.
                if (5 == item.messageType) {
                    holder.voiceBottomLayout.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setVisibility(View.GONE);
                    holder.qrIcon.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    public void updateRecordTimeView(String time) {
        int start = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        for (int i = 0; i <= last - start; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatMessageViewHolder holder = (ChatMessageViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }

            ChatGroupMessage item = (ChatGroupMessage) holder.groupLayout.getTag();
            // Rows are chosen by listActivity.downloadProgress.startMs, so downloadProgress must
            // be non-null whenever case 19 or case 18 reaches here.
            if (item.id == listActivity.downloadProgress.startMs) {
                holder.yearText.setVisibility(View.VISIBLE);
                holder.yearText.setText(time);
            }

        }
    }

    public void updateUploadTalkView(UploadTask uploadTask, int uploadProgress) {
        int start = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        for (int i = 0; i <= last - start; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatMessageViewHolder holder = (ChatMessageViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }

            ChatGroupMessage item = (ChatGroupMessage) holder.groupLayout.getTag();
            if (item.id == uploadTask.messageId) {
                // A nonzero fileTimeDuration swaps the label for the seek bar; zero shows the
                // label instead.
                if (item.fileTimeDuration != 0) {
                    holder.progressSeekBar.setVisibility(View.VISIBLE);
                    holder.labelText.setVisibility(View.GONE);
                } else {
                    holder.progressSeekBar.setVisibility(View.GONE);
                    holder.labelText.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized FileProgressHandler getInstance() {
        if (instance == null) {
            instance = new FileProgressHandler();
        }
        return instance;
    }

    public final void setFileProgressById(int fileProgress, long groupId) {
        // The table write comes first and always runs. The in-memory change and refresh follow
        // only when both adapter and messages are set. groupId is compared with message ids, and
        // only the first match changes.
        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(), groupId,
                fileProgress, "fileProgress");
        if (adapter == null || messages == null) {
            return;
        }
        for (ChatGroupMessage cgmTemp : messages) {
            if (cgmTemp.id == groupId) {
                cgmTemp.fileProgress = fileProgress;
                break;
            }
        }
        // Passing the same list back and calling notifyDataSetChanged rebinds every row, not just
        // the changed one.
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    // save file path when download finish
    public final void setDownloadProgressWithPath(int fileProgress, DownloadTask task) {
        long groupId = task.messageId;
        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(), groupId,
                fileProgress, "fileProgress");
        if (adapter == null || messages == null) {
            return;
        }
        for (ChatGroupMessage cgmTemp : messages) {
            if (cgmTemp.id == groupId) {
                cgmTemp.fileProgress = fileProgress;
                // task.extraInfo is stored as subPath next to the progress.
                cgmTemp.subPath = task.extraInfo;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Changes memory only; objectId is not written to the table here.
     */
    public final void setUploadObjectId(UploadTask uploadTask) {
        if (adapter == null || messages == null) {
            return;
        }
        long groupId = uploadTask.messageId;
        for (ChatGroupMessage cgmTemp : messages) {
            if (cgmTemp.id == groupId) {
                cgmTemp.fileObjectId = uploadTask.objectId;
                break;
            }
        }

        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets talkCanPlay in memory only; the stored counterpart is the data4 column written in case
     * 17.
     */
    public final void setTalkPlayable(DownloadTask task) {
        if (adapter == null || messages == null) {
            return;
        }

        for (ChatGroupMessage cgmTemp : messages) {
            if (cgmTemp.id == task.messageId) {
                cgmTemp.talkCanPlay = 1;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    public final void setUploadProgress(int fileProgress, UploadTask uploadTask) {
        long groupId = uploadTask.messageId;
        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(), groupId,
                fileProgress, "fileProgress");
        // This also needs listActivity. It copies uploadTask.fileTimeDuration into fileTimeDuration.
        if (listActivity == null || adapter == null || messages == null) {
            return;
        }
        for (ChatGroupMessage cgmTemp : messages) {
            if (cgmTemp.id == groupId) {
                cgmTemp.fileProgress = fileProgress;
                cgmTemp.fileTimeDuration = uploadTask.fileTimeDuration;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    public final void setDownloadProgress(int fileProgress, DownloadTask task) {
        long groupId = task.messageId;
        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(), groupId,
                fileProgress, "fileProgress");
        // Same shape as setUploadProgress: the table write always runs, while the in-memory change
        // needs listActivity, adapter and messages. The log records the old fileProgress and
        // fileTimeDuration before fileProgress is overwritten.
        if (listActivity == null || adapter == null || messages == null) {
            return;
        }
        for (ChatGroupMessage cgmTemp : messages) {
            if (cgmTemp.id == groupId) {
                Logger.logInfo("FileProgressHandler", "id = " + groupId
                        + " cgmTemp.fileProgress = " + cgmTemp.fileProgress
                        + " cgmTemp.fileTimeduaration = " + cgmTemp.fileTimeDuration);
                cgmTemp.fileProgress = fileProgress;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Until setListView is called, the update*View methods read a null listView; the other setters
     * decide which handler cases do more than log.
     */
    public void setAdapter(ChatListViewAdapter adapter) {
        this.adapter = adapter;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setListActivity(ChatListViewActivity activity) {
        this.listActivity = activity;
    }

    public void setTalkActivity(ChatTalkActivity activity) {
        this.talkActivity = activity;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setMessages(ChatGroupMessageList messages) {
        this.messages = messages;
    }

    /**
     * Drops the shared reference, so the next getInstance builds a fresh instance with every field
     * null. The old instance keeps its own handler, so messages already sent to it still reach its
     * old fields.
     */
    public static void clearInstance() {
        instance = null;
    }
}
