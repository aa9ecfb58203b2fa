/*
 * Wraps an inflated thumbs_up_view layout, exposing its root, count text and thumbs-up image as
 * typed fields. Both inflate overloads funnel into bind. bind looks up each required child by ID
 * and hands the views to the private constructor. A lookup that comes back empty ends in a
 * NullPointerException naming the missing resource.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ThumbsUpViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final AppCompatTextView countText;

  @NonNull
  public final ImageView thumbsUpImageView;

  private ThumbsUpViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentContainer, @NonNull AppCompatTextView countText,
      @NonNull ImageView thumbsUpImageView) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.countText = countText;
    this.thumbsUpImageView = thumbsUpImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbsUpViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root takes no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbsUpViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.thumbs_up_view, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, which requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbsUpViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, count_text then thumbs_up_image_view; the first absent one breaks out
    // with its ID left in id.
    missingId: {
      // contentContainer is the root view cast to LinearLayout, not a separate child.
      LinearLayout contentContainer = (LinearLayout) rootView;

      id = R.id.count_text;
      AppCompatTextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.thumbs_up_image_view;
      ImageView thumbsUpImageView = ViewBindings.findChildViewById(rootView, id);
      if (thumbsUpImageView == null) {
        break missingId;
      }

      return new ThumbsUpViewBinding((LinearLayout) rootView, contentContainer, countText,
          thumbsUpImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
