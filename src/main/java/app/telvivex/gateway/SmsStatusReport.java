package app.telvivex.gateway;

/**
 * Holder returned by BriveToDecoder.decodeNumberInfo. SmsStatusHandler reads only status and
 * msgId: 0 or 2 is success, 1 is the limit case, and 4 or any other value resets the gateway.
 */
public class SmsStatusReport {
    public int resultCode;
    public long timestamp;
    public byte code;
    public short level;
    public byte status;
    public long msgId;
    public int retries;

    public byte getStatus() {
        return status;
    }
    public long getMsgId() {
        return msgId;
    }


    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public void setLevel(short level) {
        this.level = level;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

}
