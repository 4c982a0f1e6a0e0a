/*
 * Drives the settings screens of a started app that has one added accelerometer, checking results
 * in stored preferences rather than in the widgets alone. General settings validate and store the
 * default interval. Sensor settings store per-sensor activation and interval, which
 * ZenvoNorManager then reads back. Saved settings write the current preferences to a named file
 * under ZenvoNorApp.CONFIG_PATH and load it later. back() and Device.idle() keep navigation in
 * step, since each click opens a screen whose views must exist before the next lookup.
 */
package org.zenvonor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenvonor.Device.app;
import static org.zenvonor.Device.click;
import static org.zenvonor.Device.prefs;

import android.hardware.Sensor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.zenvonor.Device;
import org.zenvonor.MainActivity;
import org.zenvonor.R;
import org.zenvonor.ZenvoNorApp;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.sensor.ZenvoNorManager;
import org.zenvonor.ui.SharedKrakenViewModel;

import androidx.lifecycle.ViewModelProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void openSettings() {
        // Registered before start so the sensor list builds a row for it, which appears first.
        Device.addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        activity = Device.start();
        click(activity, R.id.navigation_settings);
    }

    /**
     * onSupportNavigateUp returns true when it navigated up. Idling then lets the previous screen
     * return before its buttons are clicked.
     */
    private void back() {
        assertTrue(activity.onSupportNavigateUp());
        Device.idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private View sensorRow(int position) {
        return ((LinearLayout) activity.findViewById(R.id.sensorSettingsList)).getChildAt(position);
    }

    /**
     * Read from preferences through the general preference item, so it shows what was applied
     * rather than what the field holds.
     */
    private int defaultInterval() {
        return PreferenceItem.PrefItemHandler.getGeneralPref(prefs()).getDefaultInterval();
    }

    @Test
    public void generalSettingsStoreTheDefaultInterval() {
        click(activity, R.id.settingsButtonGeneral);
        // The field starts at the stored default of 10000, and JSON is the only file format
        // offered.
        assertEquals("10000", ((EditText) activity.findViewById(R.id.generalIntervalEditText)).getText().toString());
        Spinner formats = activity.findViewById(R.id.fileFormatSpinner);
        assertEquals(1, formats.getCount());
        assertEquals("JSON", formats.getSelectedItem());

        // An empty field is rejected with a toast, and the stored value stays 10000.
        type(R.id.generalIntervalEditText, "");
        click(activity, R.id.applyGeneralBtn);
        assertEquals("Please enter a valid interval", ShadowToast.getTextOfLatestToast());
        assertEquals(10000, defaultInterval());

        type(R.id.generalIntervalEditText, "2000");
        click(activity, R.id.applyGeneralBtn);
        assertEquals(2000, defaultInterval());
    }

    @Test
    public void sensorSettingsActivateWithOwnInterval() {
        click(activity, R.id.settingsButtonSensors);
        // Three rows, the first being the added accelerometer. Its interval field starts at "-1",
        // and own-file is checked by default.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.sensorSettingsList)).getChildCount());
        View row = sensorRow(0);
        CheckBox activated = row.findViewById(R.id.sensorActivated);
        assertEquals("Accelerometer", activated.getText().toString());
        assertEquals("-1", ((EditText) row.findViewById(R.id.sensorInterval)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.sensorOwnFile)).isChecked());
        activated.setChecked(true);
        ((CheckBox) row.findViewById(R.id.sensorContinuous)).setChecked(true);
        ((EditText) row.findViewById(R.id.sensorInterval)).setText("abc");
        click(activity, R.id.applySensorSettings);
        assertEquals("Please enter a valid interval", ShadowToast.getTextOfLatestToast());
        assertTrue(new ZenvoNorManager(app()).getActivatedCustomIntervalSensors().isEmpty());

        ((EditText) row.findViewById(R.id.sensorInterval)).setText("500");
        click(activity, R.id.applySensorSettings);
        // Once 500 is accepted, the sensor is the only one in the custom-interval list. It carries
        // both continuous and own-file as true and is absent from the plain interval list.
        List<KrakenSensor> custom = new ZenvoNorManager(app()).getActivatedCustomIntervalSensors();
        assertEquals(1, custom.size());
        SensorPreferenceItem item = custom.get(0).getSensorPreferenceItem();
        assertEquals("Accelerometer", item.getSensorName());
        assertEquals(500, item.getInterval());
        assertTrue(item.getContinuousReadout() && item.getUseOwnFile());
        assertTrue(new ZenvoNorManager(app()).getActivatedIntervalSensors().isEmpty());
    }

    /**
     * Builds a state with interval 2000 and the accelerometer active at 500, keeps its "Sensors"
     * preference string and saves it as "fast". It then changes the sensor, loads "fast" and
     * expects that string back exactly.
     */
    @Test
    public void savedSettingsSaveAndLoad() {
        click(activity, R.id.settingsButtonGeneral);
        type(R.id.generalIntervalEditText, "2000");
        click(activity, R.id.applyGeneralBtn);
        back();
        click(activity, R.id.settingsButtonSensors);
        ((CheckBox) sensorRow(0).findViewById(R.id.sensorActivated)).setChecked(true);
        ((EditText) sensorRow(0).findViewById(R.id.sensorInterval)).setText("500");
        click(activity, R.id.applySensorSettings);
        String fast = prefs().getString("Sensors", null);
        back();

        click(activity, R.id.savedSettings);
        // Saving without a name shows a toast. With "fast" the file becomes fast.kraken, the only
        // entry in the config folder, and shows first in the list.
        click(activity, R.id.saveConfig);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        type(R.id.configName, "fast");
        click(activity, R.id.saveConfig);
        assertEquals(Arrays.asList("fast.kraken"), Arrays.asList(new File(ZenvoNorApp.CONFIG_PATH).list()));
        ListView saved = activity.findViewById(R.id.savedSettingsList);
        assertEquals("fast.kraken", saved.getAdapter().getItem(0));
        back();

        click(activity, R.id.settingsButtonSensors);
        ((CheckBox) sensorRow(0).findViewById(R.id.sensorActivated)).setChecked(false);
        click(activity, R.id.applySensorSettings);
        // Deactivating changes the stored string, so the later equality proves that loading
        // restored it.
        assertFalse(fast.equals(prefs().getString("Sensors", null)));
        back();

        click(activity, R.id.savedSettings);
        saved = activity.findViewById(R.id.savedSettingsList);
        // A measure spec of 0 means UNSPECIFIED with no size. After the layout pass the ListView
        // has child views, so getChildAt(0) is not null.
        saved.measure(0, 0);
        saved.layout(0, 0, 1000, 1000);
        assertTrue(saved.performItemClick(saved.getChildAt(0), 0, 0));
        Device.idle();
        assertEquals(fast, prefs().getString("Sensors", null));
        // The default interval was never changed after saving, so this only shows that loading
        // leaves it at 2000.
        assertEquals(2000, defaultInterval());
        // The shared view model's list reflects the loaded settings too, not only the preferences.
        SharedKrakenViewModel viewModel = new ViewModelProvider(activity).get(SharedKrakenViewModel.class);
        SensorPreferenceItem loaded = viewModel.getZenvoNorList().get(0).getSensorPreferenceItem();
        assertTrue(loaded.isActivated());
        assertEquals(500, loaded.getInterval());
    }
}
