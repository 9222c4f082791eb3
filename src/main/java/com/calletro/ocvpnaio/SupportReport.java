/*
 * Writes a plain-text support report with one "key: value" line per field to mail.txt in the app's
 * external files directory, and returns the file. It returns null if writing fails.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class SupportReport {
	public static File writeDiagnosticReport(AioActivity activity) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder report = new StringBuilder();
		// Stays null when the write throws, so the caller gets null rather than a partial file.
		File reportFile = null;
		appendField(report, "time", formatter.format(new Date()));
		appendField(report, "user", AppManager.accountName);
		// The expiry line is written only when an expiry time is known.
		if (AppManager.expiryMillis != null) {
			appendField(report, "expire",
					formatter.format(new Date(AppManager.expiryMillis)));
		}
		appendField(report, "points", AppManager.points);
		appendField(report, "locale", Locale.getDefault());
		appendField(report, "model", Build.MODEL);
		appendField(report, "codename", Build.VERSION.CODENAME);
		appendField(report, "release", Build.VERSION.RELEASE);
		appendField(report, "sdk", Build.VERSION.SDK_INT);
		appendField(
				report,
				"androidId",
				Settings.Secure.getString(activity.getApplicationContext()
						.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		appendField(
				report,
				"deviceId",
				((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId());
		appendField(report, "did", activity.getAppState().getDeviceId());
		appendField(report, "version", "135 1.5.21");
		// The app package is written under the key "model" as well, so the report holds two model
		// lines.
		appendField(report, "model", AppManager.getAppPackage());
		try {
			reportFile = new File(activity.getExternalFilesDir(null)
					.getAbsolutePath() + "/mail.txt");
			FileUtils.writeStringToFile(reportFile, report.toString());
		} catch (IOException e) {
			e.printStackTrace();
			reportFile = null;
		}
		if (reportFile != null) {
			// Runs chmod 755 through a shell, so the report file is readable by other users.
			ShellUtil.runCommand("chmod 755 " + reportFile.getAbsolutePath());
		}
		return reportFile;
	}

	/**
	 * A null value is written as the text "null" by StringBuilder.append.
	 */
	private static void appendField(StringBuilder report, String key,
			Object value) {
		report.append(key).append(": ").append(value).append("\n");
	}
}
