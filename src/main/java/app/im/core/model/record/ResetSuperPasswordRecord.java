package app.im.core.model.record;

import java.io.Serializable;

/**
 * What a master-password reset request sent (ResetSuperPasswordCmd), kept under
 * "reSetSuperPasswordCmd" by AccountHelper.saveObject so the reset can be sent again after the
 * email confirmation and the new key hint stored. authToken is the session's token at the time,
 * doubleMd5Password the double MD5 of the new master password.
 */
public class ResetSuperPasswordRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public long userId;
    public String json;
    public String oldPasswordToken;
    public String gpsHint;
    public String secureCookie;
    public String passwordToken;
    public String secureQAs;
    public String latitude;
    public String longitude;
    public String authToken;
    public String doubleMd5Password;

    public ResetSuperPasswordRecord(long userId, String json, String oldPasswordToken, String gpsHint,
                                    String secureCookie, String passwordToken, String secureQAs, String latitude,
                                    String longitude, String authToken, String doubleMd5Password) {
        this.userId = userId;
        this.json = json;
        this.oldPasswordToken = oldPasswordToken;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.authToken = authToken;
        this.doubleMd5Password = doubleMd5Password;
    }
}
