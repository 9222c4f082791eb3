/*
 * Builds and shows a dialog listing three user tiers. Each row comes from addUserTypeItem: a
 * budget view plus an upper-cased description in a colour chosen per tier. The public entry points
 * differ only in whether AppManager's isUserTypeCheckDue() gates display. The Buy and free-offer
 * buttons each depend on an AppManager flag and hand off to the activity's purchase screen or to
 * FreeOfferHelper; Cancel only closes the dialog.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dreamarr.oio.org.R;

public class UserTypeDialog {
    /**
     * Passes false, so the dialog is always shown and this always returns true.
     */
    public static boolean showUserTypeDialog(AioActivity activity) {
        return showUserTypeDialogOptional(activity, false);
    }

    /**
     * Returns false without showing anything when no check is due.
     */
    public static boolean showUserTypeDialogIfAllowed(AioActivity activity) {
        return showUserTypeDialogOptional(activity, true);
    }

    /**
     * Returns true only when the dialog was shown. With onlyIfDue false it always shows;
     * with true it shows only if isUserTypeCheckDue() is true.
     */
    public static boolean showUserTypeDialogOptional(final AioActivity activity, boolean onlyIfDue) {
        if (!onlyIfDue || AppManager.instance.isUserTypeCheckDue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.user_type_dialog, null);
            // Rows are appended in call order, so types 0, 1 and 2 appear from top to bottom.
            addUserTypeItem(inflater, root, 0, activity);
            addUserTypeItem(inflater, root, 1, activity);
            addUserTypeItem(inflater, root, 2, activity);

            // The Buy button is added only while isPaymentPortalDisabled() returns false.
            if (!AppManager.instance.isPaymentPortalDisabled()) {
                builder.setPositiveButton(activity.getResources().getText(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.openPurchase();
                    }
                });
            }

            // The neutral button is added only while isFreePointsDisabled() returns false.
            if (!AppManager.instance.isFreePointsDisabled()) {
                builder.setNeutralButton(activity.getResources().getText(R.string.get_free), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FreeOfferHelper.showFreeOffer(activity);
                    }
                });
            }

            // Cancel closes the dialog without any action, just as the back key does, since the
            // dialog is cancelable.
            builder.setNegativeButton(activity.getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setView(root);
            // The dialog is shown at once, and the method returns true before the user picks any
            // button.
            builder.create().show();
            return true;
        }
        return false;
    }

    /**
     * type selects the description text and colour. A value outside 0 to 2 still adds the row and
     * its budget view but leaves the description at its layout default. The same type is passed to
     * BudgetTextView.create.
     */
    private static void addUserTypeItem(LayoutInflater inflater, LinearLayout root, int type, Context context) {
        // The row is inflated with root as parent for its layout params but not attached, so it is
        // added explicitly once filled in.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.user_type_dialog_item, root, false);
        LinearLayout budgetLayout = (LinearLayout) layout.findViewById(R.id.userTypeBudget);
        budgetLayout.addView(BudgetTextView.create(inflater, layout, type));
        TextView desc = (TextView) layout.findViewById(R.id.userTypeDesc);
        desc.setTypeface(AppManager.instance.getTypeface());
        switch (type) {
            case 0:
                // toUpperCase here uses the rules of the default locale.
                desc.setText(context.getString(R.string.user_desc_free).toUpperCase());
                desc.setTextColor(context.getResources().getColor(R.color.black_dis2));
                break;
            case 1:
                desc.setText(context.getString(R.string.user_desc_vip).toUpperCase());
                desc.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
                break;
            case 2:
                desc.setText(context.getString(R.string.user_desc_pro).toUpperCase());
                desc.setTextColor(context.getResources().getColor(R.color.holo_green_light));
                break;
        }
        root.addView(layout);
    }
}
