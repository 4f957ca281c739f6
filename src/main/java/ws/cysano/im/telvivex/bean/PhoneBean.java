/*
 * A virtual number owned by the user, extending PrivatePhoneItemOfMine with plan, billing,
 * voicemail and display fields. The copy constructor lifts the inherited fields from a base item,
 * and the formatting methods turn phoneNumber into local, international or country-and-number
 * strings. Those methods assume phoneNumber starts with the digits of countryCode and then
 * areaCode. equals and hashCode use only countryCode, areaCode and phoneNumber. The parcel carries
 * a subset of fields, written by writeToParcel and read by CREATOR in the same order.
 */
package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.billing.android.AndroidPaySubsManager;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public class PhoneBean extends PrivatePhoneItemOfMine implements Parcelable {

	public      String     region;
	public      String     ringtone;
	public      boolean    autoRenew;
	public      long       lastSyncTime;
	public      long       lastCallTime;
	public      String     planName;
	public      String     planCode;
	public      String     planDescription;
	public      int        remainingMinutes;
	public      long       createTime;
	public      int        planType;
	public      boolean    defaultFlag;
	public      String     alias;
	public      int        seatCount;
	public      int        maxDevices;
	public      int        status;
	public      String     voicemailGreeting;
	public      boolean    expiredFlag;
	public      String     voicemailPassword;
	public      long       updateTime;
	public      int        messageQuota;
	public      int        sortOrder;
	public      int        extraMask;
	public      long       lastBillTime;
	public      String     note;
	public      long       nextBillTime;
	/**
	 * Starting values for a new bean: sourceType 0 and priority 1. createFromParcel replaces
	 * sourceType but not priority.
	 */
	public      int        sourceType = 0;
	public      int        priority = 1;
	public      int        retryCount;
	public      int        usedMessages;
	public      String     billingNote;
	public      long       endTimeMillis;
	public      long       storedExpireTime;
	public      int        remainText;
	public      int        remainMins;
	public      String     data3Value;
	public      boolean    extraFlag;
	public      int        trialActive;


	/**
	 * Used by CREATOR, which then fills in the fields one by one.
	 */
	public PhoneBean() {
	}

	/**
	 * Copies the listed inherited fields from a base item. Fields declared in this class keep
	 * their defaults, so plan and billing data must be set separately.
	 */
	public PhoneBean(PrivatePhoneItemOfMine item) {
		this.countryCode = item.countryCode;
		this.areaCode = item.areaCode;
		this.phoneNumber = item.phoneNumber;
		this.payType = item.payType;
		this.gainTime = item.gainTime;
		this.payTime = item.payTime;
		this.expireTime = item.expireTime;
		this.rewardTime = item.rewardTime;
		this.displayName = item.displayName;
		this.provision = item.provision;
		this.primaryFlag = item.primaryFlag;
		this.silentFlag = item.silentFlag;
		this.suspendFlag = item.suspendFlag;
		this.callForwardFlag = item.callForwardFlag;
		this.forwardNumber = item.forwardNumber;
		this.forwardCountryCode = item.forwardCountryCode;
		this.forwardDestCode = item.forwardDestCode;
		this.defaultGreetings = item.defaultGreetings;
		this.voicemailStatus = item.voicemailStatus;
		this.voicemailExpireTime = item.voicemailExpireTime;
		this.useVoicemail = item.useVoicemail;
		this.voicemailId = item.voicemailId;
		this.autoSMSReply = item.autoSMSReply;
		this.autoSMSContent = item.autoSMSContent;
		this.filterString = item.filterString;
		this.packageServiceId = item.packageServiceId;
		this.providerId = item.providerId;
	}

	public String getFormattedPhoneNumber() {
		if (isPhoneNumberEmpty()) return "";
		// Any number whose country code is not 1 is shown in international form instead, for
		// example countryCode 44 with "442071234567" becomes "+44 2071234567".
		if (isNonUsNumber()) return getInternationalNumber();
		// For US numbers the country-code and area-code digits are stripped. For example,
		// "12125550100" with area code 212 leaves "5550100".
		String displayNumber = phoneNumber.substring(String.valueOf(countryCode).length() + String.valueOf(areaCode).length());
		StringBuilder builder = new StringBuilder(displayNumber);
		int start = builder.length() - 4;
		// Inserts a hyphen every four digits from the right, so "5550100" becomes "555-0100" and
		// the result is "(212)555-0100".
		while (start > 0) {
			builder.insert(start, "-");
			start = start - 4;
		}
		String displayNumber2 = builder.toString();
		displayNumber = "(" + areaCode + ")" + displayNumber2;
		return displayNumber;
	}

	public String getCountryAndNumber() {
		if (isPhoneNumberEmpty()) return "";
		// Splits off the country code with a bar, for example "12125550100" with countryCode 1
		// becomes "1|2125550100".
		String displayNumber = phoneNumber.substring(String.valueOf(countryCode).length());
		displayNumber = countryCode + "|" + displayNumber;
		return displayNumber;
	}

	public String getInternationalNumber() {
		if (isPhoneNumberEmpty()) return "";
		String displayNumber = phoneNumber.substring(String.valueOf(countryCode).length());
		displayNumber = "+" + String.valueOf(countryCode) + " " + displayNumber;
		return displayNumber;
	}

	public String getForwardInternationalNumber() {
		if (isPhoneNumberEmpty()) return "";
		// Formats forwardNumber the same way using forwardCountryCode, for example "13105550123"
		// with code 1 becomes "+1 3105550123". The emptiness guard above tests phoneNumber, not
		// forwardNumber.
		String displayNumber = forwardNumber.substring(String.valueOf(forwardCountryCode).length());
		displayNumber = "+" + String.valueOf(forwardCountryCode) + " " + displayNumber;
		return displayNumber;
	}

	// ================ equals hashcode Override ==========================
	public final int hashField(String x, int computation) {
		return x != null ? (computation * 37 + x.hashCode()) : computation;
	}

	@Override
	public boolean equals(Object o) {
		// A bean with a null phoneNumber is unequal to everything, itself included, because this
		// test runs before the identity check.
		if (!(o instanceof PhoneBean) || phoneNumber == null) return false;
		if (o == this) return true;
		PhoneBean other = (PhoneBean) (o);
		return this.countryCode == other.countryCode &&
		  this.areaCode == other.areaCode &&
		  this.phoneNumber.equals(other.phoneNumber);
	}

	public boolean isExpired() {
		// expireTime is a double here, because it is read with readDouble. Any value that
		// truncates to 0 or below counts as expired, so 0.5 becomes 0 and returns true, just as
		// any negative value does.
		return (long) expireTime <= 0L;
	}

	public boolean isNonUsNumber() {
		// Any positive country code other than 1 counts as non-US. A code of 0 or a negative code
		// returns false.
		return countryCode > 0 && countryCode != 1;
	}

	public boolean isForwardNonUs() {
		// Same rule as isNonUsNumber, applied to the forwarding destination's country code.
		return forwardCountryCode > 0 && forwardCountryCode != 1;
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

	public final boolean isPhoneNumberEmpty() {
		return phoneNumber == null || TextUtil.isEmpty(phoneNumber);
	}

	public boolean hasNewCallingPlan() {
		// True only when planCode is non-empty and is either recognised by
		// AndroidPaySubsManager.isCallingPlan11Sku or equals the one literal plan code.
		return !TextUtil.isEmpty(planCode) && (
		  AndroidPaySubsManager.isCallingPlan11Sku(planCode) || planCode.equals("CM_AND_NEWCALLINGPLAN_01")
		);
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// ===========================Parcelable Override===========================
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order defines the parcel layout, and createFromParcel reads the fields back in
		// the same order. Fields such as region, ringtone, alias, the billing times and
		// remainingMinutes are not sent, so a restored bean has them at their defaults.
		dest.writeInt(countryCode);
		dest.writeInt(areaCode);
		dest.writeString(phoneNumber);
		dest.writeInt(payType);
		// expireTime is written as a double and read back with readDouble, which keeps the two
		// sides aligned.
		dest.writeDouble(expireTime);
		dest.writeString(displayName);
		dest.writeInt(primaryFlag ? 1 : 0);
		dest.writeInt(silentFlag ? 1 : 0);
		dest.writeInt(suspendFlag ? 1 : 0);
		dest.writeInt(callForwardFlag ? 1 : 0);
		dest.writeString(forwardNumber);
		dest.writeInt(forwardCountryCode);
		dest.writeInt(forwardDestCode);
		dest.writeInt(useVoicemail);
		dest.writeInt(defaultGreetings);
		dest.writeInt(autoSMSReply);
		dest.writeString(voicemailId);
		dest.writeString(autoSMSContent);
		dest.writeString(planName);
		dest.writeString(planCode);
		dest.writeString(planDescription);
		dest.writeInt(planType);
		dest.writeInt(seatCount);
		dest.writeInt(maxDevices);
		dest.writeString(filterString);
		dest.writeInt(messageQuota);
		dest.writeInt(sourceType);
	}

	public static final Parcelable.Creator<PhoneBean> CREATOR = new Parcelable.Creator<PhoneBean>() {
		@Override
		public PhoneBean createFromParcel(Parcel in) {
			PhoneBean pb = new PhoneBean();
			pb.countryCode = in.readInt();
			pb.areaCode = in.readInt();
			pb.phoneNumber = in.readString();
			pb.payType = in.readInt();
			pb.expireTime = in.readDouble();
			pb.displayName = in.readString();
			pb.primaryFlag = in.readByte() == 1;
			pb.silentFlag = in.readByte() == 1;
			pb.suspendFlag = in.readByte() == 1;
			pb.callForwardFlag = in.readByte() == 1;
			pb.forwardNumber = in.readString();
			pb.forwardCountryCode = in.readInt();
			pb.forwardDestCode = in.readInt();
			pb.useVoicemail = in.readInt();
			pb.defaultGreetings = in.readInt();
			pb.autoSMSReply = in.readInt();
			pb.voicemailId = in.readString();
			pb.autoSMSContent = in.readString();
			pb.planName = in.readString();
			pb.planCode = in.readString();
			pb.planDescription = in.readString();
			pb.planType = in.readInt();
			pb.seatCount = in.readInt();
			pb.maxDevices = in.readInt();
			pb.filterString = in.readString();
			pb.messageQuota = in.readInt();
			pb.sourceType = in.readInt();
			return pb;
		}
		@Override
		public PhoneBean[] newArray(int size) {
			return null;
		}
	};
}
