/*
 * Keeps usage counters in memory and mirrors each increment to SuccessLoginStore under a key
 * spelled like the field it changes. save then writes the whole object through
 * SuccessLoginStore.updateSuccessLogin.
 */
package app.update;

import android.content.Context;

import app.geometry.Point2;
import app.telvivex.db.SuccessLoginStore;

/**
 * 用户使用情况-统计类
 */
public class UsageStats {
    public String userAccount;// 用户账号
    public String deviceId;// 设备版本号
    // 通话时长
    public double phoneCallTime;
    public int networkType;// 网络类型
    public Point2 settings;// 修改设置记录
    public long lastUploadTime;// 最后上传成功时间
    public long sessionStartTime;//开机时间
    public long lastSyncTime;// 最后同步时间
    public int versionCode;// 版本
    public int photoReceiveNum;// 拍照接收张数
    public int messageSendNum;// 消息发送
    public int photoSendNum;//  拍照发送

    /**
     * Only this counter forwards a Context to the store; the other three pass null, and the int
     * amount is added to a double total.
     */
    public void addPhoneCallTime(Context context, int time) {
        phoneCallTime = phoneCallTime + time;
        SuccessLoginStore.incrementSuccessCount(time, "phoneCallTime", context);
    }

    /**
     * The in-memory field and the stored value are both raised by the same amount, so a negative
     * Num lowers both.
     */
    public void addPhotoReceiveNum(int Num) {
        photoReceiveNum = photoReceiveNum + Num;
        SuccessLoginStore.incrementSuccessCount(Num, "photoReceiveNum", null);
    }

    public void addMessageSendNum(int Num) {
        messageSendNum = messageSendNum + Num;
        SuccessLoginStore.incrementSuccessCount(Num, "messageSendNum", null);
    }

    public void addPhotoSendNum(int Num) {
        photoSendNum = photoSendNum + Num;
        SuccessLoginStore.incrementSuccessCount(Num, "photoSendNum", null);
    }

    /**
     * 保存上报数据。
     */
    public boolean save(Context context) {
        // The return value is fixed at true, whatever the store call does.
        SuccessLoginStore.updateSuccessLogin(this, context);
        return true;
    }
}
