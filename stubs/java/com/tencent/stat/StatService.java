package com.tencent.stat;

import android.content.Context;

/** Stand-in for the Tencent MTA analytics service; it records its start and reports nowhere. */
public class StatService {

    public static String appKey;
    public static String sdkVersion;

    public static boolean startStatService(Context context, String appKey, String sdkVersion) {
        StatService.appKey = appKey;
        StatService.sdkVersion = sdkVersion;
        return true;
    }
}
