/*
 * Serializable holder for one contact's public id and profile text fields.
 */
package user.profile;

import java.io.Serializable;

public class ContactRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public int publicId;

    public String photoId, nickName, gender, birthday, mobile;
}
