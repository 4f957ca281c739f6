/*
 * Declares a single no-argument completion hook, onDone, for callers.
 */
package app.call.intercept;

/**
 * callback
 */
public interface Callback {
    public void onDone();
}
