/*
 * Builds a Base64 message from a GatewayInfo. It writes a fixed header and the gateway fields
 * through the shared native BriveTo serializer, back-patches a length field, and encodes only the
 * bytes written, URL-safe and without line wraps.
 */
package app.briveto.codec;

import android.util.Base64;

import app.telvivex.gateway.GatewayInfo;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;

public class BriveToEncoder {
	/**
	 * Returns a new array holding the first length bytes, or null when buffer is null or length is
	 * not positive; a length beyond buffer.length makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public static byte[] copyPrefix(byte[] buffer, int length) {
		byte[] r = null;

		if (buffer != null && length > 0) {
			r = new byte[length];
			System.arraycopy(buffer, 0, r, 0, length);
		}

		return r;
	}

	public static String serializeToBase64(GatewayInfo gatewayInfo, long msgId) {
		String message = null;

		IBriveToInstance instance = Jucore.getInstance()
				.getBriveToInst();
		boolean mbReturn = instance.CreateSerializer();

		if (mbReturn) {

			instance.Serialize(2);
			instance.Serialize(msgId);

			instance.Serialize((byte) 0x01);
			int nCmdLenPos = instance.SerializeTellPos();
			// placeholder for the length, filled in below
			instance.Serialize((short) 0);

			instance.Serialize((byte) gatewayInfo.getType());
			instance.Serialize(gatewayInfo.getCountryCode());
			instance.Serialize(gatewayInfo.getStatus());
			instance.Serialize(gatewayInfo.getPhoneNumber());
			instance.Serialize((byte) gatewayInfo.getProviderId());
			instance.Serialize(gatewayInfo.getAreaCode());
			instance.Serialize(gatewayInfo.getTargetNumber());
			instance.Serialize(gatewayInfo.getExpiry());
			instance.Serialize(gatewayInfo.getText());
			instance.Serialize(gatewayInfo.getPriority());
			instance.Serialize(gatewayInfo.getLabel());
			instance.Serialize(gatewayInfo.getSmsCount());
			instance.Serialize(gatewayInfo.getPages());
			instance.Serialize(gatewayInfo.getName());
			// A null signature throws NullPointerException here; the int written is its char
			// count.
			instance.Serialize(gatewayInfo.getSignature().length());
			instance.Serialize(gatewayInfo.getSignature());

			int nCurPos = instance.SerializeTellPos();

			instance.SerializeSeek(nCmdLenPos);
			// The length counts from the placeholder's own position, so it includes the
			// placeholder: a placeholder at 13 and an end at 60 store 47.
			instance.Serialize((short) (nCurPos - nCmdLenPos));

			// After the seek, the write position sits at the length field, so the result is cut to
			// nCurPos to keep the whole body.
			message = Base64.encodeToString(
					copyPrefix(instance.GetSerializeResult(), nCurPos),
					Base64.URL_SAFE | Base64.NO_WRAP);
		}

		// Runs even when CreateSerializer failed; on that path message stays null.
		instance.DestroySerializer();

		return message;
	}
}
