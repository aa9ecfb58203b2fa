/*
 * Holds typed references to the nine required children of the browse_item layout. inflate creates
 * the layout, optionally attaches it, and hands the root to bind. bind finds each child by id in a
 * fixed order and either builds the binding or throws, naming the first id it could not find.
 * Fields are final and set once in the private constructor, which only bind calls.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import tv.vhx.R;
import tv.vhx.ui.live.LiveBadgeView;

public final class BrowseItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Must be a ProgressBar or subclass, or the lookup below fails.
   */
  @NonNull
  public final ProgressBar browseCellContinueProgress;

  @NonNull
  public final TextView browseCellDuration;

  /**
   * A second ConstraintLayout, separate from rootView; bind succeeds only if the view under
   * browse_cell_image is of that class.
   */
  @NonNull
  public final ConstraintLayout browseCellImage;

  @NonNull
  public final TextView browseCellSubtitle;

  @NonNull
  public final ImageView browseCellThumbnail;

  @NonNull
  public final ImageView browseCellThumbnailOverlay;

  @NonNull
  public final TextView browseCellTitle;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final LiveBadgeView liveBadgeView;

  private BrowseItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar browseCellContinueProgress, @NonNull TextView browseCellDuration,
      @NonNull ConstraintLayout browseCellImage, @NonNull TextView browseCellSubtitle,
      @NonNull ImageView browseCellThumbnail, @NonNull ImageView browseCellThumbnailOverlay,
      @NonNull TextView browseCellTitle, @NonNull MaterialCardView card,
      @NonNull LiveBadgeView liveBadgeView) {
    // Stores only what bind has already checked for null; nothing is validated here.
    this.rootView = rootView;
    this.browseCellContinueProgress = browseCellContinueProgress;
    this.browseCellDuration = browseCellDuration;
    this.browseCellImage = browseCellImage;
    this.browseCellSubtitle = browseCellSubtitle;
    this.browseCellThumbnail = browseCellThumbnail;
    this.browseCellThumbnailOverlay = browseCellThumbnailOverlay;
    this.browseCellTitle = browseCellTitle;
    this.card = card;
    this.liveBadgeView = liveBadgeView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the root, not the parent, is passed to bind. The parent still
    // provides layout params, and a true attachToParent requires it to be non-null.
    View root = inflater.inflate(R.layout.browse_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Lookups run in the order below and stop at the first null; if both card and live_badge_view
    // are missing, only card is reported.
    missingId: {
      id = R.id.browse_cell_continue_progress;
      ProgressBar browseCellContinueProgress = ViewBindings.findChildViewById(rootView, id);
      if (browseCellContinueProgress == null) {
        break missingId;
      }

      id = R.id.browse_cell_duration;
      TextView browseCellDuration = ViewBindings.findChildViewById(rootView, id);
      if (browseCellDuration == null) {
        break missingId;
      }

      id = R.id.browse_cell_image;
      ConstraintLayout browseCellImage = ViewBindings.findChildViewById(rootView, id);
      if (browseCellImage == null) {
        break missingId;
      }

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

      id = R.id.browse_cell_thumbnail_overlay;
      ImageView browseCellThumbnailOverlay = ViewBindings.findChildViewById(rootView, id);
      if (browseCellThumbnailOverlay == null) {
        break missingId;
      }

      id = R.id.browse_cell_title;
      TextView browseCellTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseCellTitle == null) {
        break missingId;
      }

      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.live_badge_view;
      LiveBadgeView liveBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeView == null) {
        break missingId;
      }

      // The cast requires the top view of browse_item, a ConstraintLayout. Handing bind any other
      // view throws ClassCastException instead of the missing-view error.
      return new BrowseItemBinding((ConstraintLayout) rootView, browseCellContinueProgress,
          browseCellDuration, browseCellImage, browseCellSubtitle, browseCellThumbnail,
          browseCellThumbnailOverlay, browseCellTitle, card, liveBadgeView);
    }
    // The id left by the failed lookup becomes a full resource name for the message. An id unknown
    // to these resources makes getResourceName throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
