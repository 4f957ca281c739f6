/*
 * Static entry points a test harness calls to stage a simulated callback by writing a message id,
 * and optionally a delay or message type fields, into the public static fields of
 * TestServiceMainThread, whose polling loop reads and resets them. The named test methods differ
 * only in the fixed id they pass.
 */
package ws.cysano.im.JucoreAdp.TestStub;

public class TestServiceApi {
	/**
	 * Sets only the id, not needWaiting, so the polling loop clears it to -1 after the pass that
	 * is already waiting.
	 */
	public static boolean testCallBack(int mTestMsgId) {
		TestServiceMainThread.mTestMsgId = mTestMsgId;
		return true;
	}
	
	public static void testOnClientDisconnected(long sleepTime) {		
		testCallBack(211, sleepTime);		
	}
	
	public static void testOnGroupMsgIn(long sleepTime) {
		testCallBack(202, sleepTime);
	}
	
	public static void testOnMsgDeliverAckConfirm(long sleepTime) {
		testCallBack(203, sleepTime);
	}

	public static void testOnMsgIn(long sleepTime) {
		testCallBack(201, sleepTime);
	}
	
	public static void testOnRegist(long sleepTime) {
		testCallBack(101, sleepTime);
	}

	
	public static boolean testCallBack(int mTestMsgId, int msgType, int msgSubType, Object reserved) {
		TestServiceMainThread.mTestMsgId = mTestMsgId;
		TestServiceMainThread.msgType = msgType;
		TestServiceMainThread.msgSubType = msgSubType;
		TestServiceMainThread.reserved = reserved;
		return true;
	}
	
	/**
	 * Setting needWaiting makes the loop keep this id and delay through one more pass; the pass
	 * after that restores 500 and -1.
	 */
	public static boolean testCallBack(int mTestMsgId, long sleepTime) {
		TestServiceMainThread.mTestMsgId = mTestMsgId;
		TestServiceMainThread.sleepTime = sleepTime;
		TestServiceMainThread.needWaiting = true;
		return true;
	}

}
