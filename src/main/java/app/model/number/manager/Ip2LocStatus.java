package app.model.number.manager;

/** Whether the last ip-to-location lookup (CommonRestCallback.onIp2loc) succeeded. */
public class Ip2LocStatus {
    public static boolean success;

    public static void setSuccess(boolean value) {
        success = value;
    }
}
