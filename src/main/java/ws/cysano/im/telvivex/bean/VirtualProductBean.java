/*
 * A purchasable virtual-number product, extending VirtualProduct so that it can be passed in a
 * parcel and sorted. writeToParcel sends the scalar fields first. Each of the five int arrays
 * follows as a length and then its contents, and a null or empty array is sent as a zero length
 * with nothing after it. CREATOR reads the same sequence and fills an array only when the length
 * read is greater than 0. compareTo orders products by expiration, smallest first.
 */
package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.Logger;

import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;

public class VirtualProductBean extends VirtualProduct implements Parcelable, Comparable<VirtualProductBean> {
	
	public static final Parcelable.Creator<VirtualProductBean> CREATOR = new Parcelable.Creator<VirtualProductBean>() {
		@Override
		public VirtualProductBean createFromParcel(Parcel in) {
			VirtualProductBean pb = new VirtualProductBean();
			pb.productId = in.readString();
			pb.name = in.readString();
			pb.minutes = in.readInt();
			pb.texts = in.readInt();
			pb.expiration = in.readInt();
			pb.enum_virtual_product_type = in.readInt();
			pb.isoCountryCode = in.readString();
			pb.amount = in.readLong();
			pb.subject = in.readString();
			pb.description = in.readString();
			pb.currency = in.readString();
			pb.price = in.readFloat();
			
			// Every array is preceded by its length. When the length is 0 the writer sent no
			// array, so skipping the read keeps the later fields aligned, and the field is left
			// unassigned.
			int ventralCount = in.readInt();
			Logger.logVerbose("xyz", "callScope length : "+ventralCount);
			if (ventralCount > 0) {
				pb.callScope = new int[ventralCount];
				// readIntArray fills the array created just above, which already has the length
				// that was read.
				in.readIntArray(pb.callScope);
			}
			
			int ventralCount2 = in.readInt();
			if (ventralCount2 > 0) {
				pb.textScope = new int[ventralCount2];
				in.readIntArray(pb.textScope);
			}
			
			// baseRate and bundleID sit between the second and third arrays in the layout,
			// matching the order in writeToParcel.
			pb.baseRate = in.readFloat();
			pb.bundleID = in.readString();
			
			int ventralCount3 = in.readInt();
			if (ventralCount3 > 0) {
				pb.countryCodeScope = new int[ventralCount3];
				in.readIntArray(pb.countryCodeScope);
			}
			
			int ventralCount4 = in.readInt();
			if (ventralCount4 > 0) {
				pb.minutesArrays = new int[ventralCount4];
				in.readIntArray(pb.minutesArrays);
			}
			
			int ventralCount5 = in.readInt();
			if (ventralCount5 > 0) {
				pb.textsArrays = new int[ventralCount5];
				in.readIntArray(pb.textsArrays);
			}
			
			return pb;
		}
		
		@Override
		public VirtualProductBean[] newArray(int size) {
			// Unlike the other beans, this returns a real array of the requested size.
			return new VirtualProductBean[size];
		}
	};

	@Override
	public int compareTo(VirtualProductBean another) {

		// Orders products by ascending expiration, for example 30 against 90 gives -60, so the 30
		// product sorts first.
		return this.expiration - another.expiration;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeInt(minutes);
		dest.writeInt(texts);
		dest.writeInt(expiration);
		dest.writeInt(enum_virtual_product_type);
		dest.writeString(isoCountryCode);
		dest.writeLong(amount);
		dest.writeString(subject);
		dest.writeString(description);
		dest.writeString(currency);
		dest.writeFloat(price);
		
		// Null and empty arrays both become a zero length, so after the round trip neither of them
		// is assigned.
		if(callScope == null || callScope.length == 0){
			dest.writeInt(0);
		}else {
			dest.writeInt(callScope.length);
			dest.writeIntArray(callScope);
		}
		
		if(textScope == null || textScope.length == 0){
			dest.writeInt(0);
		}else {
			dest.writeInt(textScope.length);
			dest.writeIntArray(textScope);
		}
		
		// Written between textScope and countryCodeScope. createFromParcel reads these two values
		// in the same position.
		dest.writeFloat(baseRate);
		dest.writeString(bundleID);
		
		if (countryCodeScope == null || countryCodeScope.length == 0) {
			dest.writeInt(0);
		}else {
			dest.writeInt(countryCodeScope.length);
			dest.writeIntArray(countryCodeScope);
		}
		
		if (minutesArrays == null || minutesArrays.length == 0) {
			dest.writeInt(0);
		}else {
			dest.writeInt(minutesArrays.length);
			dest.writeIntArray(minutesArrays);
		}
		
		if (textsArrays == null || textsArrays.length == 0) {
			dest.writeInt(0);
		}else {
			dest.writeInt(textsArrays.length);
			dest.writeIntArray(textsArrays);
		}
	}
}
