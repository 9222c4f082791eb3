/*
 * Loads static settings from a gzip asset that holds Base64 JSON, matching short keys to the
 * public static fields. The three Tapjoy values are then read again through ConfigReader and
 * replace the asset values. An IOException is logged, and the fields keep whatever had been set
 * before the failure.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

public class AssetConfigLoader {

    public static String api1;
    public static String tapjoyAppId;
    public static String tapjoyAppKey;
    public static String valueD;
    public static String adUnitId;
    public static String tapjoyCurrencyId;
    public static String s1;
    public static String s2;
    public static String b1;
    public static String b2;

    /**
     * The asset name is built piece by piece with a StringBuilder before it is opened.
     */
    public static void loadConfig(Context context) {

        StringBuilder sb = new StringBuilder();
        sb.append("u").append("S")
                .append("B").append(".apk");

        try {

            String base64 = GzipReader.readGzipString(context.getAssets().open(sb.toString()));
            // Decoded with Android's Base64.DEFAULT and turned into a String with the platform
            // default charset.
            String json = new String(Base64.decode(base64, Base64.DEFAULT));

            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginObject();

            // Each key fills one field, so a key that appears twice keeps its last value.
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("a")) {
                    api1 = reader.nextString();
                } else if (name.equals("t")) {
                    tapjoyAppId = reader.nextString();
                } else if (name.equals("i")) {
                    valueD = reader.nextString();
                } else if (name.equals("g")) {
                    adUnitId = reader.nextString();
                } else if (name.equals("t1")) {
                    tapjoyAppKey = reader.nextString();
                } else if (name.equals("t2")) {
                    tapjoyCurrencyId = reader.nextString();
                } else if (name.equals("s")) {
                    s1 = reader.nextString();
                } else if (name.equals("s1")) {
                    s2 = reader.nextString();
                } else if (name.equals("b")) {
                    b1 = reader.nextString();
                } else if (name.equals("se")) {
                    b2 = reader.nextString();
                }
            }

            // These override the "t", "t1" and "t2" values read from the asset.
            tapjoyAppId = ConfigReader.readValue(context, "TapjoyAppId");
            tapjoyAppKey = ConfigReader.readValue(context, "TapjoyAppKey");
            tapjoyCurrencyId = ConfigReader.readValue(context, "TapjoyCurrencyId");

            reader.endObject();
            reader.close();

        } catch (IOException e) {
            Log.d("Ocvpn", "ERROR: io when atig");
            e.printStackTrace();
        }
    }
}
