/*
 * Binds the fragment_view_data_home layout, holding its root ConstraintLayout, an image and two
 * buttons. inflate produces the tree and passes it to bind, which finds the three children in
 * order and constructs the binding only if all exist. Otherwise it throws with the name of the
 * first missing id.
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

public final class FragmentViewDataHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView krakenLogo;

  /**
   * Set once in the constructor and never reassigned; bind guarantees it is non-null.
   */
  @NonNull
  public final Button viewDataButtonLiveData;

  @NonNull
  public final Button viewDataButtonSavedData;

  private FragmentViewDataHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView krakenLogo, @NonNull Button viewDataButtonLiveData,
      @NonNull Button viewDataButtonSavedData) {
    this.rootView = rootView;
    this.krakenLogo = krakenLogo;
    this.viewDataButtonLiveData = viewDataButtonLiveData;
    this.viewDataButtonSavedData = viewDataButtonSavedData;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentViewDataHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentViewDataHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the flag is honoured afterwards by addView, so
    // both overloads share one path that ends in bind.
    View root = inflater.inflate(R.layout.fragment_view_data_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentViewDataHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Example: with the logo present and viewDataButtonLiveData absent, id becomes
    // R.id.viewDataButtonLiveData, the break skips the remaining lookup and the constructor, and
    // the code below reports that id.
    missingId: {
      id = R.id.krakenLogo;
      ImageView krakenLogo = ViewBindings.findChildViewById(rootView, id);
      if (krakenLogo == null) {
        break missingId;
      }

      id = R.id.viewDataButtonLiveData;
      Button viewDataButtonLiveData = ViewBindings.findChildViewById(rootView, id);
      if (viewDataButtonLiveData == null) {
        break missingId;
      }

      id = R.id.viewDataButtonSavedData;
      Button viewDataButtonSavedData = ViewBindings.findChildViewById(rootView, id);
      if (viewDataButtonSavedData == null) {
        break missingId;
      }

      return new FragmentViewDataHomeBinding((ConstraintLayout) rootView, krakenLogo,
          viewDataButtonLiveData, viewDataButtonSavedData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
