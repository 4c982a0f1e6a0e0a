/*
 * Robolectric tests of startup and the settings store: the first start seeding default sensor and
 * general preferences and a configs directory, a later start leaving stored settings alone,
 * preference items round-tripping through SharedPreferences, activated sensors split by whether
 * they carry their own interval, and initSettings rewriting everything to defaults. Each test
 * registers its fake sensors through Device.addSensor before starting the activity or building a
 * ZenvoNorManager that reads them. Navigation checks tap bottom tabs and the record button and
 * identify the current screen through Device.screen.
 */
package org.zenvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenvonor.Device.addSensor;
import static org.zenvonor.Device.app;
import static org.zenvonor.Device.click;
import static org.zenvonor.Device.item;
import static org.zenvonor.Device.prefs;
import static org.zenvonor.Device.screen;

import android.content.SharedPreferences;
import android.hardware.Sensor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.ui.home.HomeFragment;
import org.zenvonor.ui.record.RecordDataFragment;
import org.zenvonor.ui.settings.GeneralPreferenceItem;
import org.zenvonor.ui.settings.PreferenceItem;
import org.zenvonor.ui.settings.SensorPreferenceItem;
import org.zenvonor.ui.settings.SettingsHomeFragment;
import org.zenvonor.ui.viewData.ViewDataHomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Keeps list order, so the equality checks on the result also check the order the manager
     * returns.
     */
    private static List<String> names(List<KrakenSensor> sensors) {
        List<String> names = new ArrayList<>();
        for (KrakenSensor sensor : sensors) {
            names.add(sensor.getSensorName());
        }
        return names;
    }

    @Test
    public void firstStartStoresDefaultsAndSwitchesTabs() {
        // Only the accelerometer is added here; Battery and AppProcessInfo in the stored list
        // below appear without any added sensor, after the hardware one.
        addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        MainActivity activity = Device.start();

        List<String> stored = new ArrayList<>();
        for (JsonElement sensor : JsonParser.parseString(prefs().getString("Sensors", null)).getAsJsonArray()) {
            // Every seeded sensor starts deactivated, so nothing records until the user switches
            // it on.
            assertFalse(sensor.getAsJsonObject().get("activated").getAsBoolean());
            stored.add(sensor.getAsJsonObject().get("sensorName").getAsString());
        }
        assertEquals(Arrays.asList("Accelerometer", "Battery", "AppProcessInfo"), stored);
        // 10000 is the general default interval the first start stores.
        assertEquals(10000, PreferenceItem.PrefItemHandler.getGeneralPref(prefs()).getDefaultInterval());
        assertTrue(new File(activity.getFilesDir(), "configs").isDirectory());

        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
        click(activity, R.id.navigation_settings);
        assertTrue(screen(activity) instanceof SettingsHomeFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        click(activity, R.id.navigation_viewData);
        assertTrue(screen(activity) instanceof ViewDataHomeFragment);
        // The live data button is disabled when the view data tab opens.
        assertFalse(activity.findViewById(R.id.viewDataButtonLiveData).isEnabled());
        click(activity, R.id.navigation_home);
        assertTrue(screen(activity) instanceof HomeFragment);

        click(activity, R.id.recordDataHome);
        assertTrue(screen(activity) instanceof RecordDataFragment);
        // onSupportNavigateUp returns true only when a back destination existed; the idle that
        // follows lets the pop finish before screen reads the current fragment.
        assertTrue(activity.onSupportNavigateUp());
        Device.idle();
        assertTrue(screen(activity) instanceof HomeFragment);
    }

    @Test
    public void laterStartKeepsStoredSettings() {
        // Any existing General entry makes start treat this as a later start: the stored interval
        // 77 survives and no Sensors entry gets written.
        prefs().edit().putString("General", "{\"defaultInterval\":77}").commit();
        Device.start();
        assertEquals(77, PreferenceItem.PrefItemHandler.getGeneralPref(prefs()).getDefaultInterval());
        assertFalse(prefs().contains("Sensors"));
    }

    @Test
    public void preferenceItemsRoundTripThroughPrefs() {
        SharedPreferences prefs = prefs();
        // Before anything is stored under General, getGeneralPref falls back to the default 10000.
        assertEquals(10000, PreferenceItem.PrefItemHandler.getGeneralPref(prefs).getDefaultInterval());
        GeneralPreferenceItem general = new GeneralPreferenceItem.GeneralPreferenceItemBuilder().setDefaultInterval(250).build();
        // toString yields the same JSON Gson produces, so the string stored under General is what
        // getGeneralPref parses back to 250.
        assertEquals(new Gson().toJson(general), general.toString());
        prefs.edit().putString("General", general.toString()).commit();
        assertEquals(250, PreferenceItem.PrefItemHandler.getGeneralPref(prefs).getDefaultInterval());

        addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        SensorPreferenceItem stored = item("Accelerometer", Sensor.TYPE_ACCELEROMETER, 500, false, true);
        // same name, other type: belongs to no available sensor
        Device.storeSensors(stored, item("Battery", 99, 20, true, false));
        // Stored items are matched to available sensors: the accelerometer keeps its stored item
        // unchanged, while the stored Battery item has type 99 and matches no sensor, so the
        // Battery sensor gets an item that is not activated.
        List<KrakenSensor> sensors = new ZenvoNorManager(app()).getSensorsFromPref(prefs);
        assertEquals(stored.toJsonObject(), sensors.get(0).getSensorPreferenceItem().toJsonObject());
        assertEquals("Battery", sensors.get(1).getSensorName());
        assertFalse(sensors.get(1).getSensorPreferenceItem().isActivated());
    }

    @Test
    public void activatedSensorsSplitByOwnInterval() {
        addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        addSensor(Sensor.TYPE_GYROSCOPE, "Gyroscope");
        addSensor(Sensor.TYPE_LIGHT, "Light");
        SensorPreferenceItem light = item("Light", Sensor.TYPE_LIGHT, 500, true, false);
        light.setActivated(false);
        Device.storeSensors(item("Accelerometer", Sensor.TYPE_ACCELEROMETER, 500, true, false),
                item("Gyroscope", Sensor.TYPE_GYROSCOPE, -1, true, false), light,
                item("Battery", -4, -1, true, false));
        ZenvoNorManager manager = new ZenvoNorManager(app());
        assertEquals(Arrays.asList("Accelerometer"), names(manager.getActivatedCustomIntervalSensors()));
        assertEquals(Arrays.asList("Gyroscope", "Battery"), names(manager.getActivatedIntervalSensors()));
    }

    @Test
    public void initSettingsResetsToDefaults() {
        addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        addSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Significant motion");
        SharedPreferences prefs = prefs();
        prefs.edit().putString("General", "{\"defaultInterval\":5}").putString("Other", "x").commit();
        Device.storeSensors(item("Accelerometer", Sensor.TYPE_ACCELEROMETER, 500, true, false));

        // initSettings hands back the same preferences object it was given, after dropping
        // unrelated keys such as Other.
        assertEquals(prefs, MainActivity.initSettings(prefs, new ZenvoNorManager(app())));
        assertEquals(new HashSet<>(Arrays.asList("Sensors", "General")), prefs.getAll().keySet());
        assertEquals(10000, PreferenceItem.PrefItemHandler.getGeneralPref(prefs).getDefaultInterval());
        JsonArray sensors = JsonParser.parseString(prefs.getString("Sensors", null)).getAsJsonArray();
        // Four entries: the two added sensors plus Battery and AppProcessInfo. The first equals a
        // freshly built accelerometer item, so its stored interval 500 and activation are gone.
        assertEquals(4, sensors.size());
        assertEquals(new SensorPreferenceItem.SensorPreferenceBuilder("Accelerometer", Sensor.TYPE_ACCELEROMETER).build().toJsonObject(), sensors.get(0));
    }
}
