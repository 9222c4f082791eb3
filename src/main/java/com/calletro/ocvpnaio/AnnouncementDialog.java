/*
 * Shows an announcement as a cancelable AlertDialog when AppManager says it should be shown. Title
 * and message come from CommonDesc.getDesc. Type 1 adds an icon and makes OK open the store
 * through StoreLauncher. Any type other than 0 adds a Cancel button that only closes the dialog.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dreamarr.oio.org.R;

public class AnnouncementDialog {

    /**
     * Does nothing when shouldShowAnnouncement returns false. It builds and shows a dialog, so it
     * has to run on the UI thread.
     */
    public static void showAnnouncement(final Announcement announcement,
                                        final AioActivity aioActivity) {
        if (AppManager.instance.shouldShowAnnouncement(announcement)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(aioActivity);
            builder.setCancelable(true);

            String title = CommonDesc.getDesc(announcement.titles);

            builder.setTitle(title);
            if (announcement.type == 1) {
                builder.setIcon(R.drawable.travelerbag);
            }
            if (announcement.type != 0) {
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {

                            }
                        });
            }

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (announcement.type == 1) {
                                StoreLauncher launcher = new StoreLauncher(aioActivity, false);
                                launcher.launch();
                            }
                        }
                    });

            String desc = CommonDesc.getDesc(announcement.descs);
            builder.setMessage(desc);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
