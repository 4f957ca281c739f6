package app.im.core.model.record;

import java.io.Serializable;

/**
 * What a master-password setup request sent (SetupSuperPasswordCmd), kept under
 * "setSuperPasswordCmd" by AccountHelper.saveObject so the screens after the email confirmation
 * can send it again or store the password hint. doubleMd5Password is the double MD5 of the master
 * password.
 */
public class SetupSuperPasswordRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public String json;
    public String gpsHint;
    public String secureCookie;
    public String passwordToken;
    public String secureQAs;
    public String latitude;
    public String longitude;
    public String doubleMd5Password;

    public SetupSuperPasswordRecord(String json, String gpsHint, String secureCookie, String passwordToken,
                                    String secureQAs, String latitude, String longitude, String doubleMd5Password) {
        this.json = json;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.doubleMd5Password = doubleMd5Password;
    }
}
