/*
 * Stores the bonus code in the "app" preferences and mirrors it into AppManager.bonusCode. A saved
 * code is both written to disk and kept in memory.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's bonus code, which AppManager.bonusCode holds and Share sends.
 */
public class BonusCodeStore {

    public static void saveBonusCode(String bonusCode) {
        // commit writes synchronously, so the code is on disk before the in-memory copy changes.
        prefs().edit().putString("bonus_code", bonusCode).commit();
        AppManager.bonusCode = bonusCode;
    }

    public static String currentBonusCode() {
        // Returns null if no code has been saved yet.
        return prefs().getString("bonus_code", null);
    }

    private static SharedPreferences prefs() {
        return AppManager.instance.application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }
}
