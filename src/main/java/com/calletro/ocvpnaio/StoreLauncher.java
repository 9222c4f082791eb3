package com.calletro.ocvpnaio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the store page of the app, or of the package the remote config names for rating.
 */
public class StoreLauncher implements View.OnClickListener {

    private final Context context;

    /**
     * rate is true for the rate button; the share dialog and the announcement pass false. All of
     * them open the same page.
     */
    public StoreLauncher(Context context, boolean rate) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        launch();
    }

    public void launch() {
        String packageName = AppManager.instance.getRatePackageName();
        if (packageName == null || packageName.equals("")) {
            packageName = context.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app: the store's web page
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
