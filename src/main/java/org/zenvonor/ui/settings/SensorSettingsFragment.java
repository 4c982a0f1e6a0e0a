/*
 * Builds one row per sensor of the view model's list, filled from each sensor's preference item.
 * On Apply it first parses every interval field, and stops with a toast if any field is not an
 * integer. It then copies the row values into the items in place, collects their JSON into an
 * array and stores it under "Sensors". Row i is read back as the setting of sensor i, so
 * sensorSettingsList must hold only these rows, in list order.
 */
package org.zenvonor.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonArray;

import java.util.List;

import org.zenvonor.R;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.ui.SharedKrakenViewModel;

/**
 * One row per sensor of the view model: activated, own interval (-1: the general default), own
 * file and continuous readout. Apply stores the items under "Sensors".
 */
public class SensorSettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_sensors, container, false);
        SharedKrakenViewModel viewModel = new ViewModelProvider(requireActivity()).get(SharedKrakenViewModel.class);
        List<KrakenSensor> sensors = viewModel.getZenvoNorList();
        LinearLayout rows = root.findViewById(R.id.sensorSettingsList);
        for (KrakenSensor sensor : sensors) {
            SensorPreferenceItem item = sensor.getSensorPreferenceItem();
            View row = inflater.inflate(R.layout.item_sensor_setting, rows, false);
            CheckBox activated = row.findViewById(R.id.sensorActivated);
            activated.setText(sensor.getSensorName());
            activated.setChecked(item.isActivated());
            ((EditText) row.findViewById(R.id.sensorInterval)).setText(String.valueOf(item.getInterval()));
            ((CheckBox) row.findViewById(R.id.sensorOwnFile)).setChecked(item.getUseOwnFile());
            ((CheckBox) row.findViewById(R.id.sensorContinuous)).setChecked(item.getContinuousReadout());
            // Rows are added in list order, so child i of the layout belongs to sensor i.
            rows.addView(row);
        }

        root.findViewById(R.id.applySensorSettings).setOnClickListener(view -> {
            // Parsing all intervals before touching any item means a bad field leaves every item
            // unchanged.
            int[] intervals = new int[sensors.size()];
            try {
                for (int i = 0; i < intervals.length; i++) {
                    EditText interval = rows.getChildAt(i).findViewById(R.id.sensorInterval);
                    // Spaces are trimmed, and any integer is accepted, negatives included. An
                    // empty field or text such as 1.5 throws and is caught below.
                    intervals[i] = Integer.parseInt(interval.getText().toString().trim());
                }
            } catch (NumberFormatException e) {
                Toast.makeText(requireContext(), R.string.invalid_interval, Toast.LENGTH_SHORT).show();
                return;
            }
            JsonArray items = new JsonArray();
            for (int i = 0; i < intervals.length; i++) {
                View row = rows.getChildAt(i);
                // The item is changed in place, so the view model's sensors hold the new values
                // before they are read back from the preferences.
                SensorPreferenceItem item = sensors.get(i).getSensorPreferenceItem();
                item.setActivated(((CheckBox) row.findViewById(R.id.sensorActivated)).isChecked());
                item.setInterval(intervals[i]);
                item.setUseOwnFile(((CheckBox) row.findViewById(R.id.sensorOwnFile)).isChecked());
                item.setContinuousReadout(((CheckBox) row.findViewById(R.id.sensorContinuous)).isChecked());
                // JsonArray.contains compares by value. So two sensors with the same name, type
                // and settings give a single element.
                if (!items.contains(item.toJsonObject())) {
                    items.add(item.toJsonObject());
                }
            }
            // The whole array replaces the previous "Sensors" string, and on reading the items are
            // matched back to sensors by name and type.
            viewModel.getSharedPreferences().edit().putString("Sensors", items.toString()).apply();
            Toast.makeText(requireContext(), R.string.settings_applied, Toast.LENGTH_SHORT).show();
        });
        return root;
    }
}
