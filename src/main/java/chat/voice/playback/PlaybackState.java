/*
 * Holds voice playback flags and times. headsetOn and paused belong to each instance, while the
 * recording, paused, playing and muted flags are static and shared by every instance.
 */
package chat.voice.playback;

public class PlaybackState {
  public boolean headsetOn;
  public boolean paused = false;
  public static boolean isRecording;
  public static boolean isPaused;
  public static boolean isPlaying;
  public static boolean isMuted;
  public long startMs;
  public long progressMs;
  public long durationMs;

  public PlaybackState() {}

  public void toggleHeadset() {
    headsetOn = !headsetOn;
  }

  public void togglePaused() {
    paused = !paused;
  }

  /**
   * Clears this instance's paused flag and the shared isPlaying flag; headsetOn and the times are
   * left as they are.
   */
  public void reset() {
    paused = false;
    isPlaying = false;
  }

  public PlaybackState(long startMs, long progressMs, long durationMs) {
    this.startMs = startMs;
    this.progressMs = progressMs;
    this.durationMs = durationMs;
  }
}
