/*
 * Allows at most two uses per day for a chat group, storing the day and count as JSON with keys
 * "time" and "count". tryConsumeQuota parses the stored string, compares its day with
 * DateUtil.currentDate, and on success writes new state to the group object and to the group
 * table's data5 column.
 */
package app.chatgroup;

import app.telvivex.db.ChatGroupTable;
import app.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.model.messages.ChatGroup;

public class DailyLimiter {
    public String lastDate;// last date
    public int dailyCount;// number of times

    /**
     * Stored count 1 for today saves count 2 and returns true; the next call sees 2 and returns
     * false without saving. Any other stored day restarts at count 1.
     */
    public boolean tryConsumeQuota(String data, ChatGroup group) {
        loadQuota(data);
        String nowTime = DateUtil.currentDate();
        if (nowTime.equals(lastDate)) {
            if (dailyCount >= 2) {
                return false;
            } else {
                saveQuota(dailyCount + 1, lastDate, group);
                return true;
            }
        } else {
            saveQuota(1, nowTime, group);
            return true;
        }
    }

    /**
     * load quota from chat group
     * 
     * @param voiceNumberSendTimeCountStr vnSendTimeAndCount
     */
    public void loadQuota(String voiceNumberSendTimeCountStr) {
        // On text that fails to parse, the exception is swallowed and lastDate and dailyCount keep
        // their earlier values; a fresh object's null lastDate never equals today, so a new count
        // starts.
        try {
            JSONObject json = new JSONObject(voiceNumberSendTimeCountStr);
            lastDate = json.getString("time");
            dailyCount = json.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save the date and count of the quota into the chat group
     */
    public void saveQuota(int count, String time, ChatGroup group) {
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            json.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        group.vnSendTimeAndCount = json.toString();
        ChatGroupTable.updateStringColumn(null, group.id, json.toString(), "data5");
    }

}
