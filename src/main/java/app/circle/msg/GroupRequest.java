package app.circle.msg;

import java.io.Serializable;

/**
 * A recommendation of a user into a circle (a row of GroupRecommendDao). Its status is also the reply
 * sent back to the recommender (GroupManager.sendUserMemberUpdate), read there as REPLY_*.
 */
public class GroupRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;

	/** waiting for the owner's answer */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_ACCEPTED = 1;
	public static final int STATUS_NEGLECTED = 2;
	/** sent by this user to the owner */
	public static final int STATUS_RECOMMENDED = 3;
	/** the owner recommended the user, so no answer is asked */
	public static final int STATUS_AUTO_ACCEPT = 4;
	public static final int STATUS_CLEARED = 5;
	public static final int STATUS_DONE = 6;
	public static final int STATUS_GROUP_DELETED = 7;

	public static final int REPLY_ACCEPT = STATUS_ACCEPTED;
	public static final int REPLY_REJECT = STATUS_NEGLECTED;

	public int id;
	public long groupId;
	public long groupOwnerId;
	public long recommendedId;
	public long recommendedPublicId;
	public long recommenderId;
	public long recommenderPublicId;
	public String recommendTime;
	/** the local account the row belongs to */
	public int authorityId;
	public int status;
	public int readState;
	public int gender;
	public String headPhoto;
	/** the recommended user's name */
	public String name;
	public String addressCity;
	public String addressState;
	public String addressCountry;
	/** avatar of the recommended user, looked up when shown */
	public int photoId;
}
