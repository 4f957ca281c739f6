/*
 * Declares a callback with one no-argument completion method.
 */
package app.call.listener;

/**
 * 完成回调
 */
public interface CompletionCallback {
    void onComplete();
}
