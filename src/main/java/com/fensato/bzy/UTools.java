package com.fensato.bzy;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UTools {

    private final static String TAG = "UTools";

    // Reads a key=value setting from assets/config.properties; null when the key or the file is
    // absent.
    public static String Config2Str(Context context, String key) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Log.d(TAG, "Config2Str: " + e);
            return null;
        }
        return properties.getProperty(key);
    }
}
