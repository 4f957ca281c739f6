/*
 * Holds one message record's fields. compareTo orders records by ascending timestamp through
 * Long.compare, so sorting puts the earliest record first.
 */
package app.message.restore;

public class CloudMsgRecord implements Comparable<CloudMsgRecord> {

    public int fileType;
    public String title;
    public String path;
    public String url;
    public int flag;
    public long size;
    public long timestamp;
    public long duration;
    public int status;
    public String content;



    @Override
    public int compareTo(CloudMsgRecord another) {

        return Long.compare(timestamp, another.timestamp);
    }
}
