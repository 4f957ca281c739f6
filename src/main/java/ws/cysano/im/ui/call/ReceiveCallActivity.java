package ws.cysano.im.ui.call;

import android.os.Bundle;

import app.callhistory.CallRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.model.friends.Friend;

/**
 * Ringing screen for a VoIP call that arrives while the app runs. It is started with the caller in
 * the "friend" extra (CMCoreService, the base activities, the call notification) and is the same
 * callee screen as RemoteAnswerCallActivity, which a push invite opens with a "kexinId" extra.
 * CallMsgManage drives this screen through the method names below.
 */
public class ReceiveCallActivity extends RemoteAnswerCallActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The callee screen reads the caller's id from "kexinId"; here it comes from the friend.
		Friend friend = (Friend) getIntent().getSerializableExtra("friend");
		if (friend != null && getIntent().getStringExtra("kexinId") == null) {
			getIntent().putExtra("kexinId", String.valueOf(friend.kID));
			// The call's row, written "missed" as CMCoreService writes it for a call that rings in
			// the background: the callee screen takes the newest missed row and rewrites it as
			// declined or answered.
			new CallRecord(friend.kID, 1, "missed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 1,
					friend.authorityId).saveToDatabase(this);
		}
		super.onCreate(savedInstanceState);
		// the caller, to whom a decline and the call's signals go
		this.friend = friend;
	}

	/** The caller hung up. */
	public void onHoldCall() {
		onCallHoldReceived();
	}

	/** The caller answered the round-trip check. */
	public void resetRoundTrip() {
		checkRoundTrip();
	}

	/** The other side is on another call. */
	public void showCalleeBusy() {
		onCalleeOnAnotherCall();
	}

	public void clearCalleeBusy() {
		clearOtherCallState();
	}

	/** Result of joining the caller's session. */
	public void onJoinResult(int result) {
		onSessionJoinLost(result);
	}
}
