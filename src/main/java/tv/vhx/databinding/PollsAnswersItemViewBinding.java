/*
 * Binds a poll answer row: a ConstraintLayout root holding a check image and a title text.
 * Inflation goes through bind, which finds item_check first and item_title second. It throws with
 * the name of whichever it fails to find first, so a row with neither reports item_check. Each
 * binding looks its views up once and keeps them in final fields.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class PollsAnswersItemViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemCheck;

  @NonNull
  public final AppCompatTextView itemTitle;

  private PollsAnswersItemViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView itemCheck, @NonNull AppCompatTextView itemTitle) {
    this.rootView = rootView;
    this.itemCheck = itemCheck;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PollsAnswersItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PollsAnswersItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so bind sees this layout's root and not the parent.
    View root = inflater.inflate(R.layout.polls_answers_item_view, parent, false);
    // The parent must be non-null here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PollsAnswersItemViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if item_check is found but item_title is not, the break leaves id at
    // R.id.item_title and that name goes into the exception.
    missingId: {
      id = R.id.item_check;
      ImageView itemCheck = ViewBindings.findChildViewById(rootView, id);
      if (itemCheck == null) {
        break missingId;
      }

      id = R.id.item_title;
      AppCompatTextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new PollsAnswersItemViewBinding((ConstraintLayout) rootView, itemCheck, itemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
