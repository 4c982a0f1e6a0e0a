/*
 * Records sensor data in the background as a started service and turns each recording into
 * converted files when the service is destroyed. onStartCommand takes a partial wake lock and runs
 * startSensorThreads on a worker thread. That thread creates a directory named after the start
 * time, starts one RecordingThread per activated custom-interval sensor plus one shared thread for
 * all interval sensors, and then promotes the service to the foreground. onDestroy interrupts
 * every recording thread and gives each a converter thread that joins it, converts its file and
 * signals a shared lock; a coordinating thread waits on that lock to advance a progress
 * notification. sensorThreads, usedSensors and directory are filled at startup and read again at
 * shutdown, so onStartCommand must run before onDestroy, which releases the wake lock it sets.
 */
package org.zenvonor.recording;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.zenvonor.MainActivity;
import org.zenvonor.R;
import org.zenvonor.ZenvoNorApp;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.ui.settings.GeneralPreferenceItem;
import org.zenvonor.ui.settings.PreferenceItem;

/**
 * Started service only; onBind returns null, so clients cannot bind to it.
 */
public class RecordDataService extends Service {
    /**
     * Constants
     */

    private static final String RECORD_DATA_SERVICE_TAG = "Record Data Service";
    /**
     * The ZenvoNor Manager
     */
    private ZenvoNorManager zenvoNorManager;

    /**
     * The directory where the recording will be stored
     */
    private File directory;
    /**
     * Start time formatted as yyyy-MM-dd'T'HH:mm:ss; it names the recording directory and is
     * written as "Started" in the metadata. It stays null until the starter thread sets it.
     */
    private String fileName;

    /**
     * A list of sensors used in this recording
     */
    private List<KrakenSensor> usedSensors;

    /**
     * Holds one thread per custom-interval sensor plus at most one for all interval sensors. The
     * starter thread adds to it, and onDestroy's threads read it to interrupt, convert and count
     * progress.
     */
    private final List<RecordingThread> sensorThreads = new LinkedList<>();

    /**
     * Created and acquired in onStartCommand and released in onDestroy, so the CPU keeps running
     * while sensors are recorded with the screen off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Passed to every RecordingThread and serialized into the metadata file as "GeneralSettings".
     */
    private GeneralPreferenceItem generalSettings;

    /**
     * Posts three notification IDs: 3337 for startup progress, 2337 for conversion progress and
     * 2338 for the finished message.
     */
    private NotificationManagerCompat notificationManager;


    /**
     * A reference to the app's {@link SharedPreferences}
     */
    private SharedPreferences preferences;

    /**
     * Runs before onStartCommand, so all fields read by the starter thread are set here.
     */
    @Override
    public void onCreate() {
        // create file
        directory = new File(getFilesDir(), ZenvoNorApp.KRAKEN_READOUT_DIR);
        // The base readout directory set above is later replaced by a per-recording subdirectory
        // in startSensorThreads.
        preferences = getApplicationContext().getSharedPreferences(ZenvoNorApp.KRAKEN_PREFS, Context.MODE_PRIVATE);
        generalSettings = PreferenceItem.PrefItemHandler.getGeneralPref(preferences);
        // Stays empty until the starter thread adds the sensors it actually started.
        usedSensors = new LinkedList<>();

        this.notificationManager = NotificationManagerCompat.from(this);
    }

    /**
     * Stops recording and converts the files off the main thread, while the main thread releases
     * the wake lock and rewrites the metadata with the stop time.
     */
    @Override
    public void onDestroy() {
        Log.d(RECORD_DATA_SERVICE_TAG, "Service cancelled");

        // Convert all files if needed
        List<RecordingThread> allReadOutThreads = new ArrayList<>(sensorThreads);

        // start readouts
        Object refObject = new Object(); // used to synchronize

        // The same builder is updated by the coordinating thread and by the main thread, and is
        // posted under ID 2337 each time.
        NotificationCompat.Builder notificationBuilder = createNotification("Finishing data recording")
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Coordinating thread, so joining and converting never block the main thread inside
        // onDestroy.
        Thread converterThread = new Thread(() -> {
            for (RecordingThread recT : sensorThreads) {
                Log.d(RECORD_DATA_SERVICE_TAG,
                        "interrupting Thread " + recT.getName());

                // The converter is started before the interrupt; it blocks in join until the
                // interrupted recording thread has ended.
                Thread readOutThread = getConvertingThread(
                        recT,
                        refObject,
                        allReadOutThreads
                );
                readOutThread.start();

                // The interrupt asks the recording thread to stop; its own interrupt handling
                // decides when it ends.
                recT.interrupt();
            }

            // wait until all Runnables have been stopped an converted
            while (!allReadOutThreads.isEmpty()) {
                // Each wake-up means one converter thread removed its recording thread from
                // allReadOutThreads, so progress is total minus remaining, e.g. 4 threads with 1
                // left shows 3 of 4. The list is checked again under the lock, so a converter that
                // finished before this wait does not leave it waiting forever.
                synchronized (refObject) {
                    try {
                        if (!allReadOutThreads.isEmpty()) refObject.wait();

                        // update Notification
                        Notification updatedNotification = notificationBuilder.setProgress(
                                sensorThreads.size(),
                                sensorThreads.size() - allReadOutThreads.size(),
                                false
                        ).setOnlyAlertOnce(true).build();

                        // notify Runnable Service
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                            // TODO: Consider calling
                            //    ActivityCompat#requestPermissions
                            // here to request the missing permissions, and then overriding
                            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                            //                                          int[] grantResults)
                            // to handle the case where the user grants the permission. See the documentation
                            // for ActivityCompat#requestPermissions for more details.
                            showToast("Notification Permissions missing");
                            // Returning here ends the coordinating thread, so the final
                            // main-thread notifications below are not posted.
                            return;
                        }
                        // Reusing ID 2337 replaces the earlier "Processing..." notification in
                        // place instead of stacking a new one.
                        notificationManager.notify(2337, updatedNotification);
                    } catch (InterruptedException e) {
                        Log.e(RECORD_DATA_SERVICE_TAG, Objects.requireNonNull(e.getMessage()));
                    }
                }
            }

            // The final notifications are posted from the main looper through a Handler.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Notification newNotification = createNotification("Recording Data")
                        .setContentText("Processing of Recording finished")
                        .setAutoCancel(true).build();

                // Progress 0, 0 removes the bar. The notification is posted once more and then
                // cancelled, and ID 2338 is left as the auto-cancelling "finished" message.
                notificationBuilder.setProgress(
                        0, 0, false
                );
                Notification updatedNotification = notificationBuilder.build();

                notificationManager.notify(2337, updatedNotification);
                
                // cancel old notification
                notificationManager.cancel(2337);

                // notify finished
                notificationManager.notify(2338, newNotification);
            });
        });

        // The name and priority only label and weight the coordinator; they are not used
        // elsewhere.
        converterThread.setPriority(Thread.MAX_PRIORITY);
        converterThread.setName("Converting Recording");
        converterThread.start();

        // Release WakeLock
        this.wakeLock.release();
        Log.d(RECORD_DATA_SERVICE_TAG, "WakeLock cancelled");

        // Create usedSensorFile
        createRecordFile();

        // notification
        notificationBuilder.setContentText("Processing...")
                .setProgress(sensorThreads.size(), 0, false)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // First posting of the conversion notification, with progress 0 of the thread count (for
        // example 0 of 3). The coordinating thread then advances it under the same ID.
        notificationManager.notify(2337, notificationBuilder.build());
    }

    /**
     * Returns an unstarted thread that waits for recT to end, calls its convertFile, then removes
     * recT from allReadOutThreads and wakes the coordinator.
     */
    private static Thread getConvertingThread(
            RecordingThread recT,
            Object refObject,
            List<RecordingThread> allReadOutThreads
    ) {
        Thread readOutThread = new Thread(() -> {
            try {
                // join returns only after the recording thread has ended, so convertFile never
                // runs while recording is still writing.
                recT.join();

                // convert the recorded file
                recT.convertFile();

                // remove the Thread from the list and notify the Thread who is listening
                synchronized (refObject) {
                    // Removal and notify happen under the same lock the coordinator checks, so the
                    // emptiness check and the wait cannot miss this update. The coordinator is the
                    // only thread that waits on refObject, so notify is enough.
                    allReadOutThreads.remove(recT);
                    refObject.notify();
                }
            } catch (InterruptedException e) {
                Log.d(RECORD_DATA_SERVICE_TAG, Objects.requireNonNull(e.getMessage()));
            }
        });

        // Named after the recording thread with "-convert" appended.
        readOutThread.setPriority(Thread.MAX_PRIORITY);
        readOutThread.setName(recT.getName() + "-convert");

        return readOutThread;
    }


    /**
     * Returns the startup work as a Runnable that onStartCommand runs on its own thread.
     */
    Runnable startSensorThreads() {
        return () -> {
            // The manager is created on this worker thread and supplies the activated sensor lists
            // below.
            zenvoNorManager = new ZenvoNorManager(getApplicationContext());

            // create and show a foreground service notification
            Notification notification = createNotification("Recording Data")
                    .setOnlyAlertOnce(true).build();

            NotificationCompat.Builder notificationBuilder =
                    this.createNotification("Starting sensor threads")
                            .setPriority(NotificationCompat.PRIORITY_MAX);
            // The first bar uses 0 of 10 because the thread count is not known yet; later updates
            // use sensorThreadNumber.
            notificationBuilder.setProgress(10, 0, false).
                    setOnlyAlertOnce(true).build();

            // notify Runnable Service
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                // The recording still starts; only the progress notification is not posted.
                showToast("Notification Permissions missing");
            } else {
                // ID 3337 is the startup-progress notification, updated as each thread starts.
                this.notificationManager.notify(3337, notificationBuilder.build());
            }

            List<KrakenSensor> customIntervalSensors = this.zenvoNorManager.getActivatedCustomIntervalSensors();
            List<KrakenSensor> intervalSensors = this.zenvoNorManager.getActivatedIntervalSensors();
            // Each custom-interval sensor gets its own thread and all interval sensors share one,
            // so 2 custom plus 3 interval sensors gives 2 + 1 = 3.
            int sensorThreadNumber = customIntervalSensors.size() + (intervalSensors.isEmpty() ? 0 : 1);

            // create readOutFile
            Date date = Calendar.getInstance().getTime();
            // Second resolution in the default locale, so two recordings started in the same
            // second get the same directory name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            this.fileName = dateFormat.format(date);
            // From here on, directory points to the per-recording folder that RecordingThreads and
            // createRecordFile write into.
            this.directory = new File(this.directory, fileName);
            // This first write happens before any sensor is added, so it records an empty sensor
            // list; onDestroy rewrites the file with the final list and stop time.
            createRecordFile();
            if (!this.directory.exists()) {
                boolean wasSuccess = this.directory.mkdirs();
                if (!wasSuccess) {
                    showToast("Error creating ReadOutfile: Error calling mkdirs()");
                    // stopSelf asks the system to stop the service, which leads to onDestroy.
                    stopSelf();
                }
            }


            // Begin a recording Thread for every custom Interval Sensor
            for (KrakenSensor sensor : customIntervalSensors) {
                // create a new thread for every sensor
                RecordingThread recordingRunnable = new RecordingThread(
                        sensor,
                        this.directory,
                        this.generalSettings
                );

                // start the sensor thread with highest priority
                recordingRunnable.setPriority(Thread.MAX_PRIORITY);
                // Added before start so onDestroy can find it as soon as it is running.
                sensorThreads.add(recordingRunnable);
                recordingRunnable.start();

                this.usedSensors.add(sensor);

                // notify service what's going on
                notificationBuilder.setProgress(
                        sensorThreadNumber,
                        sensorThreads.size(),
                        false).setOnlyAlertOnce(true).build();
                // Advances the bar by one per started thread, for example 2 of 3 after the second
                // custom sensor.
                this.notificationManager.notify(3337, notificationBuilder.build());
            }

            // One thread reads every activated interval sensor through zenvoNorManager, so all of
            // them are added to usedSensors at once.
            if (!intervalSensors.isEmpty()) {
                // This single thread reads all activated interval sensors through zenvoNorManager.
                RecordingThread recordingRunnable =
                        new RecordingThread(
                                zenvoNorManager,
                                this.directory,
                                this.generalSettings
                        );

                sensorThreads.add(recordingRunnable);
                recordingRunnable.start();

                this.usedSensors.addAll(intervalSensors);
            }

            // notify service what's going on
            notificationBuilder.setProgress(
                    sensorThreadNumber,
                    sensorThreads.size(),
                    false).setOnlyAlertOnce(true).build();
            // Posts the final count, which covers the shared interval thread that the loop did not
            // report.
            this.notificationManager.notify(3337, notificationBuilder.build());

            Notification newNotification = createNotification("Recording Data")
                    .setContentText("Creating sensor thread finished")
                    .setAutoCancel(true).build();

            // The "finished" notification replaces ID 3337 and is then cancelled right away, which
            // clears the startup notification.
            notificationManager.notify(3337, newNotification);
            notificationManager.cancel(3337);

            // The service becomes a foreground service only after all recording threads have been
            // started.
            startRecordingService(notification);
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The partial wake lock is acquired without a timeout and held until onDestroy releases
        // it.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "RecordDataService:WakeLock"
        );
        this.wakeLock.acquire();


        // create new Thread that starts all the sensor threads asynchronously
        // to keep the UI thread open (not blocking)
        Thread threadStarter = new Thread(startSensorThreads());
        // Starting the threads here returns control to the main thread at once instead of blocking
        // it.
        threadStarter.setPriority(Thread.MAX_PRIORITY);
        threadStarter.start();

        // START_NOT_STICKY: the system does not recreate the service after it kills the process.
        return START_NOT_STICKY;
    }

    /**
     * Writes a JSON file named "usedSensors" into the current directory with keys Started,
     * Stopped, Sensors, GeneralSettings and GrantedPermissions. It is called at startup and in
     * onDestroy; the second call overwrites the first. Any exception is logged and the write is
     * skipped.
     */
    void createRecordFile() {
        JsonObject record = new JsonObject();
        JsonArray sensors = new JsonArray();


        for (KrakenSensor sensor : this.usedSensors) {
            // Only sensor names are stored, in the order sensors were added.
            sensors.add(sensor.getSensorName());
        }

        try {
            File usedSensorFile = new File(this.directory, "usedSensors");
            // Creates the directory if needed; a failed mkdirs is only logged, and the write below
            // then fails and is caught.
            if (!this.directory.exists()) {
                boolean wasSuccess = this.directory.mkdirs();
                if (!wasSuccess) {
                    Log.e(RECORD_DATA_SERVICE_TAG, "couldn't create usedSensorFile");
                }
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            record.addProperty("Started", this.fileName);
            // "Stopped" is the time of this call, so the startup write holds the start time and
            // the onDestroy write the real stop time.
            record.addProperty("Stopped", dateFormat.format(Calendar.getInstance().getTime()));

            record.add("Sensors", sensors);

            record.add("GeneralSettings", this.generalSettings.toJsonObject());

            JsonArray grantedPermissions = new JsonArray();
            // Lists the permissions MainActivity reports as granted when the file is written.
            for (String permission : MainActivity.getGrantedPermissions(getApplicationContext())) {
                grantedPermissions.add(permission);
            }
            record.add("GrantedPermissions", grantedPermissions);

            try (FileOutputStream sensorsInFile = new FileOutputStream(usedSensorFile)) {
                // String.getBytes uses the platform default charset, which on Android is UTF-8.
                sensorsInFile.write(record.toString().getBytes());
            }
        } catch (Exception e) {
            Log.e(RECORD_DATA_SERVICE_TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Shows the toast from the main thread, since the callers run on worker threads without a
     * looper.
     */
    private void showToast(String text) {
        // Posting to the main looper lets worker threads show a toast.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }

    /**
     * Builds a notification on the app's channel that opens MainActivity when tapped.
     * FOREGROUND_SERVICE_IMMEDIATE shows it without the system's usual delay for
     * foreground-service notifications.
     */
    private NotificationCompat.Builder createNotification(String headline) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        // Callers set the content text, progress and priority on the returned builder.
        return new NotificationCompat.Builder(this, ZenvoNorApp.KRAKEN_CHANNEL_ID)
                .setContentTitle(headline)
                .setSmallIcon(R.drawable.ic_baseline_accessibility_24)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    }

    private void startRecordingService(Notification notification) {
        // From Android Q the foreground-service type must be passed. R and later declare
        // microphone and location; Q declares location only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1337, notification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    (ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            // Below Q, ID 1 is used instead of 1337.
            startForeground(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects binding, so the service is used only through startService and
        // stopService.
        return null;
    }
}
