package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class Callplan {
	public boolean autoRenew;
	public int[] callScope;
	public long endTime;
	public int expiration;
	public int giftFlag;
	public long giftSender;
	public int maxTotalMinutes;
	public int maxTotalTexts;
	public String payProductId;
	public String phoneNum;
	public Vector<String> phoneNums;
	public int planId;
	public String planName;
	public int planType;
	public String productId;
	public long startTime;
	public int status;
	public String subscriptionReceipt;
	public int[] textScope;
	public int usedMinutesIn;
	public int usedMinutesOut;
	public int usedTextsIn;
	public int usedTextsOut;
}
