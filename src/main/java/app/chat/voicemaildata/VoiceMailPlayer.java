/*
 * Plays a voice mail from a decrypted copy under decTmp and drives the chat list's progress bar
 * for it. A Timer ticks every second on its own thread and posts to progressHandler. The handler
 * runs on the thread that created the player and updates or resets the visible row whose message
 * id equals activity.downloadProgress.startMs. The static isStopped flag gates both the ticks and
 * the start in onPrepared. release cancels the timer and frees the MediaPlayer.
 */
package app.chat.voicemaildata;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import app.crypto2.LocalCrypto;
import app.config2.StoragePaths;
import app.chat.listview.adapter.ChatMessageViewHolder;
import chat.voice.playback.PlaybackState;
import app.chat.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Plays decrypted voice mail audio and shows its progress in the chat list.
 */
public class VoiceMailPlayer implements MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnPreparedListener
{
	/**
	 * Static, so a stop in one player instance also silences the progress ticks of every other
	 * instance.
	 */
	public static boolean isStopped=true;
	
	public MediaPlayer mediaPlayer;
    public Timer		progressTimer	= new Timer();
    public boolean     isPaused        = false;
	public ListView listView;
	public ChatListViewActivity activity;

    public VoiceMailPlayer(ChatListViewActivity activity,ListView listView)
    {
    	this.listView=listView;
    	this.activity=activity;
        try
        {
            mediaPlayer = new MediaPlayer(); 
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);  
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);

        }
        catch (Exception e)
        {
            Log.e("mediaPlayer", "error", e);
        }
        // progressTask and progressHandler are field initializers, so both exist before this call
        // schedules the task. The timer starts even if the MediaPlayer setup threw.
        startProgressTimer();
    }

    public void play(String dataSource,int type) {
    	if(!TextUtil.isEmpty(dataSource)){
    		// Example: a source of /x/chat/a.dat maps to /x/chat/decTmp/a.dat; replaceFirst
    		// changes only the first occurrence of chat in the whole path.
    		String filePath=dataSource.replaceFirst("chat", "chat"+ File.separator+"decTmp");
    		
    		// An existing decrypted copy is reused without decrypting again. A failed decryption
    		// returns before isStopped or the player changes.
    		if(!this.fileExists(filePath)){
    			//文件不存在时 解密
    			FileUtils.createDirectory(StoragePaths.tempDirectory);
    			boolean result = new LocalCrypto().decryptFile(dataSource, filePath, type);
    			if(!result)
    				return;
    		}
    		
    		// isStopped is cleared before prepare, so onPrepared will start playback.
    		isStopped=false;
    		try {
    			Logger.logInfo("VoiceMailPlayer", "play path = " + dataSource);
    			if(mediaPlayer!=null){
    				// reset returns the player to its idle state, so a new data source can be set
    				// after an earlier play or stop.
    				mediaPlayer.reset();
    				mediaPlayer.setDataSource(filePath);  
    				mediaPlayer.prepare();// 缓冲 

    			}
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    			Logger.logInfo("VoiceMailPlayer", "IllegalArgumentException " + e.getLocalizedMessage());
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    			Logger.logInfo("VoiceMailPlayer", "IllegalStateException " + e.getLocalizedMessage());
    		} catch (IOException e) {
    			e.printStackTrace();
    			Logger.logInfo("VoiceMailPlayer", "IOException " + e.getLocalizedMessage());
    		}
    	}
    }

    /**
     * Acts only while mediaPlayer exists. Afterwards progressTimer and mediaPlayer are null, so a
     * second call does nothing.
     */
    public void release() {
    	if(mediaPlayer!=null){
    		if(progressTimer!=null){
    			progressTimer.cancel();
    			progressTimer=null;
    		}
    		this.stop();
    		mediaPlayer.release();
    		mediaPlayer=null;
    		listView=null;
    		activity=null;
    	}
    }
    
    public void resume()
    {
    	isStopped=false;
    	if(mediaPlayer!=null)
    		mediaPlayer.start();
    }

    /**
     * pause leaves isStopped false, so the timer keeps posting ticks for the unchanged position.
     */
    public void pause()
    {
    	if(mediaPlayer!=null)
    		mediaPlayer.pause();
    }

    public void stop()
    {
    	if(mediaPlayer!=null){
    		isStopped=true;
			mediaPlayer.stop();// 将音乐停止
    	}
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) 
    {
        Log.e("onBufferingUpdate", "bufferingProgress = " + percent);
    }
    
    @Override
	public void onCompletion(MediaPlayer mp)
    {
        Log.e("mediaPlayer", "onCompletion");
        // Completion is posted as what 1, so the row reset runs on the handler's thread, not on
        // the player's callback.
        progressHandler.sendEmptyMessage(1);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        Log.e("mediaPlayer", "onPrepared");
        if(!isStopped){
        	player.start();
        	Log.e("mediaPlayer", "onPrepared start");
        }
        // isStopped ends up false even when it was true and the player was therefore not started.
        isStopped=false;
    }

    //检查文件是否存在
    private boolean fileExists(String path){
    	File file=new File(path);
    	return file.exists();
    }
    
	/**
     * 播放进度遍历
     */
    
    public TimerTask	progressTask	= new TimerTask()
    {
        @Override
        public void run()
        {
            if (null == activity || mediaPlayer == null||isStopped) {
				return;
			}
            // Progress is reported only in chats of type 10.
            if (activity.chatType!=10) {
				return;
			}
            // Both branches post the same tick, so ticks continue while paused until isStopped is
            // set.
            if (mediaPlayer.isPlaying())
            {
                progressHandler.sendEmptyMessage(0);
            }
            else
            {
                progressHandler.sendEmptyMessage(0);
            }
        };
    };

    public Handler progressHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (1 == msg.what) {
				markPlaybackFinished();
			} else {
				if (mediaPlayer == null) {
					return;
				}
				int currentposition = mediaPlayer.getCurrentPosition();
				int allDuration = mediaPlayer.getDuration();

				// A duration of 0 or less would divide by zero in updateProgressUi. A position
				// equal to the duration is left for the completion reset.
				if (allDuration > 0 && currentposition != allDuration) {
					updateProgressUi(currentposition, allDuration);
				}
			}
        }
    };

	/**
	 * 启动播放进度定时器
	 */
	private void startProgressTimer() {
		progressTimer.schedule(progressTask, 0, 1000);
	}

	private void markPlaybackFinished() {
		// Once release has cleared the activity and the list, a late completion message does
		// nothing.
		if (activity == null || activity.downloadProgress==null||listView == null) {
			return;
		}
		// downloadProgress.startMs holds the id of the message being played.
		long playingMessageId=activity.downloadProgress.startMs;
		int firstVisiblePos = listView.getFirstVisiblePosition();
		int lastVisiblePos = listView.getLastVisiblePosition();

		// Only visible rows are checked, and child 0 is the first visible row. If the playing
		// message is off screen, neither the stop nor the state replacement happens.
		for (int i = 0; i <= (lastVisiblePos - firstVisiblePos); i++) {
			View view = listView.getChildAt(i);
			if (view != null) {
				ChatMessageViewHolder holder = (ChatMessageViewHolder) view
						.getTag();
				if (holder == null) {
					continue;
				}
				ChatGroupMessage msg = (ChatGroupMessage) holder.warningLayout
						.getTag();

				if (msg.id == playingMessageId
						&& msg.isSelf == 0) {
					holder.talkSeekBar.setProgress(0);
					holder.infoText.setVisibility(View.GONE);
					holder.menuButton.setVisibility(View.VISIBLE);
					activity.downloadProgress.progressMs = 0;
					this.stop();
					activity.refreshPlayingItemProgress();
					activity.downloadProgress = new PlaybackState();
				}
			}
		}
	}
	
	private void updateProgressUi(int currentposition, int allDuration) {
		// The position is stored on the activity before the row search, so it is kept even when
		// the row is off screen.
		activity.downloadProgress.progressMs=currentposition;
		long playingMessageId=activity.downloadProgress.startMs;

		int firstVisiblePos = listView.getFirstVisiblePosition();
		int lastVisiblePos = listView.getLastVisiblePosition();

		for (int i = 0; i <= (lastVisiblePos - firstVisiblePos); i++) {
			View view = listView.getChildAt(i);
			if (view != null) {
				ChatMessageViewHolder holder = (ChatMessageViewHolder) view
						.getTag();
				
				if (holder == null) {
					continue;
				}
				ChatGroupMessage msg = (ChatGroupMessage) holder.warningLayout
						.getTag();
				if (msg.id == playingMessageId && msg.isSelf == 0) {
					// Example: 15000 ms of a 60000 ms clip gives 1500000 / 60000 = 25 percent.
					int percent=(currentposition * 100 / allDuration);
					holder.talkSeekBar.setProgress(percent);
					holder.infoText.setVisibility(View.GONE);
					holder.tagText.setText(DateTimeUtils
							.formatDurationMmSs(currentposition));
				}
			}
		}
	}
}
