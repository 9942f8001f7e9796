/*
 * Builds typed access to the activity_main layout by finding its nine named child views and
 * keeping them, together with the root FrameLayout, in final fields. Callers either inflate a new
 * view tree, which then passes through bind, or call bind on a view tree they already have. bind
 * looks up every id in a fixed order and builds the binding only when all nine views are present.
 * If any view is absent, it throws a NullPointerException that names the first missing id.
 */
package app.evnolin.androidcam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.evnolin.androidcam.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a FrameLayout so callers
   * need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialSwitch autoBlackoutSwitch;

  @NonNull
  public final MaterialButton blackoutButton;

  @NonNull
  public final TextView blackoutHintText;

  @NonNull
  public final FrameLayout blackoutOverlay;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView telemetryText;

  @NonNull
  public final MaterialButton toggleStreamButton;

  @NonNull
  public final MaterialSwitch wifiModeSwitch;

  /**
   * Private so that every instance comes from bind, which has already checked that each view is
   * non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialSwitch autoBlackoutSwitch, @NonNull MaterialButton blackoutButton,
      @NonNull TextView blackoutHintText, @NonNull FrameLayout blackoutOverlay,
      @NonNull LinearLayout mainContent, @NonNull TextView statusText,
      @NonNull TextView telemetryText, @NonNull MaterialButton toggleStreamButton,
      @NonNull MaterialSwitch wifiModeSwitch) {
    this.rootView = rootView;
    this.autoBlackoutSwitch = autoBlackoutSwitch;
    this.blackoutButton = blackoutButton;
    this.blackoutHintText = blackoutHintText;
    this.blackoutOverlay = blackoutOverlay;
    this.mainContent = mainContent;
    this.statusText = statusText;
    this.telemetryText = telemetryText;
    this.toggleStreamButton = toggleStreamButton;
    this.wifiModeSwitch = wifiModeSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view tree is created detached and no parent is used
    // to build its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false and attachment is done by hand below, so root is always
    // the layout's own root and never the parent. Passing parent still lets the inflater build
    // layout params for it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException before
    // any view lookups run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Each break leaves this labelled block and skips the return, so control reaches the throw
    // below with id still set to the first missing view. For example, if statusText is absent, id
    // holds R.id.statusText and the message names that id.
    missingId: {
      id = R.id.autoBlackoutSwitch;
      MaterialSwitch autoBlackoutSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoBlackoutSwitch == null) {
        break missingId;
      }

      id = R.id.blackoutButton;
      MaterialButton blackoutButton = ViewBindings.findChildViewById(rootView, id);
      if (blackoutButton == null) {
        break missingId;
      }

      id = R.id.blackoutHintText;
      TextView blackoutHintText = ViewBindings.findChildViewById(rootView, id);
      if (blackoutHintText == null) {
        break missingId;
      }

      id = R.id.blackoutOverlay;
      FrameLayout blackoutOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blackoutOverlay == null) {
        break missingId;
      }

      id = R.id.mainContent;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.telemetryText;
      TextView telemetryText = ViewBindings.findChildViewById(rootView, id);
      if (telemetryText == null) {
        break missingId;
      }

      id = R.id.toggleStreamButton;
      MaterialButton toggleStreamButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleStreamButton == null) {
        break missingId;
      }

      id = R.id.wifiModeSwitch;
      MaterialSwitch wifiModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (wifiModeSwitch == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout, so a different root type throws a
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, autoBlackoutSwitch, blackoutButton,
          blackoutHintText, blackoutOverlay, mainContent, statusText, telemetryText,
          toggleStreamButton, wifiModeSwitch);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
