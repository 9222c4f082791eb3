package com.calletro.ocvpnaio;

import android.content.Context;

/**
 * Reads the app's settings, which the manifest holds as meta-data. A missing key gives null.
 */
public class ConfigReader {

    public static String readValue(Context context, String key) {
        return AioDataPreparer.readMetaData(context, key);
    }
}
