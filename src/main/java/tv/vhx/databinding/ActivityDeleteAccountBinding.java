/*
 * Holds typed references to the views of the activity_delete_account layout; the constructor is
 * private, so a binding comes only from inflate or bind. inflate creates the layout from its
 * resource, attaches it to the parent when asked, and passes the new root to bind. bind looks up
 * each of the eleven required children by id in a fixed order. It either builds the binding or
 * throws, naming the first id it could not find. Every field is final and set once, so the binding
 * keeps the views found at bind time.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ActivityDeleteAccountBinding implements ViewBinding {
  /**
   * The view bind received, cast to ConstraintLayout; other code reaches it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatEditText confirmEditText;

  @NonNull
  public final AppCompatTextView deleteButton;

  @NonNull
  public final Toolbar manageDevicesToolbar;

  @NonNull
  public final AppCompatTextView manageSubscriptionButton;

  /**
   * Declared as FrameLayout, so the view under progress_bar must be a FrameLayout or subclass, or
   * bind fails.
   */
  @NonNull
  public final FrameLayout progressBar;

  @NonNull
  public final TextView purchaseContent;

  @NonNull
  public final TextView subscriptionMessage;

  @NonNull
  public final ConstraintLayout subscriptionOptionContainer;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView text02;

  @NonNull
  public final TextView title;

  private ActivityDeleteAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatEditText confirmEditText, @NonNull AppCompatTextView deleteButton,
      @NonNull Toolbar manageDevicesToolbar, @NonNull AppCompatTextView manageSubscriptionButton,
      @NonNull FrameLayout progressBar, @NonNull TextView purchaseContent,
      @NonNull TextView subscriptionMessage, @NonNull ConstraintLayout subscriptionOptionContainer,
      @NonNull TextView text, @NonNull TextView text02, @NonNull TextView title) {
    // Reached only from bind after every lookup has returned non-null, so no field here is ever
    // null.
    this.rootView = rootView;
    this.confirmEditText = confirmEditText;
    this.deleteButton = deleteButton;
    this.manageDevicesToolbar = manageDevicesToolbar;
    this.manageSubscriptionButton = manageSubscriptionButton;
    this.progressBar = progressBar;
    this.purchaseContent = purchaseContent;
    this.subscriptionMessage = subscriptionMessage;
    this.subscriptionOptionContainer = subscriptionOptionContainer;
    this.text = text;
    this.text02 = text02;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so this returns the new root itself rather than the parent, which
    // bind needs; the parent still supplies layout params. A true attachToParent requires a
    // non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_delete_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeleteAccountBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The lookups stop at the first null, so if two views are missing, only the earlier one in
    // this order is reported. The return inside the block runs only when all eleven succeed.
    missingId: {
      id = R.id.confirm_edit_text;
      // The generic result is cast to the declared type on assignment, so a view of another class
      // under this id throws ClassCastException here rather than the missing-view error.
      AppCompatEditText confirmEditText = ViewBindings.findChildViewById(rootView, id);
      if (confirmEditText == null) {
        break missingId;
      }

      id = R.id.delete_button;
      AppCompatTextView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.manageDevicesToolbar;
      Toolbar manageDevicesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (manageDevicesToolbar == null) {
        break missingId;
      }

      id = R.id.manage_subscription_button;
      AppCompatTextView manageSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      FrameLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.purchase_content;
      TextView purchaseContent = ViewBindings.findChildViewById(rootView, id);
      if (purchaseContent == null) {
        break missingId;
      }

      id = R.id.subscription_message;
      TextView subscriptionMessage = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionMessage == null) {
        break missingId;
      }

      id = R.id.subscription_option_container;
      ConstraintLayout subscriptionOptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionOptionContainer == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.text02;
      TextView text02 = ViewBindings.findChildViewById(rootView, id);
      if (text02 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This cast means bind must be given the layout's top view; any root that is not a
      // ConstraintLayout throws ClassCastException.
      return new ActivityDeleteAccountBinding((ConstraintLayout) rootView, confirmEditText,
          deleteButton, manageDevicesToolbar, manageSubscriptionButton, progressBar,
          purchaseContent, subscriptionMessage, subscriptionOptionContainer, text, text02, title);
    }
    // Turns the numeric id into its full resource name in package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
