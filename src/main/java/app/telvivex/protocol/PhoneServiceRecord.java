/*
 * Large public-field holder combining paging, call, media, client and billing fields. The
 * constructor only sets version to 5 and gives codes an empty Vector, so callers can add
 * CodeRecord entries without a null check. Every other field keeps its Java default until set.
 */
package app.telvivex.protocol;

import java.util.Vector;

public class PhoneServiceRecord {
    public int pageSize;
    public byte flag;
    public Vector<CodeRecord> codes;
    public String label;
    public int countryCode;
    public long deadline;
    public int total;
    public byte status;
    public short levelA;
    public long expiry;
    public int count;
    public byte mode;
    public byte enabled;
    public byte type;
    public String title;
    public long timestamp;
    public int limit;
    public int index;
    public short port;
    public byte version;
    public int pageCount;
    public String displayName;
    public byte kind;
    public short levelB;

    public PhoneServiceRecord() {
        version = 0x05;
        codes = new Vector<CodeRecord>();
    }
    /**
     * Fields declared below the constructor are ordinary instance fields; with no initializers
     * they also keep their defaults.
     */
    public long callId;
    public long fromId;
    public long toId;
    public byte callType;
    public int areaCode;
    public String phoneNumber;
    public String callerNumber;
    public String callerName;
    public int timeout;
    public byte mediaType;
    public short codec;
    public short mediaPort;
    public long mediaIp;
    public long mediaSsrc;
    public int flags;
    public long sessionId;
    public int codeCount;
    public byte deviceType;
    public String appVersion;
    public String osVersion;
    public String language;
    public int requestType;
    public String appPackage;
    public int headerVersion;
    public int headerMode;
    public int headerFlags;
    /**
     * calledNumber, callerIdRestr and securityToken each carry a separate length field; nothing in
     * the class keeps them in step.
     */
    public String calledNumber;
    public int calledNumberLength;
    public long userId;
    public int chinaLocale;
    public String callerIdRestr;
    public int callerIdRestrLength;
    public long transactionId;
    public String securityToken;
    public int securityTokenLength;
    public long balance;
    public short timeToNotifyCharge;
    public short timeToNotifyBalanceExhausted;
    public int routeType;
    public int extraFlags;
}
