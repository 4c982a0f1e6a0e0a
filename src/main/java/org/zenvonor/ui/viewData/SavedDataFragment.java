/*
 * Shows the saved recordings in a RecyclerView backed by SavedDataRecyclerAdapter. Each change of
 * the search text goes to the adapter's filter, and the delete button asks the adapter to remove
 * every file.
 */
package org.zenvonor.ui.viewData;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.zenvonor.R;
import org.zenvonor.ui.recyclerAdapters.SavedDataRecyclerAdapter;

/**
 * Lists the recordings under readOuts, with a search field and a button that deletes them all.
 */
public class SavedDataFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_data, container, false);
        SavedDataRecyclerAdapter adapter = new SavedDataRecyclerAdapter(requireContext());
        // The fragment manager is handed over before the adapter is attached to the list.
        adapter.setFragmentManager(getParentFragmentManager());
        RecyclerView recycler = root.findViewById(R.id.savedDataRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);
        ((EditText) root.findViewById(R.id.savedDataSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Gets the whole current text on each keystroke, not just the changed part. Filter
                // does its work off the main thread and publishes the result on it.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // No confirmation is asked in this fragment before the call.
        root.findViewById(R.id.savedDataDeleteAll).setOnClickListener(view -> adapter.deleteAllFiles());
        return root;
    }
}
