package ws.cysano.im.ui.chat.meta_model;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Meta of a save request and of its answer, as SendMsgUtil.encodeCommand writes it:
 * [file object id, message version, original message type].
 */
public class RequestSaveMsgMeta {
	public long objectId;
	public long version;
	public int msgType;

	public RequestSaveMsgMeta(byte[] meta) {
		try {
			String text = new String(meta).trim();
			// the sender appends a NUL terminator
			if (text.endsWith("\0")) {
				text = text.substring(0, text.length() - 1);
			}
			JSONArray metaArray = new JSONArray(text);
			objectId = Long.parseLong(metaArray.getString(0));
			try {
				version = Long.parseLong(metaArray.getString(1));
				msgType = metaArray.getInt(2);
			} catch (JSONException | NumberFormatException e) {
			}
			Logger.logInfo("RequestSaveMsgMeta", "" + objectId + " " + msgType);
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
