package com.vellenia.net.api;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.util.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Asks the version server for the newest version of the app.
 */
public class NetDataAppVersion {
    private static final String TAG = "NetDataAppVersion";
    /**
     * Setting that holds the server's address; without it the vendor's address is used.
     */
    public static final String KEY_VERSION_URL = "version_url";
    public static final String DEFAULT_VERSION_URL = "https://www.vendor.example/api/app/version";

    /**
     * Blocking GET of the version address. The parsed reply goes to back; a failed request or a
     * reply that can't be parsed hands nothing on.
     */
    public void lastVersion(Map<String, String> params, AbsRequestBack<JsonElement> back) {
        String address = SharedPreferencesUtil.getString(KEY_VERSION_URL);
        String url = address != null ? address : DEFAULT_VERSION_URL;
        JsonElement reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "version request answered " + connection.getResponseCode());
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                reply = JsonParser.parseString(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "version request failed: " + e);
            return;
        }
        back.requestSuccessBack(reply);
    }
}
