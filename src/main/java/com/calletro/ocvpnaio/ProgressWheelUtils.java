package com.calletro.ocvpnaio;

import com.todddavies.components.progressbar.ProgressWheel;

/**
 * Stops the wheel that spins while the server list is fetched.
 */
public class ProgressWheelUtils {

    public static void update(ProgressWheel wheel) {
        wheel.stopSpinning();
    }
}
