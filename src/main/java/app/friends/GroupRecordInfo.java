package app.friends;

public class GroupRecordInfo {

    public int type;

    public long groupId;

    public long createTime;

    public long updateTime;

    public long expireTime;

    public int flag;

    // autoaddfriend row (AutoAddFriendDao): the inviter's public id, user id, invite id, circle and
    // the local authority that made it
    public int id;

    public long accountId;

    public long userId;

    public long inviteId;

    public long circleId;

    public int authorityId;
}
