/*
 * Keeps one process-wide set of blocked host names, read line by line from a bundled asset, and
 * answers whether a URL's host or any of its parent domains is in that set. loadHostListAsync runs
 * the load on an AsyncTask background thread. isBlockedUrl parses the URL with OkHttp's HttpUrl
 * and hands the host to isBlockedHost. emptyResponse builds a WebResourceResponse with an empty
 * plain-text body. Loading and lookups can run on different threads, so the set is synchronized.
 */
package app.adblock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;

public class AdBlocker {

    /**
     * The synchronized wrapper makes each single add or contains call thread-safe. Only
     * readHostList fills the set.
     */
    public static final Set<String> blockedHosts = Collections.synchronizedSet(new HashSet<String>());

    public static void loadHostList(final Context context) throws IOException {
        readHostList(context);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    public static void loadHostListAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    loadHostList(context);
                } catch (IOException e) {
                    // readHostList catches its own read errors, so the IOException seen here can
                    // only come from closing the readers.
                    Log.i("exception", "+++++++++++++ " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    public static boolean isBlockedUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An unparseable URL gives null, and the empty host then makes isBlockedHost return false.
        String host = httpUrl != null ? httpUrl.host() : "";
        return isBlockedHost(host);
    }

    // Checks the host and each of its parent domains against the block list.
    public static boolean isBlockedHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        int index = host.indexOf(".");
        Log.i("ad_host","index=" + index + " host=" + host + " __  "+blockedHosts.size());
        // A name with no dot returns false here, so a bare label such as "com" is never looked up.
        if (index < 0) {
            return false;
        }
        if (blockedHosts.contains(host)) {
            return true;
        }
        // Trace for "a.ads.example.com": it checks itself, then "ads.example.com", then
        // "example.com", then stops at "com". The length check stops a trailing dot from
        // recursing: in "example.", index+1 equals the length.
        return (index + 1) < host.length() && isBlockedHost(host.substring(index + 1));
    }

    public static boolean isHostListLoaded() {
        // The set counts as loaded at 2946 or more entries, the same threshold readHostList uses
        // to skip reloading.
        return blockedHosts.size() >= 2946;
    }
    
    /**
     * Synchronized on the class, so concurrent callers load at most one at a time. A set still
     * below the threshold is read again on the next call, and lines already present are not
     * duplicated.
     */
    public static synchronized void readHostList(Context context) throws IOException {
        if (blockedHosts.size() >= 2946) {
            return;
        }
        Resources resources = context.getResources();
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            AssetManager assetManager = resources.getAssets();
            inputStreamReader = new InputStreamReader(assetManager.open("pg.yolo.org.txt"));
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is added exactly as read, with no trimming or filtering.
                blockedHosts.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Close failures in this finally block propagate to the caller as IOException.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        }
    }
}
