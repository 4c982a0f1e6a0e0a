/*
 * Sets up the home tab with two buttons: one navigates to the recording destination and the other
 * starts a probe. The probe takes the sensor list from the activity-scoped view model and makes a
 * folder named with the current time under the readout directory of the app's files. It then
 * starts one RecordingThread per sensor, all writing into that folder, and shows a toast without
 * waiting for them.
 */
package org.zenvonor.ui.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zenvonor.R;
import org.zenvonor.ZenvoNorApp;
import org.zenvonor.databinding.FragmentHomeBinding;
import org.zenvonor.recording.RecordingThread;
import org.zenvonor.sensor.KrakenSensor;
import org.zenvonor.ui.SharedKrakenViewModel;

/**
 * The first tab: opens the recording screen and probes the sensors.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        FragmentHomeBinding binding = FragmentHomeBinding.inflate(inflater, container, false);
        binding.recordDataHome.setOnClickListener(view ->
                NavHostFragment.findNavController(this).navigate(R.id.navigation_record_data));
        binding.probeSensors.setOnClickListener(view -> probeSensors());
        return binding.getRoot();
    }

    /**
     * Reads every sensor once into a file of its own, in a new folder under readOuts, so that the
     * probe is listed with the saved data.
     */
    private void probeSensors() {
        SharedKrakenViewModel viewModel = new ViewModelProvider(requireActivity()).get(SharedKrakenViewModel.class);
        // The time has second resolution: a second probe in the same second reuses the existing
        // folder, because of the exists check below.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date());
        File probeDir = new File(new File(requireContext().getFilesDir(), ZenvoNorApp.KRAKEN_READOUT_DIR), "Probe_" + time);
        // A failed mkdirs is only logged, and the threads are still started with that folder.
        if (!probeDir.exists() && !probeDir.mkdirs()) {
            Log.e("HomeFragment", "Could not create " + probeDir);
        }
        for (KrakenSensor sensor : viewModel.getZenvoNorList()) {
            // Each thread runs on its own and none is joined, so the toast appears while readings
            // are still being taken.
            new RecordingThread(sensor, probeDir).start();
        }
        Toast.makeText(requireContext(), R.string.probe_started, Toast.LENGTH_SHORT).show();
    }
}
