/*
 * Shows a log text under a heading in an AlertDialog whose title and button labels can be set
 * through the three-argument constructor or through Builder. The five texts live in fields that
 * are saved to the instance state as one string array and read back in onCreate, so a recreated
 * dialog shows the same content. A LogDialogListener, taken from the host context in onAttach or
 * set through setDialogListener, decides the buttons: without one, only a negative button that
 * dismisses appears; with one, each button reports the user's choice through saveLog.
 */
package org.zenvonor.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import org.zenvonor.R;

/**
 * The listener must be in place before onCreateDialog runs, because the buttons are chosen there
 * and are not updated afterwards.
 */
public class LogDialog extends AppCompatDialogFragment {
    private String title;
    private String log;
    private String logTitle;
    private String negBtnTxt;
    private String posBtnTxt;
    private TextView logContent;
    private TextView logTitleView;
    private LogDialogListener logDialogListener;

    /**
     * The button labels are fixed here to Dismiss and Okay, the same as the Builder defaults.
     */
    public LogDialog(String title, String log, String logTitle) {
        this.title=title;
        this.log=log;
        this.logTitle=logTitle;
        this.negBtnTxt="Dismiss";
        this.posBtnTxt="Okay";
    }

    /**
     * Copies the builder's field values, so setting a field on the builder after build does not
     * change a dialog already built.
     */
    public LogDialog(Builder builder) {
        super();
        this.title= builder.title;
        this.log= builder.log;
        this.logTitle=builder.logTitle;
        this.posBtnTxt=builder.posBtnTxt;
        this.negBtnTxt=builder.negBtnTxt;
    }

    /**
     * Used by the fragment manager when it recreates the dialog, e.g. after a rotation. The texts
     * come back from the saved state; the listener does not.
     */
    public LogDialog() {
        this(new Builder());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on recreation; positions 0 to 4 must match the array order written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            String[] texts = savedInstanceState.getStringArray("texts");
            title = texts[0];
            log = texts[1];
            logTitle = texts[2];
            negBtnTxt = texts[3];
            posBtnTxt = texts[4];
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // One array under the key "texts" keeps the five texts in a fixed order, which onCreate
        // reads back by index.
        outState.putStringArray("texts", new String[]{title, log, logTitle, negBtnTxt, posBtnTxt});
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater layoutInflater= requireActivity().getLayoutInflater();
        // The view is inflated with a null parent because the AlertDialog places it in its own
        // layout.
        View view=layoutInflater.inflate(R.layout.log_dialog,null);
        // With no listener there is nobody to tell about the choice, so only the negative button
        // is shown, and it just closes the dialog.
        if (logDialogListener==null) {
            builder.setView(view)
                    .setTitle(title)
                    .setNegativeButton(negBtnTxt, (dialog, which) -> dismiss());
        } else {
            builder.setView(view)
                    .setTitle(title)
                    .setNegativeButton(negBtnTxt, ((dialog, which) -> {

                        // The negative button reports false and the positive button reports true;
                        // AlertDialog closes itself after either click.
                        logDialogListener.saveLog(false);
                    }))
                    .setPositiveButton(posBtnTxt, ((dialog, which) -> {
                        logDialogListener.saveLog(true);
                    }));
        }
        // Both text views come from the same inflated layout that was handed to the builder, so
        // setting them before create fills the dialog that is returned.
        logContent = view.findViewById(R.id.logMessage);
        logTitleView=view.findViewById(R.id.logTitle);
        logTitleView.setText(this.logTitle);
        logContent.setText(this.log);
        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // When the host implements LogDialogListener, it replaces any listener set earlier
            // through setDialogListener; otherwise the failed cast is logged and the field keeps
            // its value.
            logDialogListener= (LogDialogListener) context;
        } catch (ClassCastException e) {
            Log.e("LogDialog","Can't cast to LogDialog" + e.getLocalizedMessage());
        }
    }
    /**
     * A null argument is ignored, and an object that is not a LogDialogListener is only logged; in
     * both cases the previous listener stays.
     */
    public void setDialogListener(Object object) {
        if (object!=null) {
            try {
                logDialogListener=(LogDialogListener) object;
            } catch (ClassCastException e) {
                Log.e("NameFileDialog","Cant cast to LogDialog" + e.getLocalizedMessage());
            }
        }
    }
    public interface LogDialogListener {
        /**
         * Receives true from the positive button and false from the negative one.
         */
        public void saveLog(Boolean memorizedChoice);
    }

    /**
     * Don't forget to use {@link Builder#build}
     */
    public static class Builder {

        /**
         * The constructor sets these defaults: empty title, log and log title, with Dismiss and
         * Okay as the button labels.
         */
        protected String title;
        protected String log;
        protected String logTitle;
        protected String negBtnTxt;
        protected String posBtnTxt;

        public Builder() {
            this.title = "";
            this.log = "";
            this.logTitle = "";
            this.negBtnTxt = "Dismiss";
            this.posBtnTxt= "Okay";
        }

        public LogDialog build() {
            return new LogDialog(this);
        }

        public Builder setLog(@NonNull String log) {
            this.log = log;
            return this;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setLogTitle(@NonNull String logTitle) {
            this.logTitle = logTitle;
            return this;
        }

        public Builder setNegBtnTxt(@NonNull String negBtnTxt) {
            this.negBtnTxt = negBtnTxt;
            return this;
        }

        public Builder setPosBtnTxt(@NonNull String posBtnTxt) {
            this.posBtnTxt = posBtnTxt;
            return this;
        }
    }

}
