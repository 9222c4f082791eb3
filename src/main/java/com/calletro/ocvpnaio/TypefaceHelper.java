/*
 * Static helpers that load the bundled Ubuntu font once per process and apply it to an activity's
 * platform action bar title.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceHelper {

    static Typeface typeface;

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }

    /**
     * Relies on the framework "action_bar_title" view existing in the activity's current layout.
     */
    public static void applyActionBarFont(Activity activity, Typeface typeface) {
        int actionBarTitleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) activity.findViewById(actionBarTitleId);
        actionBarTitleView.setTypeface(typeface);
    }
}
