package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;

/**
 * The ordered number from OnOrderTelviVexResponse, parcelable so that it can travel in the
 * ORDER_PRIVATE_NUMBER broadcast.
 */
public class OrderTelviVexResultBean extends OrderTelviVexResult implements Parcelable {

	public OrderTelviVexResultBean() {
	}

	/** Copies every field of the core's result; a null result leaves the defaults. */
	public OrderTelviVexResultBean fromResult(OrderTelviVexResult result) {
		if (result != null) {
			expireTime = result.expireTime;
			gainTime = result.gainTime;
			packageServiceId = result.packageServiceId;
			payTime = result.payTime;
			payType = result.payType;
			payYears = result.payYears;
			phoneNumber = result.phoneNumber;
			phoneType = result.phoneType;
			providerId = result.providerId;
			provision = result.provision;
		}
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(expireTime);
		dest.writeDouble(gainTime);
		dest.writeString(packageServiceId);
		dest.writeDouble(payTime);
		dest.writeInt(payType);
		dest.writeInt(payYears);
		dest.writeString(phoneNumber);
		dest.writeInt(phoneType);
		dest.writeInt(providerId);
		dest.writeInt(provision);
	}

	public static final Parcelable.Creator<OrderTelviVexResultBean> CREATOR = new Parcelable.Creator<OrderTelviVexResultBean>() {
		@Override
		public OrderTelviVexResultBean createFromParcel(Parcel in) {
			OrderTelviVexResultBean b = new OrderTelviVexResultBean();
			b.expireTime = in.readDouble();
			b.gainTime = in.readDouble();
			b.packageServiceId = in.readString();
			b.payTime = in.readDouble();
			b.payType = in.readInt();
			b.payYears = in.readInt();
			b.phoneNumber = in.readString();
			b.phoneType = in.readInt();
			b.providerId = in.readInt();
			b.provision = in.readInt();
			return b;
		}

		@Override
		public OrderTelviVexResultBean[] newArray(int size) {
			return new OrderTelviVexResultBean[size];
		}
	};
}
