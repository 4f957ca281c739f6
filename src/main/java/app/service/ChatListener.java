package app.service;

import ws.cysano.im.model.messages.ChatGroup;

/**
 * A chat screen bound to CMCoreService under its chat id: told of the events of that chat.
 */
public interface ChatListener {
    /** New messages arrived. */
    void onChanged();

    void onNewCmdMessage();

    void onCmdMessageCountChanged();

    void onBriveToMsgCountChanged(int count, ChatGroup group);

    /** The free SMS quota of the number is used up. */
    void onSmsLimitReached();

    void onSmsSendStatus(byte status, long messageId);

    void onGroupCmdMessage();
}
