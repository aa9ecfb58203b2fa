/*
 * Binds a poll result row: a check image, a percentage text, a star image, a title text and a
 * LinearProgressIndicator under a ConstraintLayout root. The inflate overloads inflate without
 * attaching, add the root to the parent only on request, then call bind. bind resolves the five
 * children in a fixed order and returns a binding only if all are present. Otherwise it throws a
 * NullPointerException naming the first missing id.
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

import com.google.android.material.progressindicator.LinearProgressIndicator;

import tv.vhx.R;

public final class PollsResultItemViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemCheck;

  @NonNull
  public final AppCompatTextView itemPercentage;

  @NonNull
  public final ImageView itemStar;

  @NonNull
  public final AppCompatTextView itemTitle;

  /**
   * A Material LinearProgressIndicator, not a plain ProgressBar, so code using this field works
   * with that class's API.
   */
  @NonNull
  public final LinearProgressIndicator progressBar;

  private PollsResultItemViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView itemCheck, @NonNull AppCompatTextView itemPercentage,
      @NonNull ImageView itemStar, @NonNull AppCompatTextView itemTitle,
      @NonNull LinearProgressIndicator progressBar) {
    this.rootView = rootView;
    this.itemCheck = itemCheck;
    this.itemPercentage = itemPercentage;
    this.itemStar = itemStar;
    this.itemTitle = itemTitle;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PollsResultItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PollsResultItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the layout's own root reaches bind; the parent only shapes its layout
    // params.
    View root = inflater.inflate(R.layout.polls_result_item_view, parent, false);
    // attachToParent true with a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PollsResultItemViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The block ends in a return, so falling out of it only happens through a break, with id
    // holding the view that was not found.
    missingId: {
      id = R.id.item_check;
      ImageView itemCheck = ViewBindings.findChildViewById(rootView, id);
      if (itemCheck == null) {
        break missingId;
      }

      id = R.id.item_percentage;
      AppCompatTextView itemPercentage = ViewBindings.findChildViewById(rootView, id);
      if (itemPercentage == null) {
        break missingId;
      }

      id = R.id.item_star;
      ImageView itemStar = ViewBindings.findChildViewById(rootView, id);
      if (itemStar == null) {
        break missingId;
      }

      id = R.id.item_title;
      AppCompatTextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      // Example: with the first four views present and progress_bar absent, id is
      // R.id.progress_bar and the thrown message ends with that resource's full name.
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the layout's top view is not a
      // ConstraintLayout.
      return new PollsResultItemViewBinding((ConstraintLayout) rootView, itemCheck, itemPercentage,
          itemStar, itemTitle, progressBar);
    }
    // getResourceName gives the package:type/entry form, and it throws Resources.NotFoundException
    // if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
