/*
 * Called by ShakeDetector each time a sample passes its shake threshold.
 */
package app.shake;

public interface ShakeCallback {
	public void onShake();
}
