/*
 * Public-field snapshot whose initializers copy the user id, public user id, the billing helper's
 * h32Id and l32Id, and the current time at construction. Because these are primitive copies, later
 * session changes are not reflected; every other field starts at its Java default.
 */
package app.telvivex.protocol;

import app.session.UserSession;

public class SessionSnapshot {
    public long dataUsed;
    public long dataTotal;
    public String name;

    /**
     * 创建时间（客户端时间戳）
     */
    public long createdAt = System.currentTimeMillis(); // current time by default

    /**
     * Constructing one dereferences UserSession's settings store and billing helper, so both must
     * be non-null at that point or construction throws.
     */
    public long cookie = UserSession.getInstance().getSettingsStore().userId;

    public long accountId = UserSession.getInstance().getSettingsStore().publicUserId;

    public long balance;
    public long dataRemaining;
    public long networkId = UserSession.getInstance().getBillingHelper().h32Id;
    public long networkType = UserSession.getInstance().getBillingHelper().l32Id;
    public long deadline;
    public long startTime;
    public long endTime;
    public int count;

    public short status;
    public long expiry;
    public short mode;
    public int limit;
    public int size;
    public int index;
    public int pageIndex;
    public String label;

    public String telviVex;
    public String peerNumber;
    public long sessionId;
    public int callState;
    public long connectTime;
    public long pacUserId;
    public int callType;
    public short privateCountryCode;
    public short peerCountryCode;
    public long remainSec;
    public long transactionId;
    public String calledNumber;
    public int calledCountryCode;
    public int streamKey;
    public long streamId;
    public int selfNodeId;

    public SessionSnapshot() {
        super();
    }
}
