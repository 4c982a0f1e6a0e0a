/*
 * Inflates the view data tab and gives only its saved data button a click listener, which
 * navigates to the saved data destination through the controller of the enclosing navigation host.
 */
package org.zenvonor.ui.viewData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.zenvonor.R;
import org.zenvonor.databinding.FragmentViewDataHomeBinding;

/**
 * The view data tab: opens the saved recordings. Its live data button stays disabled.
 */
public class ViewDataHomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the root to the fragment manager; the binding stays local
        // because nothing reads it after this method returns.
        FragmentViewDataHomeBinding binding = FragmentViewDataHomeBinding.inflate(inflater, container, false);
        binding.viewDataButtonSavedData.setOnClickListener(view ->
                NavHostFragment.findNavController(this).navigate(R.id.navigation_saved_data));
        return binding.getRoot();
    }
}
