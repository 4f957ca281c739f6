/*
 * Wraps a voice message length in milliseconds; the no-argument constructor leaves it at 0.
 */
package chat.voice.playback;

public class VoiceDuration {
  public long durationMs;

  public VoiceDuration(long durationMsstart) {
    this.durationMs = durationMsstart;
  }

  public long getDurationMs() {
    return durationMs;
  }

  public VoiceDuration() {}
}
