package ws.cysano.im.JucoreAdp.Message;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public interface IMessageCallback {
	public boolean OnOfflineMessageIndication(int nMsgCount);
	public boolean OnMessageIn(IncomingMessage msg);
	public boolean OnGroupMessageIn(IncomingGroupMessage grpMsg);
	public boolean OnMessageDeliverAckConfirm(long msgIdToConfirm);
	public boolean OnGetWebOfflineMessage(long lastQueryTime, int count, Vector<DtWebMessage> dtWebMessages, CommonCmdResponse response);
}
