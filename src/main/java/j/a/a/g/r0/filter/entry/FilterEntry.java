/*
 * Represents one white- or black-list row: owner number, listed number with its name and country
 * code, list type and status. An entry can be read from a database cursor by column name, built
 * empty and filled through setters, or copied from another entry. Equality depends only on the
 * listed number and its country code.
 */
package j.a.a.g.r0.filter.entry;

import android.database.Cursor;
import android.text.TextUtils;

public class FilterEntry {
	public long id;// id
	public int status;
	public String phoneNumber;               // 该item所属私密号码
	public String specifyPhoneNumber;        // 号码
	public String specifyPhoneNumberName;    // 联系人名字
	public String countryCode;
	public int listType;    // 1 -- 白名单, 2 -- 黑名单

	/**
	 * The cursor must sit on a row holding these six columns. status is not read, so it stays 0.
	 */
	public FilterEntry(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
		this.specifyPhoneNumber = cursor.getString(cursor.getColumnIndex("specify_phoneNumber"));
		this.listType = cursor.getInt(cursor.getColumnIndex("white_black_list_type"));
		this.specifyPhoneNumberName = cursor.getString(cursor.getColumnIndex("specify_phoneNumber_name"));
		this.countryCode = cursor.getString(cursor.getColumnIndex("specify_countryCode"));
	}

	public long getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Return on the block or white list phone number.
	 *
	 * @return block or white list phone number
	 */
	public String getSpecifyPhoneNumber() {
		return specifyPhoneNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Entries with the same listed number and country code are equal even when owner, list type or
	 * id differ, so list contains and remove match on just those two fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FilterEntry)) {
			return false;
		} else {
			FilterEntry p = (FilterEntry) o;
			return TextUtils.equals(this.specifyPhoneNumber, p.specifyPhoneNumber)
					&& TextUtils.equals(this.countryCode, p.countryCode);
		}
	}

	public String getSpecifyPhoneNumberName() {
		return specifyPhoneNumberName;
	}

	public int getListType() {
		return listType;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setSpecifyPhoneNumber(String specifyPhoneNumber) {
		this.specifyPhoneNumber = specifyPhoneNumber;
	}

	public void setSpecifyPhoneNumberName(String specifyPhoneNumberName) {
		this.specifyPhoneNumberName = specifyPhoneNumberName;
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	public FilterEntry() {
	}

	/**
	 * Copies every field except id and status, which stay 0.
	 */
	public FilterEntry(FilterEntry p) {
		this.phoneNumber = p.getPhoneNumber();
		this.specifyPhoneNumber = p.getSpecifyPhoneNumber();
		this.specifyPhoneNumberName = p.getSpecifyPhoneNumberName();
		this.countryCode = p.getCountryCode();
		this.listType = p.getListType();
	}
}
