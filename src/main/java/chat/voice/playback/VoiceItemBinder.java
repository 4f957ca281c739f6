/*
 * Sets up the views of a voice message row from a PlaybackState and a ChatGroupMessage. Every
 * method splits rows three ways. Own messages (isSelf 1) use waveIcon, progressSeekBar and
 * yearText. Received messages whose requestSaveFlag is neither 0 nor 10 use jumboIcon,
 * voiceSeekBar and lengthText. Other received messages use rightIcon, talkSeekBar and tagText. A
 * paused state selects the sound_04 drawables and a running state the sound_03 ones. The methods
 * only write to views or call ChatListViewAdapter.showUnreadMark; none of them changes the state
 * or the message.
 */
package chat.voice.playback;

import android.content.Context;
import android.view.View;

import app.chat.listview.adapter.ChatListViewAdapter;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.chat.util.DateTimeUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class VoiceItemBinder {
  /**
   * A seek bar is shown only when fileTimeDuration is non-zero; for own and plain received rows
   * the matching text view takes its place otherwise. The paused path changes only icons and
   * visibility, while the running path also resets progress to 0 and rewrites the duration label.
   */
  public static void bindVoiceBubble(ChatMessageViewHolder vh,
      PlaybackState state, ChatGroupMessage msg, Context context) {
    if (state.paused) {
      if (1 == msg.isSelf) {
        vh.waveIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
        if (msg.fileTimeDuration != 0) {
          vh.progressSeekBar.setVisibility(View.VISIBLE);
          vh.labelText.setVisibility(View.GONE);
        } else {
          vh.progressSeekBar.setVisibility(View.GONE);
          vh.labelText.setVisibility(View.VISIBLE);
        }
        vh.yearText.setVisibility(View.VISIBLE);
      } else {
        // Received rows split on requestSaveFlag. The values 0 and 10 get the rightIcon layout
        // with the _receive drawables; any other value gets the jumboIcon layout.
        if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
          vh.jumboIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
          if (msg.fileTimeDuration != 0) {
            vh.voiceSeekBar.setVisibility(View.VISIBLE);
          } else {
            vh.voiceSeekBar.setVisibility(View.GONE);
          }
          vh.lengthText.setVisibility(View.VISIBLE);
        } else {
          vh.rightIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_04_receive);
          if (msg.fileTimeDuration != 0) {
            vh.talkSeekBar.setVisibility(View.VISIBLE);
            vh.infoText.setVisibility(View.GONE);
          } else {
            vh.talkSeekBar.setVisibility(View.GONE);
            vh.infoText.setVisibility(View.VISIBLE);
          }
          vh.tagText.setVisibility(View.VISIBLE);
        }
      }
    } else {
      if (1 == msg.isSelf) {
        vh.waveIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
        if (msg.fileTimeDuration != 0) {
          vh.labelText.setVisibility(View.GONE);
          vh.progressSeekBar.setVisibility(View.VISIBLE);
          // Progress is reset to 0 whether or not the bar ends up hidden.
          vh.progressSeekBar.setProgress(0);
        } else {
          vh.labelText.setVisibility(View.VISIBLE);
          vh.progressSeekBar.setVisibility(View.GONE);
          vh.progressSeekBar.setProgress(0);
        }
        vh.yearText.setVisibility(View.VISIBLE);
        vh.yearText.setText(DateTimeUtils
            .formatDurationMmSs((int) msg.fileTimeDuration));
        // dateText is only ever made visible here, never hidden, so for any other isReadedFlag it
        // keeps its current visibility.
        if (3 == msg.isReadedFlag) {
          vh.dateText.setVisibility(View.VISIBLE);
        }
      } else {
        if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
          vh.jumboIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
          if (msg.fileTimeDuration != 0) {
            vh.voiceSeekBar.setVisibility(View.VISIBLE);
            vh.voiceSeekBar.setProgress(0);
          } else {
            vh.voiceSeekBar.setVisibility(View.GONE);
            vh.voiceSeekBar.setProgress(0);
          }
          vh.lengthText.setVisibility(View.VISIBLE);
          vh.lengthText.setText(DateTimeUtils
              .formatDurationMmSs((int) msg.fileTimeDuration));
        } else {
          vh.rightIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_03_receive);
          if (msg.fileTimeDuration != 0) {
            vh.talkSeekBar.setVisibility(View.VISIBLE);
            vh.talkSeekBar.setProgress(0);
            vh.infoText.setVisibility(View.GONE);
          } else {
            vh.talkSeekBar.setVisibility(View.GONE);
            vh.talkSeekBar.setProgress(0);
            vh.infoText.setVisibility(View.VISIBLE);
          }
          vh.tagText.setVisibility(View.VISIBLE);
          // Type 104 keeps its duration in seconds
          if (104 == msg.messageType) {
            // The cast applies before the multiply, so this is int arithmetic: a fileTimeDuration
            // of 7 passes 7000 to formatDurationMmSs. Other types pass their stored value
            // unchanged.
            vh.tagText.setText(DateTimeUtils
                .formatDurationMmSs((int) msg.fileTimeDuration * 1000));
          } else {
            vh.tagText.setText(DateTimeUtils
                .formatDurationMmSs((int) msg.fileTimeDuration));
          }
          // An isReadedFlag of -2 asks the adapter to show its unread mark.
          // VoiceMessageHandler.markAsRead later sets the flag to -1, after which this no longer
          // fires.
          if (-2 == msg.isReadedFlag) {
            ChatListViewAdapter.showUnreadMark(msg, vh, context);
          }
        }
      }
    }
  }

  /**
   * Only the icon image changes, never visibility. Own rows use resendButton and all received rows
   * use groupButton. The headset drawable shows while state.headsetOn is set, and the speaker
   * drawable otherwise.
   */
  public static void bindSpeakerIcon(ChatMessageViewHolder vh,
      PlaybackState state, ChatGroupMessage msg, Context context) {
    if (1 == msg.isSelf) {
      if (state.headsetOn) {
        vh.resendButton.setBackgroundResource(R.drawable.chat_talk_headset);
      } else {
        vh.resendButton.setBackgroundResource(R.drawable.chat_talk_speaker);
      }
    } else {
      if (state.headsetOn) {
        vh.groupButton.setBackgroundResource(R.drawable.chat_talk_headset);
      } else {
        vh.groupButton.setBackgroundResource(R.drawable.chat_talk_speaker);
      }
    }
  }

  /**
   * Uses the same three-way split and icons as bindVoiceBubble, but writes no progress or text,
   * and own rows always show progressSeekBar whatever the duration. A paused state shows the
   * speaker button (resendButton, or groupButton for plain received rows) and a running state
   * hides it. Jumbo rows never touch that button here.
   */
  public static void bindVoiceStatus(ChatMessageViewHolder vh,
      PlaybackState state, ChatGroupMessage msg, Context context) {
    if (state.paused) {
      if (1 == msg.isSelf) {
        vh.waveIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
        vh.progressSeekBar.setVisibility(View.VISIBLE);
        vh.labelText.setVisibility(View.GONE);
        vh.yearText.setVisibility(View.VISIBLE);
        vh.resendButton.setVisibility(View.VISIBLE);
        // While paused, dateText is hidden for own rows. On the running path it is only shown, and
        // only for isReadedFlag 3.
        vh.dateText.setVisibility(View.GONE);
      } else {
        if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
          vh.jumboIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
          if (msg.fileTimeDuration != 0) {
            vh.voiceSeekBar.setVisibility(View.VISIBLE);
          } else {
            vh.voiceSeekBar.setVisibility(View.GONE);
          }
          vh.lengthText.setVisibility(View.VISIBLE);
        } else {
          vh.rightIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_04_receive);
          if (msg.fileTimeDuration != 0) {
            vh.talkSeekBar.setVisibility(View.VISIBLE);
            vh.infoText.setVisibility(View.GONE);
          } else {
            vh.talkSeekBar.setVisibility(View.GONE);
            vh.infoText.setVisibility(View.VISIBLE);
          }
          vh.tagText.setVisibility(View.VISIBLE);
          vh.groupButton.setVisibility(View.VISIBLE);
        }
      }
    } else {
      if (1 == msg.isSelf) {
        vh.waveIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
        vh.progressSeekBar.setVisibility(View.VISIBLE);
        vh.labelText.setVisibility(View.GONE);
        vh.yearText.setVisibility(View.VISIBLE);
        vh.resendButton.setVisibility(View.GONE);
        if (3 == msg.isReadedFlag) {
          vh.dateText.setVisibility(View.VISIBLE);
        }
      } else {
        if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
          vh.jumboIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
          if (msg.fileTimeDuration != 0) {
            vh.voiceSeekBar.setVisibility(View.VISIBLE);
          } else {
            vh.voiceSeekBar.setVisibility(View.GONE);
          }
          vh.lengthText.setVisibility(View.VISIBLE);
        } else {
          vh.rightIcon
              .setBackgroundResource(R.drawable.chat_talk_blue_sound_03_receive);
          if (msg.fileTimeDuration != 0) {
            vh.talkSeekBar.setVisibility(View.VISIBLE);
            vh.infoText.setVisibility(View.GONE);
          } else {
            vh.talkSeekBar.setVisibility(View.GONE);
            vh.infoText.setVisibility(View.VISIBLE);
          }
          vh.tagText.setVisibility(View.VISIBLE);
          vh.groupButton.setVisibility(View.GONE);
          if (-2 == msg.isReadedFlag) {
            ChatListViewAdapter.showUnreadMark(msg, vh, context);
          }
        }
      }
    }
  }

  /**
   * Queries AudioManager directly rather than using state.headsetOn, and acts only while paused;
   * when not paused it changes nothing. Each button it touches is made visible and given the
   * headset or speaker drawable. Received rows with a requestSaveFlag other than 0 or 10 are left
   * unchanged.
   */
  public static void bindWiredHeadsetIcon(ChatMessageViewHolder vh,
      PlaybackState state, ChatGroupMessage msg, Context context) {
    // Read once on every call, so the icon reflects the headset at bind time and not the cached
    // AudioRouteManager.wiredHeadsetOn.
    boolean ret = AudioRouteManager.isWiredHeadsetOn2(context);
    if (state.paused) {
      if (1 == msg.isSelf) {
        if (ret) {
          vh.resendButton.setVisibility(View.VISIBLE);
          vh.resendButton.setBackgroundResource(R.drawable.chat_talk_headset);
        } else {
          vh.resendButton.setVisibility(View.VISIBLE);
          vh.resendButton.setBackgroundResource(R.drawable.chat_talk_speaker);
        }
      } else {
        if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
        } else {
          if (ret) {
            vh.groupButton.setVisibility(View.VISIBLE);
            vh.groupButton.setBackgroundResource(R.drawable.chat_talk_headset);
          } else {
            vh.groupButton.setVisibility(View.VISIBLE);
            vh.groupButton.setBackgroundResource(R.drawable.chat_talk_speaker);
          }
        }
      }
    }
  }
}
