package com.calletro.ocvpnaio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dreamarr.oio.org.R;

/**
 * The badge of a server group or user type: FREE, VIP or PRO in its colour.
 */
public class BudgetTextView extends TextView {

    private static final int[] LABELS = {R.string.budget_free, R.string.budget_vip, R.string.budget_pro};
    private static final int[] COLORS = {R.color.black_dis2, R.color.holo_blue_light, R.color.holo_green_light};

    public BudgetTextView(Context context) {
        super(context);
    }

    /**
     * budget is the server group or user type: 0 free, 1 VIP, 2 pro; other values are clamped.
     */
    public static View create(LayoutInflater inflater, ViewGroup parent, int budget) {
        int level = Math.max(0, Math.min(budget, LABELS.length - 1));
        BudgetTextView view = new BudgetTextView(inflater.getContext());
        view.setText(LABELS[level]);
        view.setTextColor(parent.getResources().getColor(COLORS[level]));
        view.setTypeface(AppManager.instance.getTypeface());
        view.setPadding(0, 0, 8, 0);
        return view;
    }
}
