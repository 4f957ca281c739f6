package com.dt.client.android.analytics.net.gson;

/**
 * Builds the SDK's EGson; hands on to Gson's builder.
 */
public final class GsonBuilder {
    private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

    public GsonBuilder disableHtmlEscaping() {
        builder.disableHtmlEscaping();
        return this;
    }

    public EGson create() {
        return new EGson(builder.create());
    }
}
