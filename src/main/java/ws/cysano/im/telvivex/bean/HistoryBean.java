/*
 * A call-history entry holding the raw and normalized numbers, counts, timestamps, avatar and note
 * for one remote party. Display methods prefer a stored displayNumber and otherwise format
 * normalizedNumber through TelviVexUtil. The encrypt and decode methods use LocalCrypto in one of
 * two ways. Cipher text made with the default key carries the encryptedPrefix marker, while text
 * encrypted with the caller's key carries no marker. decodeNumber reads that marker to choose the
 * decryption path. equals and hashCode depend only on rawNumber and normalizedNumber, and the
 * parcel carries only seven fields.
 */
package ws.cysano.im.telvivex.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

public class HistoryBean implements Parcelable {

	/**
	 * Marks cipher text that was made with LocalCrypto's default key. It is two characters long,
	 * matching the substring(2) in decodeNumber.
	 */
	public static String encryptedPrefix = "==";

	/**
	 * -1 is the default when the entry has not been assigned a stored row id.
	 */
	public               long   historyId         = -1;
	public               String displayNumber;
	public               int    areaCodeLength;
	public               String rawNumber;
	public               String normalizedNumber;
	public               int    callCount;
	public               int    durationSeconds;
	public               int    countryCodeLength;
	public               int    type;
	public               int    subType;
	public               long   firstSeenTime;
	public               long   lastSeenTime;
	public               int    unreadCount;
	public               Bitmap avatar;
	public               boolean selected;
	public               String note;
	/** The private number (authority) the call was made on: tb_private_history's userId column. */
	public               int    authorityId;

	/**
	 * Returns displayNumber when it is set; otherwise it formats normalizedNumber using the
	 * country-code length.
	 */
	public String getShownNumber() {
		if (!TextUtil.isEmpty(displayNumber)) {
			return displayNumber;
		}
		return getFormattedNumber();
	}

	/**
	 * Same preference as getShownNumber, but the fallback goes through
	 * TelviVexUtil.formatPhoneNumberSimple.
	 */
	public String getFallbackNumber() {
		if (!TextUtil.isEmpty(displayNumber)) {
			return displayNumber;
		}
		return getFormattedNumberAlt();
	}

	public String getFormattedNumber() {
		return TelviVexUtil.formatPhoneNumber(normalizedNumber, countryCodeLength);
	}

	public String getFormattedNumberAlt() {
		return TelviVexUtil.formatPhoneNumberSimple(normalizedNumber, countryCodeLength);
	}

	public String getFormattedRawNumber() {
		// Formats rawNumber, passing areaCodeLength as the length argument.
		return TelviVexUtil.formatPhoneNumber(rawNumber, areaCodeLength);
	}

	/**
	 * Empty or null input gives "". For example, "==abc" has the marker removed and "abc" is
	 * decrypted with the default key. Input without the marker is decrypted with the supplied key.
	 */
	public String decodeNumber(String key, String cipher) {
		if (TextUtil.isEmpty(cipher)) {
			return "";
		}
		LocalCrypto crypto;
		if (cipher.startsWith(encryptedPrefix)) {
			cipher = cipher.substring(2);
			crypto = new LocalCrypto();
			return crypto.decryptTextDefault(cipher);
		} else {
			crypto = new LocalCrypto();
			return crypto.decryptTextWithKey(cipher, key);
		}
	}

	/**
	 * The output format depends on the session. If neither isLandscape nor isLoaded is set, the
	 * number is encrypted with the default key and prefixed. Otherwise it is encrypted with the
	 * given key and has no prefix. This prefix is how decodeNumber later picks the matching path.
	 */
	public String encryptPhoneForLocal(String key, String number) {
		if (TextUtil.isEmpty(number)) {
			return "";
		}
		LocalCrypto crypto;
		UserSession data = UserSession.getInstance();
		// Without a session instance nothing is encrypted and "" is returned.
		if (data == null) {
			Logger.logInfo("getEncryptPhone", "abort -- kexinData null");
		    return "";
		}
		if (!(data.isLandscape || data.isLoaded)) {
			Logger.logInfo("getEncryptPhone", "not local login");
			crypto = new LocalCrypto();
			String cipherStr = crypto.encryptTextDefault(number);
			return encryptedPrefix + cipherStr;
		} else {
			crypto = new LocalCrypto();
			return crypto.encryptTextWithKey(number, key);
		}
	}

	/**
	 * Always uses the default key and the prefix, whatever the session flags. A session instance
	 * is still required, and "" is returned without one.
	 */
	public String encryptPhoneFallback(String key, String number) {
		if (TextUtil.isEmpty(number)) {
			return "";
		}
		if (UserSession.getInstance() == null) {
			Logger.logInfo("getEncryptPhone", "abort --- kexinData null");
	        return "";
		}
		LocalCrypto crypto;
		crypto = new LocalCrypto();
		return encryptedPrefix + crypto.encryptTextDefault(number);
	}

	// ================ equals hashcode Override ==========================
	@Override
	public boolean equals(Object o) {
		// An entry with an empty rawNumber or normalizedNumber is unequal to everything, itself
		// included, because this test runs before the identity check.
		if (!(o instanceof HistoryBean) || TextUtil.isEmpty(rawNumber)||TextUtil.isEmpty(normalizedNumber)) return false;
		if (o == this) return true;
		HistoryBean other = (HistoryBean) (o);
		return this.rawNumber.equals(other.rawNumber) && this.normalizedNumber.equals(other.normalizedNumber);
	}

	public final int hashField(String x, int computation) {
		return x != null ? (computation * 37 + x.hashCode()) : computation;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		int result = 37;
		result = hashField(rawNumber, result);
		result = hashField(normalizedNumber, result);
		return result;
	}

	// ===========================Parcelable Override===========================
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these seven fields travel through the parcel. The restored bean gets historyId -1,
		// and type, the times, counts other than callCount, avatar, note and authorityId at their
		// defaults.
		dest.writeString(rawNumber);
		dest.writeString(normalizedNumber);
		dest.writeString(displayNumber);
		dest.writeInt(countryCodeLength);
		dest.writeInt(areaCodeLength);
		dest.writeInt(callCount);
		dest.writeInt(durationSeconds);
	}

	public static final Parcelable.Creator<HistoryBean> CREATOR = new Parcelable.Creator<HistoryBean>() {
		@Override
		public HistoryBean createFromParcel(Parcel in) {
			HistoryBean pb = new HistoryBean();
			pb.rawNumber = in.readString();
			pb.normalizedNumber = in.readString();
			pb.displayNumber = in.readString();
			pb.countryCodeLength = in.readInt();
			pb.areaCodeLength = in.readInt();
			pb.callCount = in.readInt();
			pb.durationSeconds = in.readInt();
			return pb;
		}
		@Override
		public HistoryBean[] newArray(int size) {
			return null;
		}
	};
}
