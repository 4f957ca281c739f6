package app.service;

/**
 * The message list bound to CMCoreService ("MessagesActivityClass"): told when the list changed.
 */
public interface MessageListListener {
    void onChanged();
}
