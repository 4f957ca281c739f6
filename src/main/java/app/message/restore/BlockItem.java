/*
 * Pairs a slot's position, type and state with a SyncEntry or ChatFileTask.
 */
package app.message.restore;

import app.chat.db.ChatFileTask;

public class BlockItem {

    public int position;
    public int type;
    public int state;

    public SyncEntry message;
    public ChatFileTask task;

}
