/*
 * Binds the fragment_settings_home layout, exposing its root ConstraintLayout, an image and three
 * buttons as final fields. inflate creates the tree and always finishes in bind, which checks the
 * four children in a fixed order and constructs the binding only if none is missing. Otherwise it
 * throws with the resource name of the first absent view.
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

public final class FragmentSettingsHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView krakenLogo;

  @NonNull
  public final Button savedSettings;

  @NonNull
  public final Button settingsButtonGeneral;

  @NonNull
  public final Button settingsButtonSensors;

  /**
   * Stores the root and four children unchanged; all fields are final, so a binding stays tied to
   * one inflated view tree.
   */
  private FragmentSettingsHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView krakenLogo, @NonNull Button savedSettings,
      @NonNull Button settingsButtonGeneral, @NonNull Button settingsButtonSensors) {
    this.rootView = rootView;
    this.krakenLogo = krakenLogo;
    this.savedSettings = savedSettings;
    this.settingsButtonGeneral = settingsButtonGeneral;
    this.settingsButtonSensors = settingsButtonSensors;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root has no parent and no
    // parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // The logo is checked first, so a layout missing it is reported under krakenLogo even if the
      // buttons are missing too.
      id = R.id.krakenLogo;
      ImageView krakenLogo = ViewBindings.findChildViewById(rootView, id);
      if (krakenLogo == null) {
        break missingId;
      }

      id = R.id.savedSettings;
      Button savedSettings = ViewBindings.findChildViewById(rootView, id);
      if (savedSettings == null) {
        break missingId;
      }

      id = R.id.settingsButtonGeneral;
      Button settingsButtonGeneral = ViewBindings.findChildViewById(rootView, id);
      if (settingsButtonGeneral == null) {
        break missingId;
      }

      id = R.id.settingsButtonSensors;
      Button settingsButtonSensors = ViewBindings.findChildViewById(rootView, id);
      if (settingsButtonSensors == null) {
        break missingId;
      }

      return new FragmentSettingsHomeBinding((ConstraintLayout) rootView, krakenLogo, savedSettings,
          settingsButtonGeneral, settingsButtonSensors);
    }
    // getResourceName turns the numeric id left in id into its package-qualified name, for example
    // the name of R.id.savedSettings when only the logo was found, so the exception names the view
    // instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
