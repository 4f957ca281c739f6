/*
 * Serializable holder for one contact row's id, names, company, title and note.
 */
package app.contacts;

import java.io.Serializable;

public class ContactRow implements Serializable {

    public int rowId;
    public String firstName;
    public String lastName;
    public String nickName;
    public String company;
    public String title;
    public String note;

}
