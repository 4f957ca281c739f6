package com.dt.client.android.analytics.exception;

/**
 * SDK使用错误 (e.g. used before DTEventManager was initialised).
 */
public class EventException extends RuntimeException {

    public EventException(String message) {
        super(message);
    }
}
