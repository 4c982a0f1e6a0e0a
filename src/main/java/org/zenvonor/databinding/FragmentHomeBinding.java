/*
 * Wraps the fragment_home layout so callers reach its root ConstraintLayout and three child views
 * through typed final fields instead of repeated id lookups. Both inflate overloads end in bind,
 * which resolves each child in a fixed order and builds the instance through the private
 * constructor, so an instance either holds all three views or is never created.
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

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; the cast in bind fixes its type, so a layout whose top view is
   * not a ConstraintLayout fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView krakenLogo;

  @NonNull
  public final Button probeSensors;

  @NonNull
  public final Button recordDataHome;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView krakenLogo,
      @NonNull Button probeSensors, @NonNull Button recordDataHome) {
    this.rootView = rootView;
    this.krakenLogo = krakenLogo;
    this.probeSensors = probeSensors;
    this.recordDataHome = recordDataHome;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself: parent is passed only so the root gets layout
    // parameters from it, and attaching is done below by hand, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.krakenLogo;
      ImageView krakenLogo = ViewBindings.findChildViewById(rootView, id);
      if (krakenLogo == null) {
        break missingId;
      }

      id = R.id.probeSensors;
      Button probeSensors = ViewBindings.findChildViewById(rootView, id);
      if (probeSensors == null) {
        break missingId;
      }

      id = R.id.recordDataHome;
      Button recordDataHome = ViewBindings.findChildViewById(rootView, id);
      if (recordDataHome == null) {
        break missingId;
      }

      return new FragmentHomeBinding((ConstraintLayout) rootView, krakenLogo, probeSensors,
          recordDataHome);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
