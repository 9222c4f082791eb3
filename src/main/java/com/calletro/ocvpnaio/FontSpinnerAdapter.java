/*
 * Styles the rows of a spinner backed by CharSequence items. Both the closed view and each
 * drop-down row take the typeface held by AppManager.instance and are centred, and the closed view
 * is also drawn in white.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FontSpinnerAdapter extends ArrayAdapter<CharSequence> {

	public FontSpinnerAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The cast requires the item layout given to the constructor to be a bare TextView; any
        // other layout throws a ClassCastException here.
        TextView tv = (TextView) view;
        
        tv.setTypeface(AppManager.instance.getTypeface());
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;
        
        tv.setTypeface(AppManager.instance.getTypeface());
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.WHITE);
        return view;
    }
}
