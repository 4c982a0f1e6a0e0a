/*
 * Lists saved configuration files by name and lets the user save or load one. Saving writes the
 * current "Sensors" JSON from the shared preferences to a file named after the typed name. It then
 * rebuilds the view model's file list from that folder and redraws the names. Loading a tapped
 * entry reads the whole file, puts its text back under "Sensors" and rebuilds the sensor list from
 * it, so the other screens see the loaded items.
 */
package org.zenvonor.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.zenvonor.R;
import org.zenvonor.ZenvoNorApp;
import org.zenvonor.ui.SharedKrakenViewModel;

/**
 * Saves the "Sensors" array under a name in the configs folder, and loads a saved one back.
 */
public class SavedSettingsFragment extends Fragment {
    private static final String TAG = "SavedSettings";
    private SharedKrakenViewModel viewModel;
    private ArrayAdapter<String> savedNames;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_settings, container, false);
        viewModel = new ViewModelProvider(requireActivity()).get(SharedKrakenViewModel.class);
        savedNames = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = root.findViewById(R.id.savedSettingsList);
        list.setAdapter(savedNames);
        showSavedSettings();
        list.setOnItemClickListener((parent, view, position, id) ->
                load(viewModel.getSavedSensorSettings().get(position)));
        EditText name = root.findViewById(R.id.configName);
        root.findViewById(R.id.saveConfig).setOnClickListener(view -> save(name.getText().toString().trim()));
        return root;
    }

    private void showSavedSettings() {
        // Clearing first keeps a refresh from appending the names a second time.
        savedNames.clear();
        for (File config : viewModel.getSavedSensorSettings()) {
            savedNames.add(config.getName());
        }
    }

    private void save(String name) {
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.invalid_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // CONFIG_PATH is joined by plain concatenation, so it has to end with a separator. An
        // existing file with the same name is truncated and overwritten by FileOutputStream.
        File config = new File(ZenvoNorApp.CONFIG_PATH + name + ZenvoNorApp.CONFIG_SUFFIX);
        try (FileOutputStream out = new FileOutputStream(config)) {
            // The JSON is encoded in the default charset. "[]" is written when no sensor settings
            // were ever stored.
            out.write(viewModel.getSharedPreferences().getString("Sensors", "[]").getBytes());
        } catch (IOException e) {
            // A write failure is only logged, and the list below is still refreshed.
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        // The list is rebuilt from the folder rather than appended to, so an overwritten name
        // appears once. If listFiles returns null, requireNonNull throws here.
        viewModel.setSavedSensorSettings(Arrays.asList(Objects.requireNonNull(config.getParentFile().listFiles())));
        showSavedSettings();
    }

    private void load(File config) {
        // The buffer is sized from the file length cast to int. readFully then fills it exactly,
        // or throws EOFException if the file is shorter.
        byte[] sensors = new byte[(int) config.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(config))) {
            in.readFully(sensors);
        } catch (IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            return;
        }
        SharedPreferences preferences = viewModel.getSharedPreferences();
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // line already reads the loaded array.
        preferences.edit().putString("Sensors", new String(sensors)).apply();
        // Replacing the list lets every screen that reads the view model see the device's sensors
        // joined with the loaded items.
        viewModel.setZenvoNorList(viewModel.getZenvoNorManager().getSensorsFromPref(preferences));
        Toast.makeText(requireContext(), config.getName(), Toast.LENGTH_SHORT).show();
    }
}
