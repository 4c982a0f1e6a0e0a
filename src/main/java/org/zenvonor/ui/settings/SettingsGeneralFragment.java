/*
 * Shows the default interval of the "General" item, or 10000 when none is stored. On Apply it
 * parses the field and stores a new "General" item built with that value. Input that is not an
 * integer shows a toast and stores nothing.
 */
package org.zenvonor.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import org.zenvonor.R;
import org.zenvonor.databinding.FragmentSettingsGeneralBinding;
import org.zenvonor.ui.SharedKrakenViewModel;

/**
 * Edits the "General" item: the default interval. The file format spinner offers JSON, the one
 * format the recording writes.
 */
public class SettingsGeneralFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        FragmentSettingsGeneralBinding binding = FragmentSettingsGeneralBinding.inflate(inflater, container, false);
        // The preferences come from the activity-scoped view model, so this screen writes to the
        // same store the sensor screens read.
        SharedPreferences preferences = new ViewModelProvider(requireActivity()).get(SharedKrakenViewModel.class).getSharedPreferences();
        binding.generalIntervalEditText.setText(String.valueOf(PreferenceItem.PrefItemHandler.getGeneralPref(preferences).getDefaultInterval()));
        binding.applyGeneralBtn.setOnClickListener(view -> {
            int interval;
            try {
                // Spaces are trimmed, and any integer is accepted, zero and negatives included.
                interval = Integer.parseInt(binding.generalIntervalEditText.getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(requireContext(), R.string.invalid_interval, Toast.LENGTH_SHORT).show();
                return;
            }
            // The new item replaces the stored one. It holds no other field, so nothing else is
            // lost.
            GeneralPreferenceItem generalPreferenceItem = new GeneralPreferenceItem.GeneralPreferenceItemBuilder()
                    .setDefaultInterval(interval).build();
            // toString gives the Gson JSON, for example {"defaultInterval":5000} for input 5000,
            // which getGeneralPref parses back.
            preferences.edit().putString("General", generalPreferenceItem.toString()).apply();
            Toast.makeText(requireContext(), R.string.settings_applied, Toast.LENGTH_SHORT).show();
        });
        return binding.getRoot();
    }
}
