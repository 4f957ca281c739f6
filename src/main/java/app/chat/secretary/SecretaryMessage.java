/*
 * Plain data holder for one secretary message; the two-argument constructor sets only time and
 * text, leaving the other fields at Java defaults.
 */
package app.chat.secretary;

public class SecretaryMessage {
    public long id;
    public int sortOrder;
    public int flags;
    public String time;
    public String senderName;
    public String message;
    public int statusCode;
    public int extraValue;

    public String getMessage() {
        return message;
    }

    public SecretaryMessage() {
    }

    public SecretaryMessage(String time, String message) {
        this.time = time;
        this.message = message;
    }

}
