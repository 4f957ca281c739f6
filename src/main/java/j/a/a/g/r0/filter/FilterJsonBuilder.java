/*
 * Builds the call-filter settings JSON for one account. It holds fixed do-not-disturb and block
 * fields, the black-list numbers as an array of strings, the white-list numbers as objects with a
 * handle and a number, and two white-list mode values derived from a WhiteListState. Every number
 * is AES-encrypted with a temporary key from the Jucore client, then Base64-encoded URL-safe
 * without line wraps. Entries with country code "86" are sent twice, with and without that prefix.
 * The state comes from the session's cached map when filterMode is 8; otherwise it is read fresh
 * from preferences.
 */
package j.a.a.g.r0.filter;

import android.content.Context;
import android.util.Base64;

import j.a.a.g.r0.filter.entry.FilterEntry;
import app.session.UserSession;
import j.a.a.g.crypto.AesCipher;
import app.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Converts white/black list data into JSON.
 */
public class FilterJsonBuilder {
    /**
     * Takes caller info and white/black list data, returns them as a
     * JSON-formatted string.
     * @param caller The account info to use.
     * @param whiteListEntries FilterEntry's from the white-list.
     * @param blackListEntries FilterEntry's from the black-list.
     * @param filterMode 8 reads the cached white-list state, other values read the stored one
     * @return A JSON-formatted string.
     */
    public String buildFilterSettingJson(PhoneBean caller, ArrayList<FilterEntry> whiteListEntries,
                                         ArrayList<FilterEntry> blackListEntries, int filterMode) {
        // Any null argument yields an empty string, not "{}".
        if (caller == null || whiteListEntries == null || blackListEntries == null) {
            return "";
        }

        final String phoneNumber = caller.phoneNumber;
        final JSONObject jsonObject = new JSONObject();
        // A JSONException stops the remaining puts, but the partly filled object is still logged
        // and returned.
        try {
            jsonObject.put("useNoDisturb", 0);
            jsonObject.put("noDisturbTimeFrom", "");
            jsonObject.put("noDisturbTimeEnd", "");
            jsonObject.put("noDisturbHandle", 0);
            jsonObject.put("useBlock", 1);
            jsonObject.put("callBlockSetting", 4);
            jsonObject.put("callBlockHandle", 3);
            jsonObject.put("blockNumberList", encodeNumbers(blackListEntries));
            jsonObject.put("useWhiteList", whiteListUsage(filterMode, phoneNumber));
            jsonObject.put("whiteSetting", whiteSettingValue(filterMode, phoneNumber));
            jsonObject.put("whiteDafaultHandle", 0x10);
            jsonObject.put("whiteBlockHandle", blockHandleFor(caller.priority));
            jsonObject.put("whiteNumberList", buildWhiteNumberList(whiteListEntries));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logInfo("FilterSetting", "jsonObject.toString() = " + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Adds one object per entry, or two for country code "86", so the array can be longer than the
     * input list.
     */
    public final JSONArray buildWhiteNumberList(ArrayList<FilterEntry> whiteListEntries) throws JSONException {
        JSONArray list = new JSONArray();
        for (FilterEntry entry : whiteListEntries) {
            JSONObject item = new JSONObject();
            item.put("callHandle", 16);
            item.put("number", encryptNumber(entry.getSpecifyPhoneNumber()));
            list.put(item);

            // substring(2) drops the first two characters. For a number stored as country digits
            // plus local part, "8613800138000" also yields "13800138000".
            if ("86".equals(entry.getCountryCode())) {
                JSONObject local = new JSONObject();
                local.put("callHandle", 16);
                local.put("number", encryptNumber(entry.getSpecifyPhoneNumber().substring(2)));
                list.put(local);
            }
        }
        return list;
    }

    /**
     * Builds a new cipher and fetches the key on every call. A null encryption result becomes "",
     * which still takes a slot in the array.
     */
    public final String encryptNumber(String number) {
        AesCipher cipher = new AesCipher();
        byte[] tmpKey = Jucore.getInstance().getClientInstance().GetTmpKey(1);
        byte[] encrypted = cipher.encryptAesWithIv(number.getBytes(), tmpKey);
        return (encrypted != null) ? Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP) : "";
    }

    public final JSONArray encodeNumbers(ArrayList<FilterEntry> entries) {
        JSONArray array = new JSONArray();
        for (FilterEntry e : entries) {
            array.put(encryptNumber(e.getSpecifyPhoneNumber()));
            if ("86".equals(e.getCountryCode())) {
                array.put(encryptNumber(e.getSpecifyPhoneNumber().substring(2)));
            }
        }
        return array;
    }

    /**
     * Returns 1 only when the specify flag is on and the everyone flag is off; both off, or
     * everyone on, gives 0.
     */
    public final int whiteListUsage(int filterMode, String phoneNumber) {
        WhiteListState state = resolveWhiteListState(filterMode, phoneNumber);
        if (!state.isEveryoneEnabled() && !state.isSpecifyEnabled()) {
            return 0;
        }
        return state.isEveryoneEnabled() ? 0 : 1;
    }

    /**
     * Mode 8 takes the state from the session media loader's map, keyed by phone; any other mode
     * builds a new state from stored preference flags.
     */
    public final WhiteListState resolveWhiteListState(int mode, String phone) {
        WhiteListState state;
        if (8 == mode) {
            state = UserSession.getInstance().getMediaLoader().getWhiteListStates().get(phone);
        } else {
            Context ctx = UserSession.getInstance().getAppContext();
            state = new WhiteListState(ctx, phone);
        }
        return state;
    }

    /**
     * Everyone on gives 1, specify alone gives 4, and neither gives 1 again.
     */
    public final int whiteSettingValue(int mode, String phoneNumber) {
        WhiteListState state = resolveWhiteListState(mode, phoneNumber);
        if (state.isEveryoneEnabled()) return 1;
        int value = 0;
        if (state.isSpecifyEnabled()) value = 4;
        if (value == 0) value = 1;
        return value;
    }

    /**
     * Priority 0 gives 0x20; any other priority gives 0x40.
     */
    public final int blockHandleFor(int priority) {
        return priority == 0 ? 0x20 : 0x40;
    }
}
