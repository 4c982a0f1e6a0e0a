/*
 * Binds the views of the main activity's layout. inflate builds the layout with no parent and
 * passes it to bind. bind finds the bottom navigation view by its ID and keeps it with the root.
 * getRoot returns that root for whoever shows it.
 */
package org.zenvonor.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.zenvonor.R;

/**
 * Holds the bottom navigation of R.layout.activity_main. bind returns an instance only when it is
 * found.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView navView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView navView) {
    this.rootView = rootView;
    this.navView = navView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the inflated root is returned unattached, so its
    // XML layout params are not resolved against any parent.
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id = R.id.nav_view;
    BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
    if (navView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      // The message carries the full resource name from getResourceName, so a layout without
      // nav_view fails at once.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // This cast is a precondition on the layout: a root that is not a ConstraintLayout throws
    // ClassCastException here.
    return new ActivityMainBinding((ConstraintLayout) rootView, navView);
  }
}
