package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's bonus code, which AppManager.regionCode holds and Share sends.
 */
public class BonusCodeStore {

    public static void saveBonusCode(String bonusCode) {
        prefs().edit().putString("bonus_code", bonusCode).commit();
        AppManager.regionCode = bonusCode;
    }

    public static String currentRegion() {
        return prefs().getString("bonus_code", null);
    }

    private static SharedPreferences prefs() {
        return AppManager.instance.application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }
}
