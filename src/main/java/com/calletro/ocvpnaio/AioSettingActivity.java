/*
 * Binds each speed-test control to its AppManager setting: it reads the stored value into the
 * control, then saves every change the user makes at once. The accuracy spinner's position is the
 * stored value itself. The threads spinner is offset by one.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dreamarr.oio.org.R;

/**
 * The speed test settings: accuracy, connections, bypassing the ISP cache and the
 * anti-obstruction tester. Each is saved when it changes.
 */
public class AioSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final AppManager appManager = AppManager.instance;

        Spinner accuracy = (Spinner) findViewById(R.id.accuracySpinner);
        // The stored accuracy is used directly as the spinner position, so it must lie within the
        // spinner's items.
        accuracy.setSelection(appManager.getSpeedTestAccu());
        accuracy.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                appManager.setSpeedTestAccu(position);
            }
        });

        Spinner threads = (Spinner) findViewById(R.id.threadsSpinner);
        // The position is one less than the count: a stored 4 threads selects position 3, and
        // choosing position 0 saves 1 thread.
        threads.setSelection(appManager.getSpeedTestThreads() - 1);
        threads.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                appManager.setSpeedTestThreads(position + 1);
            }
        });

        CheckBox bypassIsp = (CheckBox) findViewById(R.id.bypassIspCheckBox);
        bypassIsp.setChecked(appManager.isSpeedTestBypassIsp());
        bypassIsp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appManager.setSpeedTestBypassIsp(checked);
            }
        });

        CheckBox antiObstruction = (CheckBox) findViewById(R.id.antiObstructionCheckBox);
        antiObstruction.setChecked(appManager.isSpeedTestAntiObstruction());
        antiObstruction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appManager.setSpeedTestAntiObstruction(checked);
            }
        });
    }

    /**
     * Gives both spinners an empty onNothingSelected, so losing the selection leaves the saved
     * value as it was.
     */
    abstract static class Selection implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
