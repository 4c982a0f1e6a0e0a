/*
 * The menu of the settings tab: three buttons, each navigating through this fragment's
 * NavController to the general, sensor or saved settings destination. The fragment keeps no state
 * of its own.
 */
package org.zenvonor.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.zenvonor.R;
import org.zenvonor.databinding.FragmentSettingsHomeBinding;

/**
 * The settings tab: opens the general, sensor and saved settings.
 */
public class SettingsHomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        FragmentSettingsHomeBinding binding = FragmentSettingsHomeBinding.inflate(inflater, container, false);
        // Looked up once while the view is created, and shared by all three listeners.
        NavController navController = NavHostFragment.findNavController(this);
        // navigate throws IllegalArgumentException if the destination ID cannot be reached from
        // the current graph.
        binding.settingsButtonGeneral.setOnClickListener(view -> navController.navigate(R.id.navigation_settings_general));
        binding.settingsButtonSensors.setOnClickListener(view -> navController.navigate(R.id.navigation_settings_sensors));
        binding.savedSettings.setOnClickListener(view -> navController.navigate(R.id.navigation_saved_settings));
        return binding.getRoot();
    }
}
