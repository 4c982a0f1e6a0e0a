/*
 * Binds the item_saved_data layout, whose root is a LinearLayout, to seventeen typed child views:
 * text fields with their labels, image views, a nested ConstraintLayout and a CardView. inflate
 * creates the view tree, optionally adds it to a parent, and always passes it to bind. bind finds
 * each child by id in a fixed order and calls the private constructor only when every one is
 * present. If any is absent it stops at the first gap and throws an exception naming that id, so a
 * created binding never holds a null view.
 */
package org.zenvonor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.zenvonor.R;

/**
 * Instances exist only after bind has found every child, so the public fields can be read without
 * null checks.
 */
public final class ItemSavedDataBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to it; getRoot returns this narrower type
   * rather than View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView convertFile;

  @NonNull
  public final TextView fileItemCount;

  @NonNull
  public final TextView fileItemCountText;

  @NonNull
  public final ImageView saveToExternal;

  @NonNull
  public final TextView totalReadouts;

  @NonNull
  public final TextView totalReadoutsText;

  /**
   * A ConstraintLayout nested below the root; it is found by id like the leaf views and held as
   * one of the seventeen children.
   */
  @NonNull
  public final ConstraintLayout viewDataCollaplseableLayout;

  @NonNull
  public final ImageView viewDataDeleteImage;

  @NonNull
  public final TextView viewDataEndTime;

  @NonNull
  public final TextView viewDataEndTimeText;

  @NonNull
  public final TextView viewDataFile;

  @NonNull
  public final CardView viewDataFileCardView;

  @NonNull
  public final TextView viewDataFilesize;

  @NonNull
  public final TextView viewDataSensors;

  @NonNull
  public final TextView viewDataSensorsText;

  @NonNull
  public final TextView viewDataStartTime;

  @NonNull
  public final TextView viewDataStartTimeText;

  /**
   * Takes the root plus seventeen children in the same order that bind finds them and passes them
   * in; since the parameters are positional, adding or removing a view means changing bind's call
   * and these assignments together.
   */
  private ItemSavedDataBinding(@NonNull LinearLayout rootView, @NonNull ImageView convertFile,
      @NonNull TextView fileItemCount, @NonNull TextView fileItemCountText,
      @NonNull ImageView saveToExternal, @NonNull TextView totalReadouts,
      @NonNull TextView totalReadoutsText,
      @NonNull ConstraintLayout viewDataCollaplseableLayout, @NonNull ImageView viewDataDeleteImage,
      @NonNull TextView viewDataEndTime, @NonNull TextView viewDataEndTimeText,
      @NonNull TextView viewDataFile, @NonNull CardView viewDataFileCardView,
      @NonNull TextView viewDataFilesize, @NonNull TextView viewDataSensors,
      @NonNull TextView viewDataSensorsText, @NonNull TextView viewDataStartTime,
      @NonNull TextView viewDataStartTimeText) {
    this.rootView = rootView;
    this.convertFile = convertFile;
    this.fileItemCount = fileItemCount;
    this.fileItemCountText = fileItemCountText;
    this.saveToExternal = saveToExternal;
    this.totalReadouts = totalReadouts;
    this.totalReadoutsText = totalReadoutsText;
    this.viewDataCollaplseableLayout = viewDataCollaplseableLayout;
    this.viewDataDeleteImage = viewDataDeleteImage;
    this.viewDataEndTime = viewDataEndTime;
    this.viewDataEndTimeText = viewDataEndTimeText;
    this.viewDataFile = viewDataFile;
    this.viewDataFileCardView = viewDataFileCardView;
    this.viewDataFilesize = viewDataFilesize;
    this.viewDataSensors = viewDataSensors;
    this.viewDataSensorsText = viewDataSensorsText;
    this.viewDataStartTime = viewDataStartTime;
    this.viewDataStartTimeText = viewDataStartTimeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSavedDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no parent-derived layout parameters and is left unattached,
    // so the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSavedDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters from parent and
    // leaves attaching to the addView below; with attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.item_saved_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSavedDataBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // The seventeen lookups run in the order below and each failure breaks out at once, so only
    // the first missing view in this order is reported even when several are absent.
    missingId: {
      id = R.id.convertFile;
      ImageView convertFile = ViewBindings.findChildViewById(rootView, id);
      if (convertFile == null) {
        break missingId;
      }

      id = R.id.fileItemCount;
      TextView fileItemCount = ViewBindings.findChildViewById(rootView, id);
      if (fileItemCount == null) {
        break missingId;
      }

      id = R.id.fileItemCountText;
      TextView fileItemCountText = ViewBindings.findChildViewById(rootView, id);
      if (fileItemCountText == null) {
        break missingId;
      }

      // The lookup uses the id save_to_external and stores the result in saveToExternal, so here
      // the field name does not match the layout id.
      id = R.id.save_to_external;
      ImageView saveToExternal = ViewBindings.findChildViewById(rootView, id);
      if (saveToExternal == null) {
        break missingId;
      }

      id = R.id.totalReadouts;
      TextView totalReadouts = ViewBindings.findChildViewById(rootView, id);
      if (totalReadouts == null) {
        break missingId;
      }

      id = R.id.totalReadoutsText;
      TextView totalReadoutsText = ViewBindings.findChildViewById(rootView, id);
      if (totalReadoutsText == null) {
        break missingId;
      }

      id = R.id.viewDataCollaplseableLayout;
      // The cast to ConstraintLayout happens on assignment, so a different view type under this id
      // throws ClassCastException rather than counting as missing.
      ConstraintLayout viewDataCollaplseableLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewDataCollaplseableLayout == null) {
        break missingId;
      }

      id = R.id.viewDataDeleteImage;
      ImageView viewDataDeleteImage = ViewBindings.findChildViewById(rootView, id);
      if (viewDataDeleteImage == null) {
        break missingId;
      }

      id = R.id.viewDataEndTime;
      TextView viewDataEndTime = ViewBindings.findChildViewById(rootView, id);
      if (viewDataEndTime == null) {
        break missingId;
      }

      id = R.id.viewDataEndTimeText;
      TextView viewDataEndTimeText = ViewBindings.findChildViewById(rootView, id);
      if (viewDataEndTimeText == null) {
        break missingId;
      }

      id = R.id.viewDataFile;
      TextView viewDataFile = ViewBindings.findChildViewById(rootView, id);
      if (viewDataFile == null) {
        break missingId;
      }

      id = R.id.viewDataFileCardView;
      // The CardView type comes from the androidx cardview library, so the view under this id must
      // be that class or a subclass for the cast to succeed.
      CardView viewDataFileCardView = ViewBindings.findChildViewById(rootView, id);
      if (viewDataFileCardView == null) {
        break missingId;
      }

      id = R.id.viewDataFilesize;
      TextView viewDataFilesize = ViewBindings.findChildViewById(rootView, id);
      if (viewDataFilesize == null) {
        break missingId;
      }

      id = R.id.viewDataSensors;
      TextView viewDataSensors = ViewBindings.findChildViewById(rootView, id);
      if (viewDataSensors == null) {
        break missingId;
      }

      id = R.id.viewDataSensorsText;
      TextView viewDataSensorsText = ViewBindings.findChildViewById(rootView, id);
      if (viewDataSensorsText == null) {
        break missingId;
      }

      id = R.id.viewDataStartTime;
      TextView viewDataStartTime = ViewBindings.findChildViewById(rootView, id);
      if (viewDataStartTime == null) {
        break missingId;
      }

      id = R.id.viewDataStartTimeText;
      TextView viewDataStartTimeText = ViewBindings.findChildViewById(rootView, id);
      if (viewDataStartTimeText == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the root cast requires the layout's top
      // view to be a LinearLayout.
      return new ItemSavedDataBinding((LinearLayout) rootView, convertFile, fileItemCount,
          fileItemCountText, saveToExternal, totalReadouts, totalReadoutsText,
          viewDataCollaplseableLayout, viewDataDeleteImage, viewDataEndTime, viewDataEndTimeText,
          viewDataFile, viewDataFileCardView, viewDataFilesize, viewDataSensors,
          viewDataSensorsText, viewDataStartTime, viewDataStartTimeText);
    }
    // Example: if every view through viewDataFilesize is found but viewDataSensors is not, id
    // holds R.id.viewDataSensors and the message ends with its full resource name; the last three
    // lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
