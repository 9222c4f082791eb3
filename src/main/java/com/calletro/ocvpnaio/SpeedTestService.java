/*
 * Measures download speed, ping and reach rate for the servers in the shared server list from a
 * started service, and writes the results into each server object and the activity's list rows.
 * onStartCommand loads the accuracy settings, then startTest runs two chains side by side: the
 * speed chain (initTests, runSingle, a runner's task, then a tracker callback or a per-server
 * timeout that advances currentIndex) and the ping chain (startPing, then pingNext in an
 * AsyncTask). Both chains start at the intent's idxStart offset and wrap around the list by
 * modulo. Results go to ProgressHandler, whose END handling calls checkAllDone to save the servers
 * and stop the service. A stop broadcast sets stopRequested, which halts both chains at their next
 * step.
 */
package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dreamarr.oio.org.R;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service that runs speedtest and latency test in background
 * Speedtest runs in strict serial order
 */
public class SpeedTestService extends Service {

    /**
     * Configurations. Loaded from the user settings by loadConfig
     */

    /**
     * Ping times for each ping test
     */
    static int pingCount=1;

    /**
     * Seconds each server's speed test is allowed to run
     */
    static int intervalSeconds =1;

    /**
     * Sample count passed to the connector speed test
     */
    static int sampleCount =5;

    /**
     * Position of the first server to test; both loops count from here up to
     * servers.size()+startOffset and take the index modulo the list size, so with 10 servers and
     * offset 7 the order is 7, 8, 9, 0, ..., 6.
     */
    int startOffset=0;
    /**
     * Byte count the UDP tester treats as the whole download; it keeps reading datagrams until its
     * running count reaches this value.
     */
    final long totalBytes=3058560L;
    /**
     * Per-server flag set by markServerDone and shared by the timeout and onSuccess, so only the
     * first of them advances the speed loop for a server.
     */
    Map<Integer, Boolean> serverFinished = new HashMap<>() ;
    /**
     * Set when a stop request is received, so the tests finish without waiting for background work
     */
    boolean speedTestFinished =false,pingFinished=false, stopRequested=false;

    public SpeedTestService(){

    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Both arrays are indexed by the accuracy setting, so index 2 gives 8 pings and 8 seconds per
     * server.
     */
    private static final int[] pingCounts=new int[]{3,5,8,10};
    private static final int[] intervals=new int[]{3,5,8,10};
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        loadConfig();
        // A missing extra falls back to starting at the first server.
        startOffset=intent.getIntExtra("idxStart",0);

        startTest(AppManager.aioActivity);

        // Both the app's close action and device shutdown end the run.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ocvpnaio.close.speed");
        filter.addAction(Intent.ACTION_SHUTDOWN);

        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering also sets stopRequested, which the ping and speed loops check
                // before moving to their next server.
                unregisterStopReceiver();
                //force stop
                stopSelf();
            }
        };

        registerReceiver(stopReceiver, filter);

        // A run needs the activity, so Android does not start it again with no intent.
        return START_NOT_STICKY;
    }
    /**
     * Copies the accuracy and thread settings into the static fields; an accuracy index outside
     * 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public static void loadConfig(){
        AppManager pref=AppManager.instance;
        int speedIndex=pref.getSpeedTestAccu();
        pingCount=pingCounts[speedIndex];
        intervalSeconds=intervals[speedIndex];
        sampleCount=pref.getSpeedTestThreads();
    }

    @Override
    public void onDestroy(){
        // The null check inside makes this a no-op when the stop broadcast or checkAllDone has
        // already unregistered.
        unregisterStopReceiver();
        super.onDestroy();
    }

    BroadcastReceiver stopReceiver;
    /**
     * Clears the field so a second call skips unregistering; each call that does unregister also
     * marks the run as stopped.
     */
    private void unregisterStopReceiver() {
        if (stopReceiver != null) {
            stopRequested=true;
            unregisterReceiver(stopReceiver);
            stopReceiver=null;
        }
    }

    /**
     * Set by ProgressHandler when an END message of the matching kind arrives after a stop
     * request; checkAllDone reads them.
     */
    private boolean speedDone,pingDone,stableDone;
    /**
     * Created in startTest on the thread running onStartCommand, the main thread for a service, so
     * its messages are handled on the main looper.
     */
    ProgressHandler uiHandler;


    /**
     * Runs after every END message. The first branch ends a stopped run once speed, ping and
     * stability have each reported, or had already gone through every server; the second ends a
     * run where both loops went through every server.
     */
    private void checkAllDone() {
        // This branch does not call stopSelf, because the path that set stopRequested is the stop
        // receiver, which already called it, or onDestroy.
        if(stopRequested&&(speedDone||speedTestFinished)&&(pingDone||pingFinished)&&(stableDone||pingFinished)){
            Log.d("SpeedTestService","All test stopped");
            if (AppManager.aioActivity!=null) {
                AppManager.aioActivity.onSpeedTestDone();
                AppManager.aioActivity.scrollToPosition(0);
                AppManager.aioActivity.setTestIdle(true);
            }
            if(AioDataPreparer.servers!=null && !AioDataPreparer.servers.isEmpty()) {
                AppManager.instance.saveServers(AioDataPreparer.servers);
            }
        }
        else  if(speedTestFinished&&pingFinished){
            Log.d("SpeedTestService","All test finished");
            if (AppManager.aioActivity!=null) {
                AppManager.aioActivity.onSpeedTestDone();
                AppManager.aioActivity.scrollToPosition(0);
                AppManager.aioActivity.setTestIdle(true);
            }
            if(AioDataPreparer.servers!=null && !AioDataPreparer.servers.isEmpty()) {
                AppManager.instance.saveServers(AioDataPreparer.servers);
            }

            // Unregistering here sets stopRequested as a side effect, after this branch has
            // already run.
            unregisterStopReceiver();
            stopSelf();
        }
    }
    private void startTest(Context ctx) {
        // The context is cast to AioActivity, so the stored activity must be of that type.
        uiHandler=new ProgressHandler((AioActivity)ctx ,this);

        // Ping begins as soon as initTests returns, without waiting for the speed loop, so the two
        // chains run concurrently.
        initTests(ctx);
        startPing();

    }


    /**
     * Next ping position, counted from startOffset; being static, it is shared by every instance
     * and reset only by startPing.
     */
    static int pingIndex =0;

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * the address as one literal word; a null value becomes the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private void startPing(){
        pingIndex=startOffset;
        pingNext();
    }

    private void pingNext() {
        // A stopped run leaves pingFinished false, so checkAllDone relies on pingDone and
        // stableDone instead.
        if(stopRequested){
            Log.d("SpeedTestService","ping all servers done due to stop");
        }
        else if(pingIndex >=AioDataPreparer.servers.size()+startOffset){
            Log.d("SpeedTestService","ping all servers done");
            pingFinished=true;
        }
        else {
            new AsyncTask<String, Integer, Boolean>() {
                // Captured when the task object is built on the calling thread, before pingIndex
                // is advanced in the background.
                final int index= pingIndex %AioDataPreparer.servers.size();

                @Override
                protected Boolean doInBackground(String... params) {
                    final ShadowSocksServer s= AioDataPreparer.servers.get(index);

                    // Ping and stability come from one shell ping, so both rows show progress
                    // together.
                    uiHandler.sendStartMessage(index,ProgressHandler.PING_START);
                    uiHandler.sendStartMessage(index,ProgressHandler.STABLE_START);

                    StringBuilder rs = new StringBuilder();

                    // Sends pingCount echoes with an 11 second ping deadline and a 20 second limit
                    // on the command; the last argument is true when root is not available.
                    ShellUtil.exec(String.format("ping -q -c %s -w 11 %s", pingCount, shellQuote(s.address)), rs, 20000L, !ShellUtil.isRootAvailable());
                    // Takes the transmitted and received counts and the second field of the
                    // min/avg/max/mdev line; for example "4 packets transmitted, 3 received" with
                    // "mdev = 10.1/20.7/30.2/4.0 ms" gives ping 20 and a reach rate of 75.
                    Pattern pattern = Pattern.compile("^.*\\n(\\d+) packets transmitted, (\\d*) received,.*mdev = .+/(.+)/.+/.+ ms.*$", Pattern.DOTALL | Pattern.MULTILINE);
                    Matcher matcher = pattern.matcher(rs.toString());
                    Log.d("SpeedTestService", "ping rs:" + rs.toString());
                    if (matcher.matches()) {
                        int transmits = Integer.parseInt(matcher.group(1));
                        int received = Integer.parseInt(matcher.group(2));
                        // The cast drops the fraction, so 20.7 ms is stored as 20.
                        s.ping = (int) Float.parseFloat(matcher.group(3));

                        s.reachRatePercentage = received * 100.0f / transmits;

                        Log.d("SpeedTestService", String.format("ping get s=%s ping=%dms send=%d received=%d rate=%s", s.displayName, s.ping, transmits, received, s.reachRatePercentage));
                    } else {
                        // 999 and a rate of 0 mark any host whose output did not match the
                        // pattern.
                        s.ping = 999;
                        s.reachRatePercentage = 0;
                        Log.d("SpeedTestService", String.format("ping fail s=%s ping=%dms", s.displayName, s.ping));
                    }

                    // Advanced here, before onPostExecute calls pingNext, so the next task reads
                    // the next position.
                    pingIndex++;
                    return true;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // For the last server pingNext sets pingFinished before the END messages are
                    // even queued, so the checkAllDone they trigger sees the ping loop as
                    // complete.
                    pingNext();
                    uiHandler.sendEndMessage(index,ProgressHandler.STABLE_END);
                    uiHandler.sendEndMessage(index,ProgressHandler.PING_END);
                }
            }.execute();
        }
    }

    /*
     *SPEED TEST IS DONE IN STRICTLY SERIAL ORDER, ONE SERVER AFTER ANOTHER
    */
    public void initTests(Context ctx){
        // Every index gets an entry so isServerDone always finds a value to unbox.
        currentIndex =startOffset;//start
        for(int i=0;i<AioDataPreparer.servers.size();i++){
            serverFinished.put(i, false);
        }

        // Pick the test method according to the preferences
        SpeedTestRunner runner;
        // Anti-obstruction mode uses the connector, which takes a bare host name; otherwise an
        // HTTP download is timed.
        if(AppManager.instance.isSpeedTestAntiObstruction()){
            runner = new AsyncSpeedTester();
        }else{
            runner = new HttpSpeedTester();
        }


        // init must run before runSingle, because it sets the context and the client or loader
        // that the tasks use.
        runner.init(ctx);
        runSingle(runner);
    }

    /**
     * Speed-loop position, static like pingIndex; the server actually tested is this value modulo
     * the list size.
     */
    static int currentIndex =0;
    static int retryCount=0;//does not use a retry
    private void runSingle(final SpeedTestRunner runner){
        Log.d("SpeedTestService","runSingle "+ currentIndex % AioDataPreparer.servers.size());
        final Context context=runner.getContext();

        if(stopRequested){
            // Cancelling makes the current tracker report what it has, which sends a SPEED_END so
            // that checkAllDone can see speedDone.
            runner.cancel();
        }else if(currentIndex >=AioDataPreparer.servers.size()+startOffset){
            Log.d("SpeedTestService","Speed test done");
            speedTestFinished =true;
            if(stopRequested) {
                //none is running here, so cancel has no effect
                runner.cancel();
            }
        }
        else {

           // Fresh accumulator for this server; each tracker adds its bytes and elapsed time to
           // it.
           final SpeedSample sample = new SpeedSample();
            retryCount=0;
           final Integer index = currentIndex % AioDataPreparer.servers.size();

            ((AioActivity)context).scrollToPosition(index);

            uiHandler.sendStartMessage(index, ProgressHandler.SPEED_START);

            // Starts the transfer, then arms a timeout on the main looper for intervalSeconds.
            runSingleThread(runner, sample, index);

            //the test for current server will stop after intervalSeconds seconds
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Whichever comes first, this timeout or the tracker's onSuccess, marks the
                    // server done and advances; the other then sees isServerDone and does nothing.
                    if(!isServerDone(index)) {
                        markServerDone(index);//stop current server speed test and does not use retry either
                        // cancel reports through the tracker's onCancel and the next line reports
                        // again, which is why onSpeedResult may run twice for a server.
                        runner.cancel();
                        onSpeedResult(index, sample);

                        // Advancing here keeps the loop going even when a transfer never calls
                        // back.
                        currentIndex++;
                        runSingle(runner);
                    }
                }

            }, intervalSeconds * 1000);
        }
    }
    private void markServerDone(int index) {
        serverFinished.put(index, true);
    }
    /**
     * Unboxes the map entry; initTests fills indexes 0 to size-1, and only indexes taken modulo
     * the size are looked up.
     */
    private boolean isServerDone(int index) {
        return serverFinished.get(index);
    }

    private void runSingleThread(SpeedTestRunner runner,SpeedSample sample,Integer index){
        final ShadowSocksServer s= AioDataPreparer.servers.get(index);
        Log.d("SpeedTestService","runSingleThread "+s.displayName);
        SpeedTestTask task;

        // Builds an HTTP URL from the host name and the configured file path; in no-cache mode a
        // timestamp query makes each request distinct.
        String url = "http://"+s.hostName+ AppManager.instance.getSpeedTestFilePath();

       if(AppManager.instance.isSpeedTestBypassIsp()) {
           url += "?its=" + System.currentTimeMillis();//avoid reading from cache
       }

        // The UDP and connector testers take only the host name, so the URL is replaced.
        if((runner instanceof UdpSpeedTester)||(runner instanceof AsyncSpeedTester)){
            url=s.hostName;
        }
        task=runner.createTask(runner,url, sample, index);
        task.execute();
    }
    //NOTE: MAY BE CALLED MORE THAN ONCE FOR THE SAME SERVER
    protected void onSpeedResult(Integer idx, SpeedSample sample) {
        // Bytes per millisecond, truncated to int; 300000 bytes over 1500 ms gives 200.
        int speed = (int)sample.averageSpeed();
        Log.d("SpeedTestService", "speed is " + speed+" , "+sample.bytesReceived);
        AioDataPreparer.servers.get(idx).speed =speed;
        uiHandler.sendEndMessage(idx, ProgressHandler.SPEED_END);
    }

    /**
     * durationMillis starts at 1 so averageSpeed never divides by zero; the elapsed times added to
     * a server's result build on that extra millisecond.
     */
    static class SpeedSample{
        long bytesReceived;
        boolean finished=false;
        /**
         * Null until the first progress callback; accumulateResult uses this to detect a transfer
         * that never started.
         */
        Long startTime;
        long durationMillis=1;
        double averageSpeed(){
            return bytesReceived*1.0/durationMillis;
        }
    }
    /**
     * Turns start, progress and end messages into row updates. The message code holds both kind
     * and step: hundreds digit 1 for speed, 2 for ping, 3 for stability; last digit 1 for start, 2
     * for progress, 3 for end. For example PING_END is 203: it is under 300, so the ping views are
     * picked, and 203 % 100 is 3, so the ping value is shown.
     */
    public static class ProgressHandler extends Handler{
        AioActivity activity;
        SpeedTestService service;
        public ProgressHandler(AioActivity activity,SpeedTestService service){
            this.activity=activity;
            this.service=service;
        }
        public static final int SPEED_START =101;
        public static final int SPEED_PROGRESS=SPEED_START+1;
        public static final int SPEED_END=SPEED_START+2;

        public static final int PING_START=SPEED_START+100;
        public static final int PING_END=PING_START+2;

        public static final int STABLE_START=PING_START+100;
        public static final int STABLE_END=STABLE_START+2;
        /**
         * Start and end messages carry only the row index; the code in what decides the step.
         */
        public void sendEndMessage(int idx,int type){
            Message msg = new Message();
            msg.what =type;
            Bundle b=new Bundle();
            b.putInt("idx",idx);
            msg.setData(b);
            this.sendMessage(msg);
        }


        public void sendStartMessage(int idx,int type){
            Message msg = new Message();
            msg.what =type;

            Bundle b=new Bundle();
            b.putInt("idx",idx);
            msg.setData(b);
            this.sendMessage(msg);
        }

        /**
         * Progress is a percent from 0 to 100 under the prog key.
         */
        public void sendProgressMessage(int idx,int type,int progress){
            Message msg=new Message();
            msg.what =type;

            Bundle b=new Bundle();
            b.putInt("idx",idx);
            b.putInt("prog",progress);
            msg.setData(b);
            this.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            TextView valueView;
            ProgressBar progressBar;
            int currentIndex=msg.getData().getInt("idx");

            if(msg.what<200){
                progressBar =(ProgressBar)activity.serverAdapter.findViewInItem(currentIndex,R.id.speedProgressBar);
                valueView =(TextView)activity.serverAdapter.findViewInItem(currentIndex, R.id.speedValue);
            }else if(msg.what<300){
                progressBar =(ProgressBar)activity.serverAdapter.findViewInItem(currentIndex,R.id.pingProgressBar);
                valueView =(TextView)activity.serverAdapter.findViewInItem(currentIndex, R.id.pingValue);
            }else{
                progressBar=(ProgressBar)activity.serverAdapter.findViewInItem(currentIndex,R.id.stableProgressBar);
                valueView =(TextView)activity.serverAdapter.findViewInItem(currentIndex, R.id.stableValue);
            }

            // On start the spinner is shown and the value hidden until the END message.
            if(msg.what%100==1) {
                progressBar.setIndeterminate(true);
                show(progressBar);

                hide(valueView);
            }else if(msg.what%100==2) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(msg.getData().getInt("prog"));
            }else if(msg.what%100==3) {
                // END shows the result already stored on the server object, and flags completion
                // for checkAllDone only when a stop was requested.
                ShadowSocksServer s=AioDataPreparer.servers.get(currentIndex);

                if(msg.what/100==1) {
                    s.updateSpeedDisplay(valueView);
                    if(service.stopRequested){
                        service.speedDone=true;
                    }
                }
                else if(msg.what/100==2) {
                    s.updatePingDisplay(valueView);
                    if(service.stopRequested){
                        service.pingDone=true;
                    }
                }else if(msg.what/100==3) {
                    s.updateStableDisplay(valueView);
                    if(service.stopRequested){
                        service.stableDone=true;
                    }
                }

                show(valueView);
                hide(progressBar);
                // Runs after every END, so the final message of the last server ends the run.
                service.checkAllDone();
            }
        }

        static void hide(View view) {
            view.setVisibility(View.GONE);
        }
        static void show(View view) {
            view.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Callbacks through which a transfer reports; SpeedResultTracker implements them and adds
     * onSuccess, which the runners call on completion.
     */
    public abstract class SpeedTestListener{
        abstract void onProgress(long bytesDone, long bytesTotal);
        abstract void onFail();

        abstract void onCancel();
        abstract void setup(SpeedTestRunner runner, SpeedSample sample, int index);
    }
    /**
     * One transfer strategy; init must come before createTask, and each runner's cancel calls the
     * current tracker's onCancel so the partial result is reported.
     */
    public abstract class SpeedTestRunner{

        abstract void init(Context ctx);
        abstract void cancel();
        abstract SpeedTestTask createTask(SpeedTestRunner runner,String url, SpeedSample sample,Integer index);
        abstract Context getContext();
    }
    public abstract class SpeedTestTask{
        abstract void execute();

    }
    /**
     * Times a UDP exchange: it sends a request datagram, counts the bytes of each reply until
     * totalBytes is reached, then calls onSuccess.
     */
    public class UdpSpeedTester extends SpeedTestRunner{

        byte[] responseBytes ;
        byte[] requestBuffer ;
        /**
         * One socket created in init serves every server this runner tests.
         */
        DatagramSocket socket;
         Context context;
        SpeedResultTracker currentTask;

        protected UdpSpeedTester(){
            super();
        }

        @Override
        void init(Context ctx) {
            this.context=ctx;
            requestBuffer[0]=1;
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports partial progress through onCancel and drops the tracker, so a second cancel
         * reports nothing.
         */
        @Override
        void cancel() {
            if(currentTask !=null){
                currentTask.onCancel();
                currentTask =null;
            }
        }
        @Override
        SpeedTestTask createTask(SpeedTestRunner runner, String url, SpeedSample sample, Integer index) {

            SpeedTestTask task = new SpeedTestTask() {

                class DownloadTask extends AsyncTask<String, Integer, String> {



                    @Override
                    protected String doInBackground(String... params) {
                        // A new tracker per task keeps each server's bytes and start time apart.
                        SpeedResultTracker listener = new SpeedResultTracker();
                        listener.setup(runner, sample, index);

                        try {
                            long count=0;
                            // Sends requestBuffer to port 27018 on the host and reads one
                            // datagram into responseBytes per round trip.
                            InetSocketAddress targetAddress = new InetSocketAddress(url, 27018);
                            DatagramPacket request = new DatagramPacket(requestBuffer, requestBuffer.length, targetAddress);
                            // Published before the loop so cancel can reach this tracker while
                            // receive blocks.
                            currentTask = listener;
                            boolean nextPacket = true;
                            while (nextPacket) {
                                Log.d("==SpeedTest==", "socket now read " + count);
                                socket.send(request);
                                DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length);
                                socket.receive(response);

                                Log.d("==SpeedTest==", "socket receive " + response.getData().length);

                                // getData returns the whole backing array, so each reply adds
                                // responseBytes.length to the count.
                                count += response.getData().length;

                                listener.onProgress(count, totalBytes);
                                // Stops once count reaches totalBytes; with 1024-byte replies that
                                // takes 2987 round trips for 3058560 bytes.
                                nextPacket=count<totalBytes;

                                if(!nextPacket){
                                    Log.d("==SpeedTest==", "socket no more "+count);
                                    listener.onSuccess();
                                }

                            }
                        } catch (SocketException e) {
                            // A socket error ends the task without a callback, leaving the timeout
                            // to report the server.
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                }

                @Override
                public void execute() {

                    DownloadTask downloadTask = new DownloadTask();

                    downloadTask.execute("");

                }
            };

            return task;
        }

        @Override
        Context getContext() {
            return context;
        }
    }

    /**
     * Hands the host, the shared speed test port and sampleCount to the connector, which calls
     * back into the tracker.
     */
    public class AsyncSpeedTester extends SpeedTestRunner{

        SpeedTestConnector client ;
        Context context;
        @Override
        void init(Context context) {
            client = new SpeedTestConnector();
            this.context=context;
        }

        @Override
        void cancel() {
            // The tracker is read into a local before use and, unlike in the other runners, is
            // kept after cancel; closeAll then closes the connector's connections.
            SpeedResultTracker task = currentTask;
                if (task != null) {
                    task.onCancel();
                }
                if(client!=null){
                    client.closeAll();
                }
        }

        SpeedResultTracker currentTask;

        @Override
        SpeedTestTask createTask(SpeedTestRunner runner,String url, SpeedSample sample, Integer index) {
            SpeedTestTask task = new SpeedTestTask() {



                @Override
                public void execute() {
                    SpeedResultTracker listener = new SpeedResultTracker();
                    listener.setup(runner,sample, index);

                    client.startConnections(url, AioDataPreparer.speedTestServerPort,"",
                            sampleCount,listener);
                    // Set after startConnections returns, so a cancel during that call finds the
                    // previous tracker.
                    currentTask = listener;


                }
            };

            return task;
        }

        @Override
        Context getContext() {
            return context;
        }
    }
    /**
     * Times an HTTP download with Ion, writing the body to an in-memory stream and sending
     * progress and completion to the tracker.
     */
    public class HttpSpeedTester extends SpeedTestRunner{
        
        Context context;
        LoadBuilder<Builders.Any.B> futureLoader ;
        @Override
        void init(Context ctx) {
            this.context=ctx;
            // One loader per runner, built from the activity context.
            futureLoader = Ion.with(context);
        }
        Future<ByteArrayOutputStream> downloadFuture;
        SpeedResultTracker currentTask;

        @Override
        void cancel() {
            // The tracker reports first, then the download future is cancelled and cleared.
            if(currentTask !=null){
                currentTask.onCancel();
                currentTask =null;
            }

            if(downloadFuture!=null){
                downloadFuture.cancel(true);
                downloadFuture=null;
            }
        }

        @Override
        SpeedTestTask createTask(SpeedTestRunner runner, String url, SpeedSample sample, Integer index) {
                SpeedTestTask task = new SpeedTestTask() {


                    @Override
                    public void execute() {
                        SpeedResultTracker listener = new SpeedResultTracker();
                        listener.setup(runner,sample, index);

                        Future<ByteArrayOutputStream> downloadTask;
                       // The two branches differ only in the extra noCache() call in no-cache mode; both
                       // send progress to onProgress and completion to onFail or onSuccess.
                       if(AppManager.instance.isSpeedTestBypassIsp()) {

                           downloadTask = futureLoader.load(url).noCache().progress(new ProgressCallback() {
                               @Override
                               public void onProgress(long downloaded,long total) {
                                   listener.onProgress(downloaded, total);
                               }
                           }).write(new ByteArrayOutputStream()).setCallback(new FutureCallback<ByteArrayOutputStream>() {
                               @Override
                               public void onCompleted(Exception e, ByteArrayOutputStream result) {
                                   // An error only reaches onFail, which logs; the result is
                                   // reported by cancel or by the timeout.
                                   if (e != null) {
                                       listener.onFail();
                                   } else {
                                       listener.onSuccess();
                                   }
                               }
                           });
                       }else{
                           downloadTask = futureLoader.load(url).progress(new ProgressCallback() {
                               @Override
                               public void onProgress(long downloaded,long total) {
                                   listener.onProgress(downloaded, total);
                               }
                           }).write(new ByteArrayOutputStream()).setCallback(new FutureCallback<ByteArrayOutputStream>() {
                               @Override
                               public void onCompleted(Exception e, ByteArrayOutputStream result) {
                                   if (e != null) {
                                       listener.onFail();
                                   } else {
                                       listener.onSuccess();
                                   }

                               }
                           });
                       }

                        // Stored so cancel can reach both the tracker and the future.
                        currentTask = listener;
                        downloadFuture= downloadTask;

                    }
                };

                return task;
        }

        @Override
        Context getContext() {
            return context;
        }
    }
    /**
     * Follows one transfer: onProgress records bytes and the start time in its own sample, and
     * onSuccess or onCancel folds them into the server's shared result.
     */
    public class SpeedResultTracker extends SpeedTestListener{

        SpeedTestRunner runner;
        int serverIndex;
        SpeedSample result;
        /**
         * Per-transfer sample; result points to the server's accumulator handed over in setup.
         */
        final SpeedSample sample=new SpeedSample();
        @Override
        void setup(SpeedTestRunner runner, SpeedSample serverSample, int index) {
            result=serverSample;
            serverIndex=index;
            this.runner=runner;
        }

        /**
         * Last reported percent; progress messages go out only when it rises.
         */
        int lastPercent;

        /**
         * Adds this transfer's bytes and elapsed time to result at most once, guarded by finished.
         * If no progress ever arrived, the duration is set to the full interval instead of added,
         * for example 5000 ms for intervalSeconds 5.
         */
        void accumulateResult(){

            if(!sample.finished){
                result.bytesReceived +=sample.bytesReceived;

                if(sample.startTime!=null){
                    result.durationMillis+=System.currentTimeMillis()-sample.startTime;
                }
                else{
                    result.durationMillis =intervalSeconds *1000;
                }

                sample.finished=true;
            }}

        @Override
        void onProgress(long downloaded,long total) {
            // The clock starts at the first callback, not when the request is made, so connection
            // setup is not counted.
            if(sample.startTime==null){
                sample.startTime=System.currentTimeMillis();
            }

            // downloaded is a running total, so it replaces the stored value rather than adding to
            // it.
            sample.bytesReceived =downloaded;
            // For example 1529280 of 3058560 bytes gives 50.
            int percent = (int) (downloaded * 100.0f / total);
            if (percent > lastPercent) {
                SpeedTestService.this.uiHandler.sendProgressMessage(serverIndex, ProgressHandler.SPEED_PROGRESS, percent);
            }
            lastPercent=percent;
        }

        @Override
        void onFail() {
            Log.d("SpeedTestService","speed fail "+sample.averageSpeed());
        }

        @Override
        void onCancel() {
            // A cancel reports whatever arrived so far as this server's result.
            Log.d("SpeedTestService","speed onCancel "+serverIndex);
            accumulateResult();
            onSpeedResult(serverIndex, result);
        }

        void onSuccess() {
            Log.d("SpeedTestService","onSuccess "+serverIndex+" , "+retryCount);
            accumulateResult();
            // runSingle always resets retryCount to 0, so this branch reports the server and moves
            // to the next, unless the interval's timeout has already done so.
            if(retryCount==0 && !isServerDone(serverIndex)) {
                //stop current server speed test, go to next
                markServerDone(serverIndex);
                onSpeedResult(serverIndex, result);

                currentIndex++;
                runSingle(runner);
            }
            else if(!isServerDone(serverIndex)){
                if(retryCount<0) {
                    retryCount++;
                    runSingleThread(runner, result, serverIndex);
                }
            }
        }

    }
}
