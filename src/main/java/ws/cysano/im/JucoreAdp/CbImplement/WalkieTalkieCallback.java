/*
 * Handles walkie-talkie session and stream events. A session with reason 0 requests a voice
 * stream, and any other reason does nothing. A stream with result 0 is started, its id is passed
 * to the walkie-talkie and MessageSender.postFirstCode18 is called.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.download.MessageSender;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieCallback;

public class WalkieTalkieCallback implements IWalkieTalkieCallback {
	@Override
	public boolean OnSessionCreate(SessionResponse sr) {

		if (sr.reason == 0) {
			Jucore.getInstance().getSessionInstance().CreateVoiceStream(null, null);

		}

		return true;
	}

	@Override
	public boolean OnSessionClose(int reason) {

		return true;
	}

	@Override
	public boolean OnStreamCreate(StreamResponse res) {
		Logger.logDebug("WalkieTalkieCallback", "OnStreamCreate");

		if (res.result == 0) {
			Jucore.getInstance().getSessionInstance().StartStream(res.streamID, true);
			Jucore.getInstance().getWalkieTalkie().SetStreamID(res.streamID);
			MessageSender.postFirstCode18();
		} else {
			// Each failed stream result triggers another identical request, so this repeats until
			// a result of 0 arrives.
			Jucore.getInstance().getSessionInstance().CreateVoiceStream(null, null);
		}

		return true;
	}

	@Override
	public boolean OnStreamClose(StreamCloseResponse res) {

		return true;
	}

	@Override
	public boolean OnPlayPositionChanged(int positionTime) {

		// Position changes are ignored and reported with false.
		return false;
	}
}
