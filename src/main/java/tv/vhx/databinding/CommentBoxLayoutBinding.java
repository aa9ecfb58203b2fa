/*
 * Binds the comment box layout's views to typed fields: inflate builds the tree, and bind looks up
 * each child by ID and requires all six to be present before the private constructor stores them.
 * Any missing child stops bind with a NullPointerException naming the first absent ID in lookup
 * order, so a half-filled binding is never returned.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Holds the views of comment_box_layout: the text input, the send button and the "ask
 * anonymously" switch row, or a divider in its place.
 */
public final class CommentBoxLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to FrameLayout, so it must be the layout's
   * root, not one of its children.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwitchCompat anonymousSwitch;

  @NonNull
  public final LinearLayout commentBoxContent;

  @NonNull
  public final EditText commentBoxInput;

  @NonNull
  public final View divider;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final LinearLayout switchContainer;

  private CommentBoxLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull SwitchCompat anonymousSwitch, @NonNull LinearLayout commentBoxContent,
      @NonNull EditText commentBoxInput, @NonNull View divider, @NonNull Button sendButton,
      @NonNull LinearLayout switchContainer) {
    this.rootView = rootView;
    this.anonymousSwitch = anonymousSwitch;
    this.commentBoxContent = commentBoxContent;
    this.commentBoxInput = commentBoxInput;
    this.divider = divider;
    this.sendButton = sendButton;
    this.switchContainer = switchContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommentBoxLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommentBoxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent, when given, only lends its layout parameters. The add
    // below does the attaching, and it needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.comment_box_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommentBoxLayoutBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so the throw below can name the ID that broke out of the block.
    int id;
    missingId: {
      id = R.id.anonymous_switch;
      SwitchCompat anonymousSwitch = ViewBindings.findChildViewById(rootView, id);
      if (anonymousSwitch == null) {
        break missingId;
      }

      id = R.id.comment_box_content;
      LinearLayout commentBoxContent = ViewBindings.findChildViewById(rootView, id);
      if (commentBoxContent == null) {
        break missingId;
      }

      id = R.id.comment_box_input;
      EditText commentBoxInput = ViewBindings.findChildViewById(rootView, id);
      if (commentBoxInput == null) {
        break missingId;
      }

      // Even the divider is required here, so a layout variant without it cannot be bound.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.send_button;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.switch_container;
      LinearLayout switchContainer = ViewBindings.findChildViewById(rootView, id);
      if (switchContainer == null) {
        break missingId;
      }

      // Only reached when none of the six lookups came back null.
      return new CommentBoxLayoutBinding((FrameLayout) rootView, anonymousSwitch,
          commentBoxContent, commentBoxInput, divider, sendButton, switchContainer);
    }
    // For example, a layout without the send button leaves id at R.id.send_button, and the message
    // ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
