/*
 * Plain holder of a record id, four text fields and an int flags value.
 */
package j.a.a.g.model;

public class RecordInfo {
	public int recordId;
	public String title;
	public String content;
	public String tag;
	public String detail;
	public int flags;
}
