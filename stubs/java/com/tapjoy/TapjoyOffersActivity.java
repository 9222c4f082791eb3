package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The Tapjoy stand-in's plain offer screen: it names the user and offers nothing. */
public class TapjoyOffersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No offers for " + getIntent().getStringExtra("userId"));
        setContentView(text);
    }
}
