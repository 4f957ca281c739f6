/*
 * Plain holder for a send outcome: a result code, a count, text, a time and a message id, each
 * with a getter and a setter. The numbers default to 0 and the text to null until they are set.
 */
package app.telvivex.gateway;

public class GatewaySendResult {
    public int result;
    public int count;
    public String text;
    public long time;
    public long msgId;

    public int getResult() {
        return result;
    }

    public int getCount() {
        return count;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public long getMsgId() {
        return msgId;
    }


    public void setResult(int result) {
        this.result = result;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }


}
