/*
 * Holds one invite record that is stored as a 13-element JSON array, with each field at a fixed
 * index. fromJson reads the array by position and toJson writes it back in the same order, so both
 * index lists must stay identical. String getters turn null into an empty string, so a round trip
 * writes "" rather than JSON null for unset text. Neither JSON method reads or writes selected.
 */
package app.invite;

import app.util.Logger;
import app.util.TextUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class InviteFriendResult implements Serializable {

	private static final long serialVersionUID = 1L;

	// just for local use
	public boolean selected;

	// item[0]
	public String inviteCode;
	// item[1]
	public String nickname;
	// item[2]
	public String remark;
	// item[3]
	public String country;
	// item[4]
	public String shareUrl;
	// item[5]
	public String displayName;
	// item[6]
	public String message;

	//item[7]
	public long sentTime;
	
	//item[8]
	public long receivedTime;
	
	//item[9]
	public int status;
	
	//item[10]
	public long version;
	
	//item[11]
	public String avatarUrl;
	
	//item[12]
	public String extra;

	

	/**
	 * Always returns a bean, never null. When TextUtil.isEmpty reports the input empty, every
	 * field keeps its default.
	 */
	public static InviteFriendResult fromJson(String json) {
		InviteFriendResult bean = new InviteFriendResult();
		if (TextUtil.isEmpty(json)) {
			return bean;
		}
		try {
			// Logs the whole raw input, including every field value.
			Logger.logInfo("InviteFriendResult", "getBeanFromJson:"+json);
			JSONArray jsonArray = new JSONArray(json);
			// Fields are filled in index order. If an element is missing or can't be read as the
			// requested type, the JSONException stops parsing there: earlier fields stay set and
			// later ones keep their defaults. For example, a 9-element array sets indexes 0 to 8
			// and leaves status, version, avatarUrl and extra unset.
			bean.setInviteCode(jsonArray.getString(0));
			bean.setNickname(jsonArray.getString(1));
			bean.setRemark(jsonArray.getString(2));
			bean.setCountry(jsonArray.getString(3));
			bean.setShareUrl(jsonArray.getString(4));
			bean.setDisplayName(jsonArray.getString(5));
			bean.setMessage(jsonArray.getString(6));

			bean.setSentTime(jsonArray.getLong(7));
			bean.setReceivedTime(jsonArray.getLong(8));
			bean.setStatus(jsonArray.getInt(9));
			bean.setVersion(jsonArray.getLong(10));
			bean.setAvatarUrl(jsonArray.getString(11));
			bean.setExtra(jsonArray.getString(12));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setReceivedTime(long rTime) {
		this.receivedTime = rTime;
	}

	/**
	 * Writes through the getters, so null strings become "" and numbers go in as JSON numbers. If
	 * a put throws, the partly filled array is still returned.
	 */
	public String toJson() {
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put(0, getInviteCode());
			jsonArray.put(1, getNickname());
			jsonArray.put(2, getRemark());
			jsonArray.put(3, getCountry());
			jsonArray.put(4, getShareUrl());
			jsonArray.put(5, getDisplayName());
			jsonArray.put(6, getMessage());
			jsonArray.put(7, getSentTime());
			jsonArray.put(8, getReceivedTime());
			jsonArray.put(9, getStatus());
			jsonArray.put(10, getVersion());
			jsonArray.put(11, getAvatarUrl());
			jsonArray.put(12, getExtra());
			Logger.logInfo("InviteFriendResult", "-------------------------jsonArray:"+jsonArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	/**
	 * Null-to-empty getters like this one keep toJson from writing JSON null.
	 */
	public String getMessage() {
		if (message == null) {
			return "";
		}
		return message;
	}

	public String getNickname() {
		if (nickname == null) {
			return "";
		}
		return nickname;
	}

	public int getStatus() {
		return status;
	}

	public String getRemark() {
		if (remark == null) {
			return "";
		}
		return remark;
	}

	public long getVersion() {
		return version;
	}

	public String getShareUrl() {
		if (shareUrl == null) {
			return "";
		}
		return shareUrl;
	}

	public String getInviteCode() {
		if (inviteCode == null) {
			return "";
		}
		return inviteCode;
	}

	public String getAvatarUrl() {
		if (avatarUrl == null) {
			return "";
		}
		return avatarUrl;
	}

	public long getSentTime() {
		return sentTime;
	}

	public String getExtra() {
		if (extra == null) {
			return "";
		}
		return extra;
	}

	public String getDisplayName() {
		if (displayName == null) {
			return "";
		}
		return displayName;
	}

	public String getCountry() {
		if (country == null) {
			return "";
		}
		return country;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	/**
	 * selected is set only here and is not part of the JSON form.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setMessage(String smessage) {
		this.message = smessage;
	}

	public void setNickname(String snickname) {
		this.nickname = snickname;
	}

	public void setStatus(int sstatus) {
		this.status = sstatus;
	}

	public void setRemark(String sremark) {
		this.remark = sremark;
	}

	public void setVersion(long sversion) {
		this.version = sversion;
	}

	public void setShareUrl(String sshareUrl) {
		this.shareUrl = sshareUrl;
	}

	public void setInviteCode(String sinviteCode) {
		this.inviteCode = sinviteCode;
	}

	public void setAvatarUrl(String savatarUrl) {
		this.avatarUrl = savatarUrl;
	}

	public void setSentTime(long ssentTime) {
		this.sentTime = ssentTime;
	}

	public void setExtra(String sextra) {
		this.extra = sextra;
	}
	
	
	
}
