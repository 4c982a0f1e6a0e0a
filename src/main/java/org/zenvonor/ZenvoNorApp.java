/*
 * Application subclass that holds the app-wide names for directories, preferences and the
 * notification channel. It registers that channel on Android 8.0 and later, and keeps a static
 * reference to itself so static code can reach a Context.
 */
package org.zenvonor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class ZenvoNorApp extends Application {

    public static final String KRAKEN_CHANNEL_ID = "KrakenForegroundChannel";
    public static final String KRAKEN_PACKAGE_NAME = "org.zenvonor";

    public static final String KRAKEN_READOUT_DIR = "readOuts";
    public static final String KRAKEN_CONFIG_DIR = "configs";
    public static final String CONFIG_SUFFIX = ".kraken";
    public static final String KRAKEN_PREFS = "Zenvonor";
    /**
     * Set in onCreate, so it stays null until the application has been created.
     */
    public static String CONFIG_PATH;
    private static Application zenvoNorInstance;

    /**
     * Create channel for kraken
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createKrakenNotificationChannel();
        }
        // Builds the absolute config directory path with a trailing slash, matching the directory
        // MainActivity creates under getFilesDir().
        CONFIG_PATH = getApplicationContext().getFilesDir().getPath() + "/" + KRAKEN_CONFIG_DIR + "/";
        zenvoNorInstance = this;
    }

    private void createKrakenNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(KRAKEN_CHANNEL_ID, "Zenvonor Data Channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Works only after onCreate has stored the instance.
     */
    public static Context getContext() {
        return zenvoNorInstance.getApplicationContext();
    }
}
