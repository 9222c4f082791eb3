package com.calletro.ocvpnaio;

import com.todddavies.components.progressbar.ProgressWheel;

/**
 * The connection's progress on the wheel: spinning while connecting, a full ring once connected,
 * an empty one when idle.
 */
public class ProgressHelper {

    public static void startWheel(ProgressWheel wheel) {
        wheel.spin();
    }

    public static void stopWheel(ProgressWheel wheel) {
        wheel.stopSpinning();
        wheel.setProgress(360);
    }

    public static void finishWheel(ProgressWheel wheel) {
        wheel.stopSpinning();
        wheel.setProgress(0);
    }
}
