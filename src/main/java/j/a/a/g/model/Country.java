/*
 * Holds one country's id, names, domain code, dialing code and sort key. The no-argument
 * constructor leaves every field at its default, while the string constructor fills them for the
 * two codes it knows.
 */
package j.a.a.g.model;

import java.io.Serializable;

public class Country implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
	public String englishName; // english name
	public String chineseName;
	public String domainName;
	public String phoneCode;
	public String sortKey;
	
	public Country() {}
	
	@Override
	public String toString() {
		return "Country [id=" + id + ", englishName=" + englishName
				+ ", chineseName=" + chineseName + ", domainName="
				+ domainName + ", phoneCode=" + phoneCode + ", sort_key="
				+ sortKey + "]";
	}
	
	/**
	 * Only "US" and "CN" fill the fields. Any other code, including null, leaves id 0 and every
	 * string null. Calling equals on the literal keeps a null argument from throwing.
	 */
	public Country(String domainName) {
		if ("US".equals(domainName)) {
			this.id = 183;
			this.englishName = "United States";
			this.chineseName = "\u7f8e\u56fd";
			this.domainName = "US";
			this.phoneCode = "1";
			this.sortKey = "MEI GUO";
		} else if ("CN".equals(domainName)) {
			this.id = 37;
			this.englishName = "China";
			this.chineseName = "\u4e2d\u56fd";
			this.domainName = "CN";
			this.phoneCode = "86";
			this.sortKey = "ZHONG GUO";
		}
	}
}
