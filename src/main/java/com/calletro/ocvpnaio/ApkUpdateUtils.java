/*
 * Checks whether a newer build of an installed package is offered and, if so, downloads it and
 * asks the user to install it. checkUpdate reads the local version and asks the master server
 * first. If no entry for the package comes back, it tries a list of extra update sources, one at a
 * time, until one matches or the list runs out. A match goes to startDownloadIfNeeded. That method
 * decides whether to download, reuses a cached APK when its recorded version matches, and only
 * prompts for files whose signatures match the installed package. A single UpdateFlag, created per
 * check, is shared by all these asynchronous callbacks.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dreamarr.oio.org.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.Header;

public class ApkUpdateUtils {
	
	/**
	 * Mutable holder that the anonymous callbacks of one check share; once found is set, no
	 * further sources are queried for that check.
	 */
	static class UpdateFlag {
		boolean found = false;
	}

	/**
	 * A null packageName means the calling app's own package. Any lookup failure, such as a
	 * package that is not installed, is printed and ends the check without a network request.
	 */
	public static void checkUpdate(final Context context, String packageName) {
		PackageInfo packageInfo;
		if (packageName == null) {
			packageName = context.getApplicationContext()
					.getPackageName();
		}
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName,
					0);
			if (packageInfo != null) {
				final int versionCode = packageInfo.versionCode;
				final String versionName = packageInfo.versionName;
				final ApkUpdateInfo apkUpdateInfo = new ApkUpdateInfo();
				apkUpdateInfo.packageName = packageName;
				apkUpdateInfo.versionCode = versionCode;
				apkUpdateInfo.versionName = versionName;
				// The local info also carries the host app's package, which is sent to the server
				// as fromPackageName.
				apkUpdateInfo.fromPackageName = AppManager.getAppPackage();
				final UpdateFlag flag = new UpdateFlag();
				requestUpdateInfo(context, apkUpdateInfo, flag);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the local identity as query parameters to the master server's checkupdate endpoint.
	 * Every outcome either finds a match or falls through to the extra sources: non-200 status,
	 * unparsable JSON, a different package name and network failure all do so.
	 */
	private static void requestUpdateInfo(final Context context,
			final ApkUpdateInfo current, final UpdateFlag flag) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams reqparams = new RequestParams();
		reqparams.put("packageName", current.packageName);
		reqparams.put("versionCode", "" + current.versionCode);
		reqparams.put("versionName", current.versionName);
		reqparams.put("fromPackageName", current.fromPackageName);

		client.setTimeout(5 * 60 * 1000);
		// Zero retries, so a failed master request moves straight on to the extra sources.
		client.setMaxRetriesAndTimeout(0, 2000);
		client.get(AioDataPreparer.masterUrl + "/checkupdate", reqparams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (statusCode == 200) {
								ApkUpdateInfo info = new Gson().fromJson(
										new String(responseBody),
										ApkUpdateInfo.class);
								// The package name is compared after trimming and ignoring case,
								// so " Com.Example " matches "com.example". A missing name counts
								// as no match.
								if (info != null &&  info.packageName !=null &&  info.packageName.trim().equalsIgnoreCase(
										current.packageName)) {
									// The flag is set before the version check, so any matching
									// entry stops the fallback, even one that offers no newer
									// version.
									flag.found = true;
									startDownloadIfNeeded(context, info,
											current);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs in finally so that an exception thrown while parsing still
							// leads to the extra sources.
							if(!flag.found) {
								Log.d("ApkUpdateUtils", "remote not found now try bonus");
								checkBonusUpdates(context, current, flag);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.d("ApkUpdateUtils", "remote onFailure now try bonus");
						checkBonusUpdates(context, current, flag);
					}
				});
	}

	/**
	 * Downloads only when the remote entry has updateEnable set. Then either its versionCode is
	 * higher, or forceUpdate is set and the codes differ, so a forced entry can also go down.
	 * Example with local 135: remote 140 downloads, remote 130 with forceUpdate downloads, remote
	 * 135 does nothing. localInfo must not be null when remoteInfo is set.
	 */
	public static void startDownloadIfNeeded(final Context context,
			final ApkUpdateInfo remoteInfo, final ApkUpdateInfo localInfo) {
		if (remoteInfo != null) {
			boolean detectUpdate = false;
			if (remoteInfo.updateEnable) {
				if (remoteInfo.versionCode > localInfo.versionCode) {
					detectUpdate = true;
				} else if (remoteInfo.forceUpdate && localInfo.versionCode != remoteInfo.versionCode) {
					detectUpdate = true;
				}
				if (detectUpdate) {
					{
						try {
							downloadApk(context, remoteInfo, localInfo);
						} catch (Exception e) {
							// Any exception during download setup is logged here and ends this
							// update attempt.
							Log.d("ApkUpdateUtils", "error download apk");
						}
					}
				}
			}
		}
	}
	
	/**
	 * If the decoded list is empty, checkNextBonusSource returns at once and the check ends with
	 * nothing found.
	 */
	private static void checkBonusUpdates(final Context context,
			final ApkUpdateInfo current, final UpdateFlag flag) {
		List<String> ups = loadBonusUrls();
		checkNextBonusSource(context, current, ups.iterator(), flag);
	}
	
	/**
	 * Walks the sources one after another. Each response callback calls this method again with the
	 * same iterator, so at most one request is in flight. The chain stops when a match is found or
	 * the iterator is empty.
	 */
	private static void checkNextBonusSource(final Context context,
			final ApkUpdateInfo current, final Iterator<String> iterator,
			final UpdateFlag flag) {
		if (iterator.hasNext()) {
			String url = iterator.next();
			Log.d("ApkUpdateUtils", "checkUpdateBonusSingle ");
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(5 * 60 * 1000);
			client.setMaxRetriesAndTimeout(0, 2000);
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						if (statusCode == 200) {
							JsonParser parser = new JsonParser();
							JsonElement infosElement = parser.parse(new String(responseBody));
							JsonObject root = infosElement.getAsJsonObject();
							// The expected body is a JSON object with an "infos" array of update
							// entries. A body without it is treated as no match.
							if(root.has("infos")) {
								JsonArray jsonArray = root.get("infos").getAsJsonArray();
								// Only the first matching entry in the array is used.
								for(JsonElement e : jsonArray) {
									ApkUpdateInfo info = new Gson().fromJson(
											e,
											ApkUpdateInfo.class);
									if(!flag.found) {
										if (info != null &&  info.packageName !=null &&  info.packageName.trim().equalsIgnoreCase(
												current.packageName)) {
											flag.found = true;
											startDownloadIfNeeded(context, info,
													current);
											break;
										}
									} else {
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Any failure, including a malformed body, moves on to the next source
						// unless a match was already found.
						if (!flag.found) {
							checkNextBonusSource(context, current, iterator, flag);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					checkNextBonusSource(context, current, iterator, flag);
				}
			});
		}
	}
	
	/**
	 * The version file holds the versionCode of the APK cached beside it. The -999 default means
	 * nothing is cached, and it can only equal a remote code of -999. When the cached version
	 * equals the offered one and the APK exists, the prompt is shown with no network use.
	 * Otherwise the stale APK is deleted and the file is fetched from updateUrl.
	 */
	private static void downloadApk(final Context context, final ApkUpdateInfo info, final ApkUpdateInfo local) {
		int downloadVersionCode = -999;
		File versionFile = versionFile(context, info.packageName);
		File apkFile = apkFile(context, info.packageName);
		try {
			if (versionFile.exists()) {
				downloadVersionCode = Integer
						.parseInt(FileUtils.readFileToString(versionFile));
			}
			if (downloadVersionCode == info.versionCode && apkFile.exists()) {
				promptInstall(context, apkFile, info, local);
			} else {
				FileUtils.deleteQuietly(apkFile);

				Log.d("ApkUpdateUtils", "start download ");
				// start to download
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams reqparams = new RequestParams();
				// Allows up to two hours per attempt and three retries five seconds apart, for
				// large APK downloads.
				client.setTimeout(120 * 60 * 1000);
				client.setMaxRetriesAndTimeout(3, 5000);
				client.get(info.updateUrl, reqparams, new BinaryHttpResponseHandler(
						new String[] { ".*" }) {
					boolean downloaded = false;

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData) {
						if(statusCode != 200) {
							Log.d("ApkUpdate", "onSuccess but not statusCode " + statusCode);							
						} else {
							try {
								// The APK is written before the version file, so a version marker
								// only follows a complete write. If either write fails, the marker
								// is removed and the next check downloads again.
								FileUtils.writeByteArrayToFile(apkFile, binaryData);
								FileUtils.writeStringToFile(versionFile, ""+info.versionCode);
								promptInstall(context, apkFile, info, local);								
								Log.d("ApkUpdate", "finish download");
							} catch (IOException e) {
								e.printStackTrace();
								FileUtils.deleteQuietly(versionFile);
							}							
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error) {
						Log.d("ApkUpdate", "onFailure download " + statusCode);
					}
					
					@Override
					public void onFinish() {
						Log.d("ApkUpdate", "onFinish download");
					}

				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system installer through a file URI with the APK MIME type. FLAG_ACTIVITY_NEW_TASK
	 * is set because the context may not be an Activity.
	 */
	private static void installApk(Context context, File path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(path);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Paths under external storage are ocvpnaio/update/<package>.version and .apk, one pair per
	 * package, so a new download replaces the old one.
	 */
	private static File versionFile(Context context, String packageName) {
		return new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ocvpnaio/update/" + packageName + ".version");
	}

	private static File apkFile(Context context, String packageName) {
		return new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ocvpnaio/update/" + packageName + ".apk");
	}

	/**
	 * The downloaded package must be the installed package, signed with its certificates; any
	 * other file is deleted and not offered.
	 */
	private static boolean signedAsInstalled(Context context, File path, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		try {
			// Arrays.equals compares the signature arrays element by element. The count and order
			// must both match the installed package. A package that is not installed yields false
			// via the catch.
			return archive != null && packageName.equals(archive.packageName) && archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The check uses the local package name, so a download declaring any other package fails and
	 * is deleted. If the user cancels, the file stays cached, and the next check with the same
	 * remote version prompts again without downloading.
	 */
	private static void promptInstall(final Context context, final File path,
			final ApkUpdateInfo info, final ApkUpdateInfo local) {
		if (!signedAsInstalled(context, path, local.packageName)) {
			FileUtils.deleteQuietly(path);
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(R.string.apk_update_message);
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				installApk(context, path);
				// The update is reported to the server after the installer is launched, whether or
				// not the user finishes installing.
				ServerApi.logApkUpdate(info, local);
			}
		});
		b.create().show();
	}
	
	/**
	 * Decrypts the embedded hex data with RC4, using the key string's bytes in the platform
	 * default charset. It reads the "ups" string array as source URLs. On any failure it returns
	 * whatever URLs were collected before the failure, possibly none, and never null.
	 */
	public static List<String> loadBonusUrls() {
		
		List<String> ups = new ArrayList<String>();

		String s = "<rc4-key>";

		byte[] p = s.getBytes();
		SecretKeySpec key = new SecretKeySpec(p, "RC4");
		try {
			Cipher cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain =cipher.doFinal(Hex.decodeHex(getSource().toCharArray()));

			JsonParser parser = new JsonParser();
			JsonElement infosElement = parser.parse(new String(plain));
			JsonObject root = infosElement.getAsJsonObject();
			
			JsonArray upurls = root.get("ups").getAsJsonArray();
			for(JsonElement e : upurls) {
				ups.add(e.getAsString());
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ups;
	}
	
	/**
	 * Returns the hex-encoded ciphertext that loadBonusUrls decrypts.
	 */
	private static String getSource() {
		return "b8f2dc247aa5e6b997f2e1358dbfaa2271ba1ad8bff9578186a516192df6bd3762038fbc4af1c72c96c3a9644d73059dbafa085a5f351999cd8fe20e76c4c6b5778bbb050e330e3fa23201d346f171f8abc787c76c9aecc22936e07fca2f0ff139274360d1902c4be46b0250e637bf306292247b2a9edf2c26522067c12f2dfeaaafbba520b6019e71bb39a215f62b878ef441af9a338afd79a271b6e5ef63fea989d0591681057cebbc734cc32c952b943c072579fc10afda032773763a32b78eead4a224ce1f99cc6367a276f9f410e0f3a5df83a19dd7b9b134926fe4b07746223c5a6c6086284244ef405d5188b559efdc2f0da964fa4e571a94553e431acdf84e607a21143633a7f6287bdb01243f12ab2f70b0bae9c95c6097e5c377ceb717c06fae829e6a653daa1419b2091ebb35c05c82a0767e20e4f261af792f7855fdd1ba79964350441554772ef107c3fe44a026058fdcf6136b8ec9733712862af566e37ee30d7fcd61518a8c920b69acb87516259d775e038b824deeb5788b6cd60b32d9408e8bfe6c5b09324032fba05622289489f3f221f90af532557b7017291c48815e8246f24a046f9d8f";
	}

}
