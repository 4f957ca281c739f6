package app.config;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.telvivex.db.SettingTable;
import app.util.TextUtil;

/**
 * The vault photos and videos already uploaded to the cloud, by file id, kept in the settings
 * table so they survive restarts; cleared with the rest of the cloud data.
 */
public class CloudMediaRegistry {
    public static final String PHOTOS_KEY = "CloudUploadedPhotoIds";
    public static final String VIDEOS_KEY = "CloudUploadedVideoIds";

    public static void addPhotos(Context context, List<String> ids) {
        add(context, PHOTOS_KEY, ids);
    }

    public static void addVideos(Context context, List<String> ids) {
        add(context, VIDEOS_KEY, ids);
    }

    public static void clear(Context context) {
        SettingTable.saveSetting(PHOTOS_KEY, "", context);
        SettingTable.saveSetting(VIDEOS_KEY, "", context);
    }

    public static void add(Context context, String key, List<String> ids) {
        Set<String> all = read(context, key);
        for (String id : ids) {
            if (!TextUtil.isEmpty(id)) {
                all.add(id);
            }
        }
        SettingTable.saveSetting(key, String.join(",", all), context);
    }

    public static Set<String> read(Context context, String key) {
        Set<String> ids = new LinkedHashSet<>();
        String stored = SettingTable.getStringSetting(key, context);
        if (!TextUtil.isEmpty(stored)) {
            for (String id : stored.split(",")) {
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
