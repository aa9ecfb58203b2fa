/*
 * Wraps an inflated see_more_cell layout so callers reach its root, subtitle text and thumbnail
 * image through typed fields. Either inflate the layout, which then calls bind, or call bind on an
 * existing view. bind resolves each child by resource ID and builds the object through the private
 * constructor, so an instance is only created once every view has been found.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class SeeMoreCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout browseCellImage;

  @NonNull
  public final TextView browseCellSubtitle;

  @NonNull
  public final ImageView browseCellThumbnail;

  private SeeMoreCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout browseCellImage, @NonNull TextView browseCellSubtitle,
      @NonNull ImageView browseCellThumbnail) {
    this.rootView = rootView;
    this.browseCellImage = browseCellImage;
    this.browseCellSubtitle = browseCellSubtitle;
    this.browseCellThumbnail = browseCellThumbnail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeeMoreCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SeeMoreCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the root take layout params from it; attaching
    // happens separately below, and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.see_more_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeeMoreCellBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding that lookup's resource ID.
    missingId: {
      // The root itself serves as browseCellImage, so a root that is not a ConstraintLayout fails
      // with a ClassCastException instead of the missing-ID error.
      ConstraintLayout browseCellImage = (ConstraintLayout) rootView;

      id = R.id.browse_cell_subtitle;
      TextView browseCellSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (browseCellSubtitle == null) {
        break missingId;
      }

      id = R.id.browse_cell_thumbnail;
      ImageView browseCellThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (browseCellThumbnail == null) {
        break missingId;
      }

      return new SeeMoreCellBinding((ConstraintLayout) rootView, browseCellImage,
          browseCellSubtitle, browseCellThumbnail);
    }
    // Turns the failing ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
