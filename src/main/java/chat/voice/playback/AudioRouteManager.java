/*
 * Switches Android audio output between loudspeaker and earpiece through the system AudioManager,
 * based on a PlaybackState's headsetOn flag and on whether a wired headset is plugged in.
 * saveAudioState copies the speakerphone flag and mode into static fields, and restoreAudioState
 * writes them back. A save therefore has to come before any route change for a restore to bring
 * back the earlier output.
 */
package chat.voice.playback;

import android.content.Context;
import android.media.AudioManager;

public class AudioRouteManager {
  public static boolean savedSpeakerOn;
  public static int savedMode;
  public static boolean wiredHeadsetOn;

  /**
   * With headsetOn set, output goes to the earpiece: normal mode when a wired headset is plugged
   * in, call mode when not. With headsetOn clear, both wired cases choose route 0.
   */
  public static void applyRoute(PlaybackState state, Context context) {
    boolean speakerOn = state.headsetOn;
    boolean bluetoothWired = isWiredHeadsetOn2(context);
    if (speakerOn == true) {
      if (bluetoothWired == true) {
        setAudioRoute(1, context);
      } else {
        setAudioRoute(2, context);
      }
    } else {
      if (bluetoothWired == true) {
        setAudioRoute(0, context);
      } else {
        setAudioRoute(0, context);
      }
    }
  }

  public static void updateWiredHeadset(Context context) {
    wiredHeadsetOn = isWiredHeadsetOn2(context);
  }

  public static void routeToSpeaker(Context context) {
    setAudioRoute(0, context);
  }

  public static void restoreAudioState(Context context) {
    // Before any saveAudioState call the fields still hold false and 0, so this turns the
    // speakerphone off and sets mode 0, AudioManager.MODE_NORMAL.
    AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    audioManager.setSpeakerphoneOn(savedSpeakerOn);
    audioManager.setMode(savedMode);
  }

  public static void saveAudioState(Context context) {
    AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    savedSpeakerOn = audioManager.isSpeakerphoneOn();
    savedMode = audioManager.getMode();
  }

  // 0: loudspeaker, 1: earpiece in normal mode, 2: earpiece in call mode
  public static void setAudioRoute(int routeOption, Context context) {
    AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    // A routeOption other than 0, 1 or 2 matches no case and leaves the audio untouched.
    switch (routeOption) {
    case 0:
      audioManager.setSpeakerphoneOn(true);
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      break;
    case 1:
      audioManager.setSpeakerphoneOn(false);
      audioManager.setMode(AudioManager.MODE_NORMAL);
      break;
    case 2:
      audioManager.setSpeakerphoneOn(false);
      audioManager.setMode(AudioManager.MODE_IN_CALL);
      break;
    }
  }
  
  @SuppressWarnings("deprecation")
  public static boolean isWiredHeadsetOn2(Context context) {
    AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    return audioManager.isWiredHeadsetOn();
  }
}
