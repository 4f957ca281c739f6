/*
 * One phone number of a contact: its text, a Phone.TYPE-style type code, a category, the searchKey
 * matched against digests, and a row id.
 */
package app.contacts;

import java.io.Serializable;

public class PhoneNumber2 implements Serializable {

    private static final long serialVersionUID = 1L;

    public int category;
    public int typeCode;
    public String number = "";
    public String searchKey = "";
    public long rowId = 0;

    public PhoneNumber2() {
    }

    public PhoneNumber2(int category, int typeCode, String number) {
        this.category = category;
        this.typeCode = typeCode;
        this.number = number;
    }

}
