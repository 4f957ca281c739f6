package app.contacts;

import java.io.Serializable;

/**
 * Structured name parts of a contact (StructuredName family, given, middle, prefix and suffix).
 */
public class ContactName implements Serializable {

    private static final long serialVersionUID = 1L;

    public String givenName = "";
    public String familyName = "";
    public String middleName = "";
    public String prefix = "";
    public String suffix = "";

}
