package app.call.listener;

import app.callhistory.CallSortKey;

/**
 * 网络监测包监听
 */
public interface NetworkPacketListener {
	/**
	 * 网络监测包发送时回调
	 * 
	 * @param tag
	 *            发送的请求TAG
	 * @param sortKey
	 *            发送数据对象
	 */
	public void onPacketStarted(int tag, CallSortKey sortKey);

	/**
	 * 网络监测包响应时回调
	 * 
	 * @param tag
	 *            监测包TAG
	 * @param sortKey
	 *            网络监测对应数据对象
	 */
	public void onPacketAcked(int tag, CallSortKey sortKey);

	/**
	 * 网络监测包丢包时回调
	 * 
	 * @param tag
	 *            监测包TAG
	 * @param sortKey
	 *            网络监测对应数据对象
	 */
	public void onPacketLost(int tag, CallSortKey sortKey);
}
