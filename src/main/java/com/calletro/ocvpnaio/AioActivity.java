/*
 * Runs the main screen of a VPN client: it picks a server, runs speed tests, and starts or stops
 * the tunnel. On first creation in a process it copies the native helper binaries out of the
 * assets and makes them executable. A connect tap goes through onConnectClicked, connectToServer
 * and startConnection, which check VIP level and may show an upsell or an ad. It then starts
 * AioService directly when root is available, or asks for VpnService consent and starts
 * AioVpnService. The services report back through onVpnConnected, and disconnectVpn and
 * onDisconnected reset the UI. The static fields vpnConnected, selectedServer and filesPath are
 * shared with the static killNativeProcesses, and status text reaches the screen through
 * StatusHandler messages.
 */
package com.calletro.ocvpnaio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dreamarr.oio.org.R;
import com.calletro.ocvpnaio.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AioActivity extends Activity {

	/**
	 * Asset subfolder prefix for per-ABI binaries; extractBinaries replaces it with the device ABI
	 * plus "/" before copying, so the default only matters to a copy made before that.
	 */
	static String abiFolder = "armeabi/";

    Button connectButton;

	ServerAdapter serverAdapter;
	ProgressWheel progressWheel;

	/**
	 * Static, so the choice outlives a recreated activity within the process; setServer stores a
	 * new ShadowSocksServer built from the tapped one.
	 */
	static ShadowSocksServer selectedServer;

	/**
	 * App files directory with a trailing slash; killNativeProcesses builds pid file paths by
	 * direct concatenation, so the slash is required and the value must be set before that method
	 * runs.
	 */
	static String filesPath;

	/**
	 * Decides whether the connect button connects or disconnects; set true by
	 * updateConnectionState and onVpnConnected, false by onDisconnected.
	 */
	static boolean vpnConnected = false;
	/**
	 * Static, so extraction runs once per process rather than once per activity creation.
	 */
	static boolean assetsExtracted = false;

	private ConnectCountdown countdownTimer;

	/**
	 * The Message.what code StatusHandler accepts; other codes are ignored.
	 */
	static public int statMessage = 170;

	Gson gson;

	private Typeface typeface;

	/**
	 * When true and the user is not logged in, a connect tap opens the account screen with the
	 * autoConnect extra instead of connecting.
	 */
	boolean autoConnect = false;

	/**
	 * Gates the speed test and makes onResume restart data preparation until the server list is
	 * ready.
	 */
	public boolean serverReady = false;

	/**
	 * the interstitial ad.
	 */
	InterstitialAd interstitialAd;

	// time before which no interstitial ad is shown
	private long adDeadline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("OcvpnAio", "AioActivity onCreate");
		AppManager.initialize(getApplication());
		ServerApi.fetchClientIp();

		typeface = this.getAppState().getTypeface();

		AppManager.applyActionBarFont(this, typeface);
		super.onCreate(savedInstanceState);

		this.serverAdapter = new ServerAdapter(this, R.layout.ovpn_server_item_layout);
		this.serverAdapter.setActivity(this);

		// Called before filesPath is set and before extraction, so it does not rely on either.
		AioDataPreparer.loadMasterUrl(this);

		// Must run before updateConnectionState below, which may call killNativeProcesses.
		filesPath = getFilesDir().getAbsolutePath() + "/";

		// copyAsset skips files that already exist, so running this again after a process restart
		// mostly just re-applies permissions.
		if(!assetsExtracted) {

			ShellUtil.prepareShell();
			extractBinaries();
			assetsExtracted = true;
		}

		// The stat service is started by class name; any failure is only printed, so the screen
		// still loads.
		try {
			Intent statIntent = new Intent();
			statIntent.setClassName(this.getPackageName(), "com.calletro.ocvpnaio.StatMtaService");
			statIntent.putExtra("installChannel", this.getPackageName());
			statIntent.putExtra("appKey", ConfigReader.readValue(this, "TA_APPKEY"));
			startService(statIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// On first run the intro opens and ads are held off for 1,200,000 ms (20 minutes);
		// otherwise for 60,000 ms (one minute). tryShowAd compares the wall clock against
		// adDeadline.
		if(AppManager.instance.isFirstRun()) {

			openIntro();

			adDeadline = System.currentTimeMillis() + 1200000L;
		}
		else {

			adDeadline = System.currentTimeMillis() + 60000L;
		}

		gson = new Gson();

		// Created before any status message can be sent; sendStatusMessage posts to it.
		statHandler = new StatusHandler(this);
		setContentView(R.layout.activity_aio);

		progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);

		progressWheel.spin();

		ListView listView = (ListView) findViewById(R.id.serverListView);

		listView.setAdapter(serverAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(serverAdapter);

		// dragging to the right opens the account screen
		listView.setOnDragListener(new View.OnDragListener() {

			// X position saved on ACTION_DRAG_ENTERED. On ACTION_DRAG_ENDED a move of more than 30
			// px to the right opens the account screen; for example, 100 to 140 gives 40, which
			// opens it.
			float startX;

			@Override
			public boolean onDrag(View view, DragEvent event) {

				Log.d("OcvpnAio", "onDrag " + event.getAction() + " , " + event.getX());

				if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {

                    startX = event.getX();
                }
				else if(event.getAction() == DragEvent.ACTION_DRAG_ENDED) {

					float lastX = event.getX();

                    if((lastX - startX) > 30.0F) {

                        openAccountActivity(false);
                    }
                }

				return false;
			}
		});

		// Both sort buttons share one listener from the adapter, so sorting stays in
		// ServerAdapter.
		setupSortButtons();

		Spinner speedTestSpinner = (Spinner) findViewById(R.id.speedTestSpinner);

		FontSpinnerAdapter speedTestAdapter = new FontSpinnerAdapter(this, android.R.layout.simple_spinner_item, getResources().getTextArray(R.array.speed_test_array));
		speedTestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		speedTestSpinner.setAdapter(speedTestAdapter);
		speedTestSpinner.setOnItemSelectedListener(serverAdapter);

		connectButton = (Button) findViewById(R.id.connectButton);
		connectButton.setTypeface(typeface);

		Button speedButton = (Button) findViewById(R.id.speedTestButton);
		speedButton.setTypeface(typeface);

		speedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSpeedTestClicked();
			}
		});

		// Syncs vpnConnected with services that may still be running from an earlier activity, and
		// sets the button label before the click listener is attached.
		updateConnectionState();

		connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabled first so repeated taps cannot start overlapping connects; it is
				// re-enabled by enableConnectButton, onVpnConnected or onDisconnected.
				disableConnectButton();

				onConnectClicked();
			}
		});

		ImageButton rateButton = (ImageButton) findViewById(R.id.rateButton);
		rateButton.setOnClickListener(new StoreLauncher(this, true));

		// Published so other components can call back into this activity, for example for status
		// or list refreshes.
		AppManager.aioActivity = this;
		ServerApi.loadPayItems();

		// The interstitial starts loading at once so tryShowAd can show it on a later connect.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(AssetConfigLoader.adUnitId);
		interstitialAd.setAdListener(new InterstitialListener());

		loadInterstitialAd();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void openIntro() {

		Intent intent = new Intent(this.getApplication(), IntroActivity.class);
		startActivity(intent);
	}

	private void onSpeedTestClicked() {

		// The button label picks the action. The start label begins a test, but only if none is
		// running and the servers are fetched; any other label stops the test.
		Button speedButton = (Button) findViewById(R.id.speedTestButton);

		if(speedButton.getText().equals(getString(R.string.speed_test))) {

			if(!isSpeedTestRunning()) {

				if(!serverReady) {

					showToast(R.string.wait_server_fetch);
				}
				else {

					startSpeedTest();

					updateSpeedTestButton(false);
				}
			}
		}
		else {

			stopSpeedTest();
		}
	}

	/**
	 * true shows the start label and false shows the stop label; onSpeedTestClicked reads this
	 * label back to choose its branch.
	 */
	public void updateSpeedTestButton(boolean startState) {

		Button speedButton = (Button) findViewById(R.id.speedTestButton);

		if(startState) {

			speedButton.setText(R.string.speed_test);
		}
		else {

			speedButton.setText(R.string.stop_speed_test);
		}
	}

	public void stopSpeedTest() {

		// The broadcast lets the running test close itself before the service is stopped.
		sendBroadcast(new Intent("ocvpnaio.close.speed"));

		Intent intent = new Intent(this, SpeedTestService.class);
		stopService(intent);
	}

	private void startSpeedTest() {
		Intent intent = new Intent(this, SpeedTestService.class);
		// The test starts from the adapter's selected row.
		intent.putExtra("idxStart", serverAdapter.selectedPosition);

		this.startService(intent);
	}

	private void setupSortButtons() {

		// SortClickListener is an inner class of ServerAdapter, so it must be created through the
		// adapter instance.
		ServerAdapter.SortClickListener sortListener = serverAdapter.new SortClickListener();

		Button sortByGroupButton = (Button) findViewById(R.id.sortByGroupButton);
		sortByGroupButton.setOnClickListener(sortListener);
		sortByGroupButton.setTypeface(this.getAppState().getTypeface());

		Button sortByCountryButton = (Button) findViewById(R.id.sortByCountryButton);
		sortByCountryButton.setOnClickListener(sortListener);
		sortByCountryButton.setTypeface(this.getAppState().getTypeface());
	}

	public void showCouponNotification() {

		String msg = AppManager.singleCoupon.getDesc();

		// The coupon description is used as both the title and the ticker.
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this).setContentTitle(msg).setSmallIcon(R.drawable.money_saving72).setContentText(this.getString(R.string.coupon_title))
			.setAutoCancel(false).setTicker(msg);

		Intent intent = new Intent(this, AioActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Used as both the PendingIntent request code and the notification id, so posting it again
		// replaces the previous coupon notice.
		int requestCode = 212;
		PendingIntent appIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notBuilder.setContentIntent(appIntent);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = notBuilder.build();
		// Assigned after build, so it replaces the builder's flags: the notice is cleared when
		// tapped, even though setAutoCancel(false) was set.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

		manager.notify(212, notification);
	}

	/**
	 * Posts to the UI thread, so services and network callbacks can call it from any thread.
	 */
	public void scrollToPosition(final Integer position) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				ListView listView = (ListView) findViewById(R.id.serverListView);

				listView.smoothScrollToPosition(position);
			}
		});
	}

	public void refreshServerList() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Re-applies the last saved sort type, which also redraws the list with current
				// data.
				serverAdapter.applySortMode(AppManager.instance.getLastSortType());
			}
		});
	}

	public void refreshServers() {
		serverAdapter.refreshDelayed();
	}

	/**
	 * Called by SpeedTestService when a run ends: the list is sorted again with the new results.
	 */
	public void onSpeedTestDone() {
		// Goes through refreshServerList, so it runs on the UI thread whatever thread the service
		// uses.
		refreshServerList();
	}

	public void setTestIdle(boolean idle) {
		updateSpeedTestButton(idle);
	}

	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder()
			.build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
	}

	class InterstitialListener extends AdListener {
		@Override
		public void onAdLoaded() {

			super.onAdLoaded();
		}
	}

	@Override
	public void onBackPressed() {

		// Sends the task to the background instead of finishing, so the activity and its state
		// survive.
		moveTaskToBack(true);
	}

	@Override
	public void onDestroy() {

		Log.d("OcvpnAio", "AioActivity onDestroy");
		// Only the speed test is stopped here; a running VPN service keeps running.
		stopSpeedTest();
		super.onDestroy();
	}

	protected void onConnectClicked() {

		if(!vpnConnected) {

			if(selectedServer == null) {

				showToast(R.string.select_server_first);
				enableConnectButton();
			}
			else {

				// When autoConnect is set, a logged-out user is sent to the account screen; the
				// button then stays disabled until a later callback re-enables it.
				if(autoConnect && !AppManager.loggedIn) {

					openAccountActivity(true);
				}
				else {

					connectToServer();
				}
			}
		}
		else {

			// When already connected, the tap disconnects and resets the progress wheel.
			disconnectVpn(true);
		}
	}

	public void enableConnectButton() {

		connectButton.setEnabled(true);
	}

	public void disableConnectButton() {

		connectButton.setEnabled(false);
	}

	/**
	 * progressDone false keeps the status text and wheel as they are; startConnection uses that
	 * while it replaces a running VPN service.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	void disconnectVpn(boolean progressDone) {

		// Stops the free-time countdown so it cannot overwrite the status text after
		// disconnecting.
		if(countdownTimer != null) {

			countdownTimer.cancel();
		}

		// Tells running connection components to close before their service is stopped.
		sendBroadcast(new Intent("ocvpnaio.close"));

		Log.d("OcvpnAio", "disconnect vpn " + isVpnServiceRunning() + ", stopped:");

		boolean stopped = stopService(new Intent(this, AioService.class));

		// Kills helper processes even when stopService found nothing, since they may outlive their
		// service.
		killNativeProcesses();

		this.getAppState().cancelAliveSignal();
		getAppState().refreshConnection();

		onDisconnected(progressDone);

		Log.d("OcvpnAio", "Disconnect service " + stopped);
	}

	private void openAccountActivity(boolean autoConnect) {
		Intent intent = new Intent(this, AccountActivity.class);
		if(autoConnect) {

			intent.putExtra("autoConnect", true);
		}
		this.startActivity(intent);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Data preparation is retried on each resume until serverReady becomes true.
		if(!serverReady) {

			AioDataPreparer.start(this);
		}

		AppManager.updateVipLevel();

		// Keeps the button label in step with the real SpeedTestService state, which may have
		// ended while the activity was paused.
		updateSpeedTestButton(!isSpeedTestRunning());
	}

	public void showStatusFormat(int resId, Object... args) {

		// A call with no extra arguments passes an empty array, not null, so it still goes through
		// String.format; a string without format specifiers comes out unchanged.
		if(args != null) {

			sendStatusMessage(String.format(getString(resId), args));
		}
		else {

			sendStatusMessage(getString(resId));
		}
	}

	public void showStatus(String msg) {

		sendStatusMessage(msg);
	}

	/**
	 * The message is posted to statHandler, which was created on the main thread, so background
	 * callers can update the status TextView; each update shows about 200 ms later.
	 */
	private void sendStatusMessage(String message) {
		Message msg = new Message();
		msg.what = statMessage;
		Bundle bundle = new Bundle();
		bundle.putString("stat", message);
		msg.setData(bundle);
		statHandler.sendMessageDelayed(msg, 200);
	}

	private void updateConnectionState() {

		// Either of the two services counts as connected.
		boolean running = isAioServiceRunning();

		if(running) {

			vpnConnected = true;
		}
		else {

			// If no service is running, any leftover native helpers are killed.
			killNativeProcesses();

			vpnConnected = false;
		}

		updateConnectButtonText();
	}

	public void onVpnConnected(Service service) {

		vpnConnected = true;

		updateConnectButtonText();
		showConnectedNotification();
		enableConnectButton();

		// The wheel stops and "connected" is shown before the countdown starts, because the
		// countdown's ticks then overwrite the status line.
		ProgressHelper.stopWheel(progressWheel);
		showStatusFormat(R.string.connected);

		// Remaining time is the stored stop time minus elapsedRealtime; for example, a stop time
		// of 1,000,000 and a current time of 700,000 give 300,000 ms.
		startCountdown(getAppState().getStopServiceTime() - SystemClock.elapsedRealtime());

		// Only servers outside the CN group whose group is above the free group are recorded
		// through markNonCnVipConnected.
		if(selectedServer != null && !selectedServer.isCn() && selectedServer.serverGroup > ShadowSocksServer.SERVER_GROUP_FREE) {

			AppManager.instance.markNonCnVipConnected();
		}
	}

	private void updateConnectButtonText() {

		if(vpnConnected) {

			connectButton.setText(R.string.disconnect);
		}
		else {

			connectButton.setText(R.string.connect);
		}
	}

	/**
	 * Scans every running service by class name; the result drives vpnConnected in
	 * updateConnectionState.
	 */
	public boolean isAioServiceRunning() {

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

			if(AioService.class.getName().equals(service.service.getClassName())) {
				return true;
			}

			if(AioVpnService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each helper, first kills the pid stored in its pid file under filesPath, then kills any
	 * process with that name. It then deletes the DNS cache and flushes the nat OUTPUT chain, all
	 * sent to ShellUtil as one newline-separated script.
	 */
	public static void killNativeProcesses() {

		StringBuilder command = new StringBuilder();

		command.append(String.format("kill -9 `cat %spdnsd.pid`", filesPath)).append("\n");
		command.append("killall -9 pdnsd").append("\n");

		command.append(String.format("kill -9 `cat %sss-local.pid`", filesPath)).append("\n");
		command.append("killall -9 ss-local").append("\n");

		command.append(String.format("kill -9 `cat %sss-tunnel.pid`", filesPath)).append("\n");
		command.append("killall -9 ss-tunnel").append("\n");

		command.append(String.format("kill -9 `cat %stun2socks.pid`", filesPath)).append("\n");
		command.append("killall -9 tun2socks").append("\n");

		command.append(String.format("kill -9 `cat %sredsocks.pid`", filesPath)).append("\n");
		command.append("killall -9 redsocks").append("\n");

		command.append("rm ").append(filesPath).append("pdnsd.cache").append("\n");

		command.append(ShellUtil.iptablesPath() + " -t nat -F OUTPUT").append("\n");

		ShellUtil.runCommand(command.toString());
	}

	/**
	 * Executables come from the ABI subfolder, while redsocks.conf comes from the asset root
	 * because it is copied with dir false.
	 */
	private void extractBinaries() {

		File folder = new File(filesPath);

		abiFolder = com.github.shadowsocks.System.getABI() + "/";

        extractAsset(folder, "pdnsd", true);
        extractAsset(folder, "redsocks", true);
		extractAsset(folder, "redsocks.conf", false);
		extractAsset(folder, "ss-local", true);
		extractAsset(folder, "ss-tunnel", true);
		extractAsset(folder, "tun2socks", true);

		// Permissions are set on the folder and its contents after copying, so files kept from an
		// earlier install also become executable.
		ShellUtil.runCommand("chmod 755 " + filesPath);
		ShellUtil.runCommand("chmod 755 " + filesPath + "*");
		ShellUtil.runCommand("chmod 755 -R " + filesPath);
		ShellUtil.runCommand("chmod 755 -R " + filesPath + "*");
	}

	/**
	 * Requires selectedServer to be non-null; onConnectClicked checks this first.
	 */
	protected void connectToServer() {

		showStatusFormat(R.string.conning_server_format, selectedServer.displayName);

		ProgressHelper.startWheel(progressWheel);

		// If the expiry is already known the connection starts at once; otherwise it is fetched
		// first, and a failed fetch resets the UI as disconnected.
		if(AppManager.expiryMillis != null) {

			startConnection();
		}
		else {

			ServerApi.fetchUserExpire(new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
				@Override
				public void handle(JSONObject response) {

					startConnection();
				}
			}, new AioJsonResponseHandler.FailureCallback() {
				@Override
				public void onFailed() {

					onDisconnected(true);
				}
			}));
		}
	}

	/**
	 * Any gate that blocks the connection calls onDisconnected(true) and returns, so the user must
	 * tap connect again.
	 */
	private void startConnection() {

		stopSpeedTest();
		AppManager.updateVipLevel();

		// The server group value doubles as the VIP level needed; for example, a SERVER_GROUP_VIP
		// server with vipLevel 0 shows the VIP toast and the user type dialog.
		if(selectedServer.serverGroup != ShadowSocksServer.SERVER_GROUP_FREE) {

			if(selectedServer.serverGroup == ShadowSocksServer.SERVER_GROUP_VIP) {

				if(AppManager.vipLevel < selectedServer.serverGroup) {

					showToast(R.string.server_vip_info);

					onDisconnected(true);
					UserTypeDialog.showUserTypeDialog(AioActivity.this);

					return;
				}
			} else if(selectedServer.serverGroup == ShadowSocksServer.SERVER_GROUP_VIP_SPECIAL) {

				if(AppManager.vipLevel < selectedServer.serverGroup) {

					showToast(R.string.server_vip_premium_info);

					onDisconnected(true);
					UserTypeDialog.showUserTypeDialog(AioActivity.this);

					return;
				}
			}
		}

		// Users below level 1 see the upsell dialog when it is allowed, or otherwise an
		// interstitial if one is due; either one cancels this attempt.
		if(AppManager.vipLevel < 1) {

			if(UserTypeDialog.showUserTypeDialogIfAllowed(AioActivity.this)) {

				onDisconnected(true);
				return;
			}
			else if(tryShowAd()) {

				onDisconnected(true);
				return;
			}
		}

		// Leftover helpers are cleared before a new tunnel starts, so stale processes or pid files
		// do not remain.
		killNativeProcesses();

		this.getAppState().cancelAliveSignal();
		ServerApi.logConnection(selectedServer.address);

		// Without root, the VpnService consent path starts AioVpnService. With root, AioService and
		// its nat rules are started directly.
		if(!hasRootAccess()) {

			// A VPN service that is already running is stopped without resetting the progress. The
			// button is then disabled until the new service or a refusal calls back.
			if(isVpnServiceRunning()) {

				disconnectVpn(false);
				disableConnectButton();
			}

			prepareVpn();
		}
		else {

			Intent intent = new Intent(this, AioService.class);
			startService(intent);
		}
	}

	/**
	 * Shows an ad only when the user is not VIP and adDeadline has passed. If the ad is not loaded
	 * yet, a load starts and it returns false so connecting goes on. After a shown ad the next
	 * deadline is 180,000 ms (3 minutes) away, and a reload is queued after 100,000 ms.
	 */
	private boolean tryShowAd() {

		boolean result = false;

		if(AppManager.vipLevel <= 0 && System.currentTimeMillis() >= adDeadline) {

			if(!interstitialAd.isLoaded()) {

				loadInterstitialAd();
			}
			else {

				interstitialAd.show();

				adDeadline = System.currentTimeMillis() + 180000L;

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						loadInterstitialAd();
					}
				}, 100 * 1000);

				result = true;
			}
		}

		return result;
	}

	public boolean isVpnServiceRunning() {

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

			if(AioVpnService.class.getName().equals(service.service.getClassName())) {

				return true;
			}
		}
		return false;
	}

	public boolean isSpeedTestRunning() {

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

			if(SpeedTestService.class.getName().equals(service.service.getClassName())) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a toast and returns true while a speed test runs, so a caller can stop early.
	 */
	public boolean reportSpeedTestRunning() {

		if(isSpeedTestRunning()) {

			showToast(R.string.speed_test_running);

			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void prepareVpn() {

		// VpnService.prepare returns null when consent was already given; in that case
		// onActivityResult is called directly with RESULT_OK, so both paths start AioVpnService
		// the same way.
		Intent intent = VpnService.prepare(this);
		if(intent != null) {

			startActivityForResult(intent, vpnRequestCode);
		}
		else {

			onActivityResult(vpnRequestCode, Activity.RESULT_OK, null);
		}
	}

	private boolean hasRootAccess() {

		return ShellUtil.isRootAvailable();
	}

	/**
	 * Handles only the VPN consent request; a refusal resets the UI as disconnected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == vpnRequestCode) {

			if(resultCode == Activity.RESULT_OK) {

				Intent intent = new Intent(AioActivity.this, AioVpnService.class);
				startService(intent);
			}
			else {

				onDisconnected(true);
			}
		}
	}

	public AppManager getAppState() {
		return AppManager.instance;
	}

	private void extractAsset(File dstFolder, String assetName, boolean dir) {
		copyAsset(dstFolder, assetName, assetName, dir);
	}

	/**
	 * An existing destination file is left untouched; extractBinaries sets permissions on all
	 * files afterwards. The chmod here uses assetName, which matches dstName for every call from
	 * extractAsset.
	 */
	private void copyAsset(File dstFolder, String assetName, String dstName, boolean dir) {
		try {
			InputStream in = getAssets().open(dir ? (abiFolder + assetName) : assetName);
			File outFile = new File(dstFolder.getAbsolutePath() + "/" + dstName);

			if(!outFile.exists()) {

				org.apache.commons.io.FileUtils.copyInputStreamToFile(in, outFile);

				ShellUtil.runCommand("chmod 755 " + filesPath + assetName);
			}
			in.close();
		}
		catch(IOException e) {

			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.aio, menu);

		MenuItem buyMenu = menu.findItem(R.id.buy_menu_item);

		// The buy and free-points items are hidden according to AppManager switches.
		if(AppManager.instance.isPaymentPortalDisabled()) {

			buyMenu.setVisible(false);
		}

		MenuItem freeMenu = menu.findItem(R.id.get_pts_menu_item);

		if(AppManager.instance.isFreePointsDisabled()) {

			freeMenu.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch(item.getItemId()) {

			case R.id.buy_menu_item:
				openPurchase();
				break;
			case R.id.setting_item:
				Intent intent = new Intent(this, AioSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.send_feedback_item:

				sendFeedbackEmail();

				break;
			case R.id.account_settings:

				openAccountActivity(false);

				break;
			case R.id.tos_item:

				String tosUrl = AppManager.instance.getTosUrl();

				// A terms or privacy link opens only when its URL ends with "html"; a null or
				// other value shows the stay-tuned toast.
				if(tosUrl != null && tosUrl.endsWith("html")) {

					openUrl(tosUrl);
				}
				else {

					showToast(R.string.stay_tuned);
				}

				break;
			case R.id.privay_item:

				String aopUrl = AppManager.instance.getAopUrl();

				if(aopUrl != null && aopUrl.endsWith("html")) {

					openUrl(aopUrl);
				}
				else {

					showToast(R.string.stay_tuned);
				}

				break;
			case R.id.get_pts_menu_item:

				FreeOfferHelper.showFreeOffer(this);

				break;
			case R.id.share_item:

				BonusDialogs.shareBonusCode(this, AppManager.bonusCode);

				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private void sendFeedbackEmail() {

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] to = {"feedback@mail.example"};

		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.feedback_header));

		// The chooser opens only after the diagnostic report has been media-scanned, inside the
		// callback that adds its URI and the subject; if no report is written, nothing opens.
		File reportFile = SupportReport.writeDiagnosticReport(this);

		if(reportFile != null) {

			MediaScannerConnection.scanFile(this, new String[]{reportFile.toString()}, new String[]{
				"*"}, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {

					Log.d("OcvpnAio", "scanned uri " + path + " , " + uri);

					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + getString(R.string.feedback_title));

					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
				}
			});
		}
	}

	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void openPurchase() {

		// Buying needs a login; otherwise the account screen opens with the purchase-flow and
		// show-pay extras.
		if(AppManager.loggedIn) {

			Intent intent = new Intent(this, PayActivity.class);
			startActivity(intent);
		}
		else {

			showToast(R.string.buy_login_info);

			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra(AccountActivity.EXTRA_PURCHASE_FLOW, true);
			intent.putExtra(AccountActivity.EXTRA_SHOW_PAY, true);
			this.startActivity(intent);
		}
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Holds the activity explicitly and updates the status TextView only for statMessage messages.
	 */
	static class StatusHandler extends Handler {

		AioActivity activity;

		public StatusHandler(AioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {

			if(msg.what == statMessage) {

				TextView statView = (TextView) activity.findViewById(R.id.connectStats);
				statView.setText(msg.getData().getString("stat"));
			}
		}
	}

	Handler statHandler;

	@Override
	public void onNewIntent(Intent intent) {

		Log.d("OcvpnAio", "AioActivity onNewIntent");
	}

	public void setServer(ShadowSocksServer server) {

		// A new object is built from the argument and stored in the static selectedServer.
		selectedServer = new ShadowSocksServer(server);
	}

	public void onDisconnected(boolean isProgressDone) {

		vpnConnected = false;

		enableConnectButton();

		updateConnectButtonText();
		cancelNotification();

		// Only a finished attempt resets the status text and the progress wheel;
		// disconnectVpn(false) leaves both for the connection that follows.
		if(isProgressDone) {

			showStatusFormat(R.string.rdy_conn);

			ProgressHelper.finishWheel(progressWheel);
		}
	}

	public void showConnectionNotification(boolean connected) {

		String title = !connected ? this.getString(R.string.conning) : this.getString(R.string.connected);
		String cmsg = String.format(this.getString(R.string.connected_server), this.getAppState().getServerDisplay());

		Intent intent = new Intent(this, AioActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Notification id 211 below must match cancelNotification.
		int requestCode = 0;
		PendingIntent appIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this).setContentTitle(title).setSmallIcon(R.drawable.ic_launcher).setContentText(cmsg).setAutoCancel(false).setTicker(cmsg).
			addAction(android.R.drawable.ic_delete, getString(R.string.disconnect), getDisconnectPendingIntent());

		notBuilder.setContentIntent(appIntent);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = notBuilder.build();
		// Assigned after build, replacing the builder's flags, so the user cannot swipe the
		// ongoing notice away.
		notification.flags = Notification.FLAG_NO_CLEAR;
		manager.notify(211, notification);
	}

	private PendingIntent getDisconnectPendingIntent() {

		// The notice's disconnect action sends this broadcast to DelayedDisconnectReceiver.
		Intent intentStop = new Intent(this, DelayedDisconnectReceiver.class);
		intentStop.setAction("delay.stopaio.service.action");
		return PendingIntent.getBroadcast(this, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void showConnectedNotification() {
		showConnectionNotification(true);
	}

	public void cancelNotification() {

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(211);
	}

	public void startCountdown(long offset) {

		// only count down when the remaining time is within the free limit
		if(offset > AioDataPreparer.freeLimitMillis + 30000L) {

			return;
		}

		countdownTimer = new ConnectCountdown(offset, 1000);
		countdownTimer.start();
	}

	private static long minuteMillis = 60000;

	class ConnectCountdown extends CountDownTimer {

		public ConnectCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Formats the remaining time as minutes and seconds; for example, 125,000 ms gives
			// 125000/60000 = 2 and (125000 % 60000)/1000 = 5, shown as "02:05".
			showStatus(String.format("%02d:%02d", millisUntilFinished / minuteMillis, (millisUntilFinished % minuteMillis) / 1000));
		}

		@Override
		public void onFinish() {

			cancel();
		}
	}

	/**
	 * Shared by startActivityForResult in prepareVpn and the check in onActivityResult.
	 */
	private static int vpnRequestCode = 110;
}
