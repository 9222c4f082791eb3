/*
 * Adds nothing to AssetConfigLoader beyond the TargetApi annotation for Honeycomb.
 */
package com.calletro.ocvpnaio;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LegacyAssetConfigLoader extends AssetConfigLoader {
}
