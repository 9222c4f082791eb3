package com.tencent.stat;

/** Stand-in for the Tencent MTA analytics settings; it keeps them and sends nothing. */
public class StatConfig {

    public static boolean debugEnable;
    public static String installChannel;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setInstallChannel(String channel) {
        installChannel = channel;
    }
}
