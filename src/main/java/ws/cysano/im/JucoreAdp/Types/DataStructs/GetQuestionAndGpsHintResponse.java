package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class GetQuestionAndGpsHintResponse {
	public int errCode;
	public String errReason;
	public String gpsHint;
	public Vector<String> questions;
}
