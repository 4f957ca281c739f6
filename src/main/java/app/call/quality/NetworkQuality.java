/*
 * Turns the 200-slot ping result array held by CMNetworkQulityMonitor into average round-trip
 * time, jitter and loss rate. It then maps them to a level from 1 to 5, with 0 meaning nothing was
 * measured. computeStats must run before getQualityLevel; since it always sets packLossRate, a
 * level of 0 can only come before that. showPoorNetworkTip warns the user at level 2 or below.
 */
package app.call.quality;

import android.content.Context;

import app.ui.dialog.MessageDialog;
import app.util.Logger;

import java.util.Arrays;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;

public class NetworkQuality {
	/**
	 * -1 marks a value not yet computed.
	 */
	public int averageRTT = -1; // 网络延迟时间
	public int averageJitter = -1; // 网络抖动
	public float packLossRate = -1; // 丢包率

	/**
	 * 网络检测等级
	 */
	public enum QualityStatus {
		NetworkQuailtyStatus_Invalid(0),
		NetworkQuailtyStatus_1(1),
		NetworkQuailtyStatus_2(2),
		NetworkQuailtyStatus_3(3),
		NetworkQuailtyStatus_4(4),
		NetworkQuailtyStatus_5(5);
		public int value;

		QualityStatus(int value) {
			this.value = value;
		}

		public static int getValue(QualityStatus qualityStatus) { // 从enum到int的转换函数
			return qualityStatus.value;
		}
	}

	/**
	 * 计算网络等级
	 */
	public void computeStats() {
		// A slot counts as answered when its record exists and both ticks are positive; null or
		// unanswered slots count as lost. RTT is the integer mean of response minus start over the
		// answered slots.
		int tmpPackLostCount = 0; // 丢包次数
		int[] differ = null;
		int[] absValue = null;
		int nMaxPingCount = 200; // 发送包总共数量

		absValue = new int[nMaxPingCount];

		differ = new int[nMaxPingCount];
		int differCount = 0;
		int total = 0;
		int amplitudeTotal = 0;
		int absTotal = 0;
		int abs = 0;
		int amplitudeIndex = 0;
		int preHasValueIndex = -1;
		for (int i = 0; i < nMaxPingCount; i++) { // 发包个数

			NetworkPacketRecord record = CMNetworkQulityMonitor.pingResults[i];
			if (record != null) {
				if (preHasValueIndex >= 0 && record.responseArrivalTick > 0
						&& record.startTick > 0
						&& CMNetworkQulityMonitor.pingResults[preHasValueIndex] != null) {
					// Each jitter sample is the arrival gap to the previous answered slot minus 40
					// ticks per slot between them. For example, slot 3 arriving at 1000 and slot 5
					// at 1100 give |1100 - 1000 - 2*40| = 20.
					abs = CMNetworkQulityMonitor.pingResults[i].responseArrivalTick
							- CMNetworkQulityMonitor.pingResults[preHasValueIndex].responseArrivalTick
							- (i - preHasValueIndex) * 40;
					absValue[amplitudeIndex] = Math.abs(abs);
					absTotal = absTotal + absValue[amplitudeIndex];
					amplitudeTotal++;
					amplitudeIndex++;
				}
				if (record.startTick > 0 && record.responseArrivalTick > 0) {
					differCount++;
					differ[i] = record.responseArrivalTick
							- record.startTick;
					total = total + differ[i];
					preHasValueIndex = i;// 记录有值的位置
				} else {
					tmpPackLostCount++;
				}

			} else {
				tmpPackLostCount++; // 丢包次数
			}
		}
		// With no answered slot, averageRTT stays -1.
		if (differCount > 0) {
			averageRTT = total / differCount;
		}

		if (amplitudeTotal > 0) {
			// The amplitudeTotal filled slots are sorted ascending, then the first amplitudeTotal / 8
			// entries are averaged. For example, 40 samples average sorted slots 0 to 4.
			Arrays.sort(absValue, 0, amplitudeTotal);
			// Below 8 samples, percent is 0 and the mean of all samples is used instead. For
			// example, samples 10, 20, 30, 40 and 50 give 30.
			int percent = amplitudeTotal / 8;
			int total1 = 0;
			if (percent > 0) {
				for (int i = 0; i < percent; i++) {
					total1 = total1 + absValue[i];
				}
				averageJitter = total1 / percent;
			} else {
				averageJitter = absTotal / amplitudeTotal;
			}
		}
		// The divisor is fixed at 200, so 10 lost slots give 0.05.
		packLossRate = (float) tmpPackLostCount / nMaxPingCount; // 丢包率

		Logger.logInfo("CountNetworkQuilty", "_averageRTT = " + averageRTT
				+ " _averagejitter = " + averageJitter + " _packLossRate = "
				+ packLossRate);
	}

	/**
	 * 返回网络监测等级
	 */
	public int getQualityLevel() {
		// Tiers are tried from 5 down, and the first whose three bounds all hold wins; loss is
		// compared per mille. For example, RTT 350, jitter 60 and loss 0.03 fail tier 5 on RTT and
		// get 4. A field still at -1 meets every bound.
		if (averageJitter < 0 && packLossRate < 0 && averageRTT < 0) {
			return QualityStatus.getValue(QualityStatus.NetworkQuailtyStatus_Invalid);
		} else {

			int nReturnValue = QualityStatus
					.getValue(QualityStatus.NetworkQuailtyStatus_3);
			if (averageJitter <= 80 && (packLossRate * 1000) <= 50
					&& averageRTT <= 300) {
				nReturnValue = QualityStatus.getValue(QualityStatus.NetworkQuailtyStatus_5);
			} else if (averageJitter <= 150 && (packLossRate * 1000) <= 80
					&& averageRTT <= 400) {
				nReturnValue = QualityStatus.getValue(QualityStatus.NetworkQuailtyStatus_4);
			} else if (averageJitter <= 200 && (packLossRate * 1000) <= 120
					&& averageRTT <= 500) {
				nReturnValue = QualityStatus.getValue(QualityStatus.NetworkQuailtyStatus_3);
			} else if (averageJitter <= 550 && (packLossRate * 1000) < 200
					&& averageRTT < 800) {
				nReturnValue = QualityStatus.getValue(QualityStatus.NetworkQuailtyStatus_2);
			} else {
				nReturnValue = QualityStatus.getValue(QualityStatus.NetworkQuailtyStatus_1);
			}
			return nReturnValue;
		}
	}

	/**
	 * 对网络时延抖动进行排序
	 * 
	 * @param _values
	 */
	public static void sort(int[] _values) {
		Arrays.sort(_values);
	}

	/**
	 * 显示网络质量差提示框
	 * 
	 * @param context
	 * @param qualty
	 */
	public static void showPoorNetworkTip(Context context, int qualty) {
		// 网络质量是2及以下 提示
		if (qualty <= NetworkQuality.QualityStatus
				.getValue(NetworkQuality.QualityStatus.NetworkQuailtyStatus_2)) {
			// The invalid level 0 also falls at or below 2, so it shows this dialog too.
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(R.string.Key_5000_call_poor_network_tips_title);
			dialog.setMessage(R.string.Key_5001_call_poor_network_tips_content);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
		}
	}
}
