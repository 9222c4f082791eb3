package com.calletro.ocvpnaio;

/**
 * A package's installed version, or the update /checkupdate offers for it.
 */
public class ApkUpdateInfo {

    String packageName;
    int versionCode;
    String versionName;
    String fromPackageName;
    boolean updateEnable;
    boolean forceUpdate;
    String updateUrl;
}
