package app.friends;

public class GroupRecordInfo {

    public int type;

    public long groupId;

    public long createTime;

    public long updateTime;

    public long expireTime;

    public int flag;
}
