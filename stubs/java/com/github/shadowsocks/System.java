package com.github.shadowsocks;

/**
 * Stand-in for the shadowsocks native helper: getABI answers the Android ABI of the machine this
 * runs on, the folder of the assets that holds its daemons.
 */
public class System {

    public static String getABI() {
        String arch = java.lang.System.getProperty("os.arch");
        if (arch.equals("amd64")) {
            return "x86_64";
        }
        if (arch.equals("aarch64")) {
            return "arm64-v8a";
        }
        return arch;
    }
}
