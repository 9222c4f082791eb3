/*
 * Shows the current single coupon's description and, on OK, opens the activity's purchase screen;
 * cancel only closes the dialog.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dreamarr.oio.org.R;

public class CouponDialog {
	public static void showCouponDialog(final AioActivity activity) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.coupon_title);
		b.setIcon(R.drawable.money_saving72);
		// AppManager.singleCoupon must be set before this is called.
		b.setMessage(AppManager.singleCoupon.getDesc());
		b.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.openPurchase();
			}
		});
		
		b.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		
		b.create().show();
	}
}
