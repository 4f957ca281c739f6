package com.dt.client.android.analytics.net.gson;

import com.google.gson.Gson;

/**
 * The SDK's JSON converter; hands on to Gson.
 */
public final class EGson {
    private final Gson gson;

    EGson(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
