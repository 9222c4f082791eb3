/*
 * Shows the first-run introduction until the user presses Start, which finishes the activity and
 * returns to whatever started it.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dreamarr.oio.org.R;

/**
 * The screen shown on the first run; Start closes it.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.introStartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
