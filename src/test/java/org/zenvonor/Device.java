/*
 * Stands in for the phone under Robolectric: two shadows supply trigger-sensor arming and
 * per-process memory records, and static helpers reach the application, its preferences and sensor
 * manager, add fake sensors, start MainActivity and tap views. Tests usually add sensors and store
 * sensor items, start the activity or a recording thread, then call waitFor or sendEventsUntil,
 * which pump the main looper while background threads write files. The static armed list is the
 * state shared between the code under test, which fills it through the SensorManager shadow, and
 * trigger, which fires a copy of it.
 */
package org.zenvonor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Debug;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.zenvonor.ui.settings.SensorPreferenceItem;

/**
 * The phone the tests run on: sensors, trigger requests and process memory that Robolectric lacks,
 * and the steps a user takes.
 */
public final class Device {
    private Device() {}

    /** Trigger sensors, which Robolectric cannot arm; registered in robolectric.properties. */
    @Implements(SensorManager.class)
    public static class TriggerSensors extends ShadowSensorManager {
        /**
         * Static, so trigger can reach it without a shadow instance; every access holds its
         * monitor because recording threads may arm or cancel while the test thread fires. Nothing
         * in this class empties it, and firing does not disarm, so a listener stays here until
         * cancelTriggerSensor removes it.
         */
        static final List<TriggerEventListener> armed = new ArrayList<>();

        @Implementation
        protected boolean requestTriggerSensor(TriggerEventListener listener, Sensor sensor) {
            synchronized (armed) {
                // ArrayList allows duplicates: arming the same listener twice stores it twice, and
                // trigger then calls it twice per firing.
                return armed.add(listener);
            }
        }

        @Implementation
        protected boolean cancelTriggerSensor(TriggerEventListener listener, Sensor sensor) {
            synchronized (armed) {
                // Removes one occurrence only, and returns false for a listener that was never
                // armed.
                return armed.remove(listener);
            }
        }
    }

    /** One memory record per process, as Android gives; registered in robolectric.properties. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One fresh, empty record per requested pid, in pid order; an empty pids array gives
            // an empty result, and a null one throws on pids.length.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The tests seed and inspect the app's settings through this file, named by
        // ZenvoNorApp.KRAKEN_PREFS.
        return app().getSharedPreferences(ZenvoNorApp.KRAKEN_PREFS, Context.MODE_PRIVATE);
    }

    public static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    public static Sensor addSensor(int type, String name) {
        // The new sensor becomes visible only once added to the manager's shadow below, so callers
        // add sensors before the code under test lists them.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        // Only significant motion gets its flags set; 2 << 1 evaluates to 4.
        if (type == Sensor.TYPE_SIGNIFICANT_MOTION) {
            // reporting mode one-shot (2) in the flag bits above bit 0
            ReflectionHelpers.setField(sensor, "mFlags", 2 << 1);
        }
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    public static void grantAllPermissions() {
        // Grants exactly what MainActivity.getRequiredPermissions returns for this app; tests that
        // want one missing deny it afterwards.
        shadowOf(app()).grantPermissions(MainActivity.getRequiredPermissions(app()));
    }

    public static MainActivity start() {
        // setup runs the activity through create, start and resume, so its views and nav host
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void click(MainActivity activity, int id) {
        // performClick returns false when the view has no click listener, which fails the test;
        // idling afterwards runs the navigation or dialog work the click posted.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    public static Fragment screen(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        // The nav host's primary navigation fragment is the one shown for the current destination;
        // the cast throws if the container holds anything other than a NavHostFragment.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the items of the given sensors under "Sensors", as the sensor settings do. */
    public static void storeSensors(SensorPreferenceItem... items) {
        // Replaces the whole stored list; with no items it stores an empty JSON array. commit,
        // unlike apply, writes before returning, so a read right after sees the new list.
        JsonArray array = new JsonArray();
        for (SensorPreferenceItem item : items) {
            array.add(item.toJsonObject());
        }
        prefs().edit().putString("Sensors", array.toString()).commit();
    }

    public static SensorPreferenceItem item(String name, int type, int interval, boolean ownFile, boolean continuous) {
        // Every item comes back activated; a caller that wants an inactive one resets it
        // afterwards.
        SensorPreferenceItem item = new SensorPreferenceItem.SensorPreferenceBuilder(name, type).build();
        item.setActivated(true);
        item.setInterval(interval);
        item.setUseOwnFile(ownFile);
        item.setContinuousReadout(continuous);
        return item;
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20000 ms from the first call. The condition is checked before each idle, so
        // one that already holds returns at once without running the looper; the 10 ms sleep gives
        // background writer threads time to progress between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Delivers the values to the sensor's listeners whenever one is registered, until the condition holds. */
    public static void sendEventsUntil(Sensor sensor, float[] values, BooleanSupplier condition) throws InterruptedException {
        ShadowSensorManager shadow = shadowOf(sensorManager());
        waitFor(() -> {
            // Events go out only while some listener is registered, so a sensor unregistered
            // between samples receives nothing until it registers again.
            if (!shadow.getListeners().isEmpty()) {
                // Each pass builds a new event stamped with the current nanoTime, so consecutive
                // events never share a timestamp.
                shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                        .setTimestamp(System.nanoTime()).build());
            }
            return condition.getAsBoolean();
        });
    }

    /** Fires every armed trigger listener. */
    public static void trigger(float value) {
        // Built by reflection through the int-size constructor; a size of 1 gives a values array
        // holding just the one number.
        TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1));
        event.values[0] = value;
        List<TriggerEventListener> listeners;
        synchronized (TriggerSensors.armed) {
            // Listeners run on a copy taken under the lock, so one that cancels or re-arms inside
            // onTrigger changes armed, not the list being iterated, and does not block other
            // threads on the monitor.
            listeners = new ArrayList<>(TriggerSensors.armed);
        }
        for (TriggerEventListener listener : listeners) {
            listener.onTrigger(event);
        }
    }
}
