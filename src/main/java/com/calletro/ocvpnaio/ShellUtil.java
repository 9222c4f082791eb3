package com.calletro.ocvpnaio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's shell commands: through su on a rooted device, else through sh.
 */
public class ShellUtil {

    private static Boolean rootAvailable;

    /**
     * Looks for root once; later calls of isRootAvailable answer from that.
     */
    public static void prepareShell() {
        rootAvailable = null;
        isRootAvailable();
    }

    /**
     * Root as Android has it: an su binary in the system folders.
     */
    public static boolean isRootAvailable() {
        if (rootAvailable == null) {
            rootAvailable = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        }
        return rootAvailable;
    }

    public static String iptablesPath() {
        return new File("/system/bin/iptables").exists() ? "/system/bin/iptables" : "iptables";
    }

    /**
     * Runs the lines of command, as root where there is root, and waits for them.
     */
    public static void runCommand(String command) {
        exec(command, null, 30000L, !isRootAvailable());
    }

    /**
     * Runs the lines of command through sh (noRoot) or su, waits up to timeoutMillis and appends
     * what they print to output. Returns the exit code, or -1 when they did not finish.
     */
    public static int exec(String command, StringBuilder output, long timeoutMillis, boolean noRoot) {
        try {
            Process process = new ProcessBuilder(noRoot ? "sh" : "su").redirectErrorStream(true).start();
            final InputStream in = process.getInputStream();
            final ByteArrayOutputStream collected = new ByteArrayOutputStream();
            // A daemon started here may keep the output open, so it is read beside the wait.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[4096];
                    try {
                        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                            synchronized (collected) {
                                collected.write(buffer, 0, n);
                            }
                        }
                    } catch (IOException e) {
                        // closed with the process
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            OutputStream stdin = process.getOutputStream();
            stdin.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            stdin.close();
            boolean finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroy();
            }
            reader.join(1000);
            if (output != null) {
                synchronized (collected) {
                    output.append(collected.toString("UTF-8"));
                }
            }
            return finished ? process.exitValue() : -1;
        } catch (IOException | InterruptedException e) {
            Log.d("ShellUtil", "exec failed: " + e);
            return -1;
        }
    }
}
