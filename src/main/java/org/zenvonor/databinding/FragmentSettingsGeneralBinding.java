/*
 * Binds the fragment_settings_general layout to one object holding its root ConstraintLayout and
 * nine children: a button, two cards, two text views, two dividers, a spinner and an edit text.
 * inflate builds the view tree and passes it to bind, which checks each child by id before calling
 * the private constructor. A binding therefore exists only when every listed view was found, and a
 * missing one raises an exception carrying its resource name.
 */
package org.zenvonor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.zenvonor.R;

public final class FragmentSettingsGeneralBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button applyGeneralBtn;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final CardView cardView2;

  @NonNull
  public final TextView defaultInterval;

  /**
   * Declared as plain View, so any widget carrying the divider id satisfies the lookup; the same
   * holds for divider2.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final View divider2;

  @NonNull
  public final Spinner fileFormatSpinner;

  @NonNull
  public final EditText generalIntervalEditText;

  @NonNull
  public final TextView textView2;

  /**
   * Private so instances come only from bind, which passes the nine children in this parameter
   * order after checking each for null.
   */
  private FragmentSettingsGeneralBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button applyGeneralBtn, @NonNull CardView cardView, @NonNull CardView cardView2,
      @NonNull TextView defaultInterval, @NonNull View divider, @NonNull View divider2,
      @NonNull Spinner fileFormatSpinner, @NonNull EditText generalIntervalEditText,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.applyGeneralBtn = applyGeneralBtn;
    this.cardView = cardView;
    this.cardView2 = cardView2;
    this.defaultInterval = defaultInterval;
    this.divider = divider;
    this.divider2 = divider2;
    this.fileFormatSpinner = fileFormatSpinner;
    this.generalIntervalEditText = generalIntervalEditText;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent only for its layout parameters; addView then attaches
    // it, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_settings_general, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Children are checked in declaration order from applyGeneralBtn to textView2; when several
    // are absent, only the earliest in that order is reported.
    missingId: {
      id = R.id.applyGeneralBtn;
      Button applyGeneralBtn = ViewBindings.findChildViewById(rootView, id);
      if (applyGeneralBtn == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.cardView2;
      CardView cardView2 = ViewBindings.findChildViewById(rootView, id);
      if (cardView2 == null) {
        break missingId;
      }

      id = R.id.defaultInterval;
      TextView defaultInterval = ViewBindings.findChildViewById(rootView, id);
      if (defaultInterval == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.fileFormatSpinner;
      // Assigning to Spinner casts the found view, so a non-Spinner under this id throws
      // ClassCastException instead of being reported as missing.
      Spinner fileFormatSpinner = ViewBindings.findChildViewById(rootView, id);
      if (fileFormatSpinner == null) {
        break missingId;
      }

      id = R.id.generalIntervalEditText;
      EditText generalIntervalEditText = ViewBindings.findChildViewById(rootView, id);
      if (generalIntervalEditText == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Reached only after all nine lookups returned non-null, which keeps the @NonNull promise on
      // every public field; the cast needs the layout's top view to be a ConstraintLayout.
      return new FragmentSettingsGeneralBinding((ConstraintLayout) rootView, applyGeneralBtn,
          cardView, cardView2, defaultInterval, divider, divider2, fileFormatSpinner,
          generalIntervalEditText, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
