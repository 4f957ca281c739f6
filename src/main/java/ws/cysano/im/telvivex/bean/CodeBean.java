/*
 * A number offered for application, extending PrivatePhoneInfoCanApply with flags, mode, owner and
 * display helpers. The formatting methods assume phoneNumber begins with the decimal digits of
 * countryCode and then areaCode, and they strip those by their string lengths. equals and hashCode
 * use only countryCode, areaCode and phoneNumber, so beans for the same number match whatever
 * their flags. writeToParcel and CREATOR exchange the same fields in the same order, and any
 * change has to be made in both.
 */
package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;

public class CodeBean extends PrivatePhoneInfoCanApply implements Parcelable {

	public boolean expiredFlag;
	public String displayNumber2;
	public              String  formattedNumber;
	public    String    extraInfo;
	public    boolean verifiedFlag;
	public    int    mode;

	public int    ownerId;

	/**
	 * 格式化本地号码，如 (area)777-7777
	 * @return 区号加上用"-"分隔的号码
	 */
	public String formatLocalNumber() {

		if (isPhoneNumberEmpty()) return "";
		// Drops as many leading characters as the country code and area code have digits. For
		// example, countryCode 1 with areaCode 415 removes 4 characters from "14155551234",
		// leaving "5551234".
		String displayNumber = phoneNumber.substring(String.valueOf(countryCode).length() + String.valueOf(areaCode).length());
		StringBuilder builder = new StringBuilder(displayNumber);
		int start = builder.length() - 4;
		// Inserts a hyphen every four digits counted from the right. "5551234" becomes "555-1234",
		// giving "(415)555-1234". With exactly four digits the start index is 0, so no leading
		// hyphen is added.
		while (start > 0) {
			builder.insert(start, "-");
			start = start - 4;
		}
		String displayNumber2 = builder.toString();
		displayNumber = "(" + areaCode + ")" + displayNumber2;
		return displayNumber;
	}

	/**
	 * Same stripping as formatLocalNumber but without hyphen insertion: the local digits are
	 * followed by "-XXXX" after the bracketed area code.
	 */
	public String getMaskedNumber() {
		if (isPhoneNumberEmpty()) return "";

		String mPhoneNumber = phoneNumber.substring(String.valueOf(countryCode).length() + String.valueOf(areaCode).length());
		String mDisplayNumber = "(" + areaCode + ")" + mPhoneNumber + "-" + "XXXX";
		return mDisplayNumber;
	}

	/**
	 * 格式化后的国际号码 +1 5555555555
	 * @return 　格式化号码　
	 */
	public String getInternationalNumber() {
		if (isPhoneNumberEmpty()) return "";
		// Only the country-code digits are removed. For example, "14155551234" with countryCode 1
		// becomes "+1 4155551234".
		String displayNumber = phoneNumber.substring(String.valueOf(countryCode).length());
		displayNumber = "+" + String.valueOf(countryCode) + " " + displayNumber;
		return displayNumber;
	}

	// ================ equals hashcode Override ==========================
	public final int hashField(String x, int computation) {
		return x != null ? (computation * 37 + x.hashCode()) : computation;
	}

	public boolean isAustralianNumber() {
		// True only for country code 61. The positive check adds nothing beyond that equality.
		return countryCode > 0 && countryCode == 61;
	}

	@Override
	public boolean equals(Object o) {
		// A bean with a null phoneNumber is unequal to everything, itself included, because this
		// test runs before the identity check.
		if (!(o instanceof CodeBean) || phoneNumber == null) return false;
		if (o == this) return true;
		CodeBean other = (CodeBean) (o);
		return this.countryCode == other.countryCode &&
		  this.areaCode == other.areaCode &&
		  this.phoneNumber.equals(other.phoneNumber);
	}

	/**
	 * Any positive country code other than 1 counts as non-US. A code of 0 or a negative code
	 * returns false.
	 */
	public boolean isNonUsNumber() {
		return countryCode > 0 && countryCode != 1;
	}

	public boolean isUkNumber() {
		return countryCode > 0 && countryCode == 44;
	}

	public final boolean isPhoneNumberEmpty() {
		return phoneNumber == null || TextUtil.isEmpty(phoneNumber);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal beans always share a hash.
		int result = 37;
		result = result * 37 + countryCode;
		result = result * 37 + areaCode;
		result = hashField(phoneNumber, result);
		return result;
	}

	// ===========================Parcelable Override===========================
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order defines the parcel layout, and createFromParcel reads the fields back in
		// exactly this order.
		dest.writeInt(countryCode);
		dest.writeInt(areaCode);
		dest.writeString(phoneNumber);
		dest.writeString(isoCountryName);
		dest.writeInt(providerId);
		dest.writeInt(phoneType);
		dest.writeInt(mode);
		dest.writeInt(ownerId);
		dest.writeInt(expiredFlag ? 1 : 0);
		dest.writeString(extraInfo);
		dest.writeInt(verifiedFlag ? 1 : 0);
		dest.writeString(packageServiceId);
		dest.writeString(cityName);
		dest.writeInt(category);
	}

	public static final Parcelable.Creator<CodeBean> CREATOR = new Parcelable.Creator<CodeBean>() {
		@Override
		public CodeBean createFromParcel(Parcel in) {
			CodeBean pb = new CodeBean();
			pb.countryCode = in.readInt();
			pb.areaCode = in.readInt();
			pb.phoneNumber = in.readString();
			pb.isoCountryName = in.readString();
			pb.providerId = in.readInt();
			pb.phoneType = in.readInt();
			pb.mode = in.readInt();
			pb.ownerId = in.readInt();
			pb.expiredFlag = in.readByte() == 1;
			pb.extraInfo = in.readString();
			pb.verifiedFlag = in.readByte() == 1;
			pb.packageServiceId = in.readString();
			pb.cityName = in.readString();
			pb.category = in.readInt();
			return pb;
		}

		@Override
		public CodeBean[] newArray(int size) {
			return null;
		}
	};
}
