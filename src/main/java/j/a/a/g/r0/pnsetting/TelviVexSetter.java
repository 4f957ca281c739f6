/*
 * Sends one number's switch settings as messages to the destinations returned by TelviVexGateway.
 * applyTelviVexFlags packs four booleans into a bitmask held in a TelviVexSettings. For each
 * nonzero destination it encodes the settings with CallMessageCodec under a newly allocated
 * message id, wraps the result in JSON with type 577, and sends it through Jucore. setTelviVexFlag
 * is the two-switch form, with the other two bits cleared.
 */
package j.a.a.g.r0.pnsetting;

import app.phone.number.CallMessageCodec;
import j.a.a.g.r0.pnsetting.bean.TelviVexSettings;
import app.telvivex.gateway.TelviVexGateway;
import app.util.Logger;
import app.util.TextUtil;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class TelviVexSetter {

	public final byte[] buildPayload(int type, String notice) {
		return buildJsonPayload(type, notice, true);
	}

	/**
	 * Returns null if building the JSON throws. Example: type 577 with notice "abc" gives
	 * {"k1":577,"info":"abc"} in the platform default charset.
	 */
	public final byte[] buildJsonPayload(int type, String notice, boolean isBroadcast) {
		JSONObject root = new JSONObject();
		try {
			root.put("k1", type);
			root.put("info", notice);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return root.toString().getBytes();
	}

	public final boolean sendMessage(long messageId, long toUserId, byte[] payload) {
		// A null or empty payload returns false without sending. The payload travels as message
		// metadata with content length 0, and the result is SendMsgToUser's answer.
		if (payload == null || payload.length == 0) return false;
		DtMessage message = new DtMessage();
		message.msgId = messageId;
		message.enumMsgType = 50;
		message.msgSubType = 0;
		message.msgContentLen = 0;
		message.pUTF8_Meta = payload;
		message.msgMetaLen = payload.length;
		return Jucore.getInstance().getMessageInstance().SendMsgToUser(toUserId, message, 1536);
	}

	public boolean setTelviVexFlag(final boolean voiceFlag, final boolean msgFlag, final String phoneNumber) {
		return applyTelviVexFlags(voiceFlag, msgFlag, false, false, phoneNumber);
	}

	/**
	 * Apply flags with extra bits 0x04 and 0x10
	 */
	public boolean applyTelviVexFlags(boolean voice, boolean message, boolean flagC, boolean flagD, String phone) {
		Logger.logInfo("setTelviVexFlagToPGS", "silence:" + voice + ", suspend:" + message + ", phoneNumber:" + phone);
		// An empty phone returns false before any gateway lookup.
		if (TextUtil.isEmpty(phone)) return false;

		TelviVexGateway router = new TelviVexGateway();
		router.requestSmsGateway(phone);

		TelviVexSettings settings = new TelviVexSettings();
		settings.type = 1;
		settings.version = 1;
		settings.subType = 0;
		// Example: voice and message set gives 1|2 = 3; all four set gives 1|2|4|16 = 23.
		byte bitmask = 0;
		if (voice) bitmask |= 1;
		if (message) bitmask |= 2;
		if (flagC) bitmask |= 4;
		if (flagD) bitmask |= 16;
		settings.flags = bitmask;
		settings.phoneNumber = phone;
		settings.phoneNumberLength = phone.length();

		Logger.logInfo("setTelviVexFlagToPGS", "tag:" + bitmask);

		// gatewayTime and gatewayId are each used as a recipient id when nonzero. Each send gets
		// its own message id and its own encoding.
		if (router.gatewayTime != 0) {
			long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
			CallMessageCodec codec = new CallMessageCodec();
			String encoded = codec.encodeBroadcast(settings, msgId);
			byte[] payload = buildPayload(577, encoded);
			sendMessage(msgId, router.gatewayTime, payload);
		}
		if (router.gatewayId != 0) {
			long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
			CallMessageCodec codec = new CallMessageCodec();
			String encoded = codec.encodeBroadcast(settings, msgId);
			byte[] payload = buildPayload(577, encoded);
			sendMessage(msgId, router.gatewayId, payload);
		}

		// Returned once the phone is non-empty, whether or not any message was sent or accepted.
		return true;
	}

}
