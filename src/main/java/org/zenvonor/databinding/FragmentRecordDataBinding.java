/*
 * Binds the fragment_record_data layout: inflate creates the view tree and hands it to bind, which
 * looks up krakenLogo, startDataRecording and stopDataRecording in that order. It builds the
 * binding only when all three exist, so the public fields are never null. A missing view becomes
 * an exception naming it.
 */
package org.zenvonor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.zenvonor.R;

public final class FragmentRecordDataBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView krakenLogo;

  @NonNull
  public final Button startDataRecording;

  @NonNull
  public final Button stopDataRecording;

  private FragmentRecordDataBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView krakenLogo, @NonNull Button startDataRecording,
      @NonNull Button stopDataRecording) {
    this.rootView = rootView;
    this.krakenLogo = krakenLogo;
    this.startDataRecording = startDataRecording;
    this.stopDataRecording = stopDataRecording;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root has no
    // parent-derived layout parameters and the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_record_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordDataBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.krakenLogo;
      // The generic lookup is typed by this assignment, so a view with this id that is not an
      // ImageView throws ClassCastException here instead of being treated as missing.
      ImageView krakenLogo = ViewBindings.findChildViewById(rootView, id);
      if (krakenLogo == null) {
        break missingId;
      }

      id = R.id.startDataRecording;
      Button startDataRecording = ViewBindings.findChildViewById(rootView, id);
      if (startDataRecording == null) {
        break missingId;
      }

      id = R.id.stopDataRecording;
      Button stopDataRecording = ViewBindings.findChildViewById(rootView, id);
      if (stopDataRecording == null) {
        break missingId;
      }

      return new FragmentRecordDataBinding((ConstraintLayout) rootView, krakenLogo,
          startDataRecording, stopDataRecording);
    }
    // Example: if krakenLogo is found but startDataRecording is not, id still holds
    // R.id.startDataRecording, stopDataRecording is never looked up, and the message ends with
    // that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
