/*
 * Serializable ArrayList of CloudMsgRecord that adds no members or behavior.
 */
package app.message.restore;

import java.util.ArrayList;

public class CloudMsgRecordList extends ArrayList<CloudMsgRecord> {

    private static final long serialVersionUID = 6306320632855065709L;

}
