package org.zenvonor.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Dialog fragment asking a question that is answered with Yes or No.
 */
public class YesNoDialog extends AppCompatDialogFragment {
    private YesNoDialogListener yesNoDialogListener;

    public YesNoDialog(String title, String message) {
        Bundle texts = new Bundle();
        texts.putString("title", title);
        texts.putString("message", message);
        setArguments(texts);
    }

    /**
     * Used by the fragment manager when it recreates the dialog; the texts come back from the
     * arguments, the listener does not.
     */
    public YesNoDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setNegativeButton("No", (dialog, which) -> answer(false))
                .setPositiveButton("Yes", (dialog, which) -> answer(true))
                .create();
    }

    private void answer(Boolean choice) {
        if (yesNoDialogListener != null) {
            yesNoDialogListener.onAnswer(choice);
        }
    }

    public void setDialogListener(YesNoDialogListener yesNoDialogListener) {
        this.yesNoDialogListener = yesNoDialogListener;
    }

    public interface YesNoDialogListener {
        /**
         * Receives true from Yes and false from No.
         */
        void onAnswer(Boolean memorizedChoice);
    }
}
