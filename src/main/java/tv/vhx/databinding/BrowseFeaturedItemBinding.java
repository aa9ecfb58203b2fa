/*
 * Ties the featured carousel card's layout to typed fields, so callers reach each button, text and
 * image without looking up IDs. inflate builds the view tree and hands it to bind, which finds
 * each child by ID, checks that every required one exists and passes them all to the private
 * constructor. The fields are final and set once there, so a binding always matches the view tree
 * it was bound to. A layout missing a required child fails in bind with the resource name of the
 * first missing ID, in the order checked.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import tv.vhx.R;
import tv.vhx.ui.live.LiveBadgeView;

/**
 * Binds R.layout.browse_featured_item: a featured carousel card. rootConstraintLayout and
 * browseCellDescription may be left out of a layout variant, so they can be null.
 */
public final class BrowseFeaturedItemBinding implements ViewBinding {
  /**
   * The card's outermost view, returned by getRoot. bind casts the view it is given to
   * FrameLayout, so a root of another class fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView card;

  @Nullable
  public final TextView browseCellDescription;

  @NonNull
  public final TextView browseCellSubtitle;

  @NonNull
  public final ImageView browseCellThumbnail;

  @NonNull
  public final TextView browseCellTitle;

  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final Button detailsButton;

  @NonNull
  public final ImageView fullTakeover;

  @NonNull
  public final LiveBadgeView liveBadgeView;

  @NonNull
  public final Button myListButton;

  @Nullable
  public final ConstraintLayout rootConstraintLayout;

  @NonNull
  public final Button scheduleEventButton;

  @NonNull
  public final Button watchNowButton;

  @NonNull
  public final Button watchTrailerButton;

  /**
   * Private, so every instance comes through bind, where the required views have already been
   * checked to be non-null.
   */
  private BrowseFeaturedItemBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView card,
      @Nullable TextView browseCellDescription,
      @NonNull TextView browseCellSubtitle,
      @NonNull ImageView browseCellThumbnail,
      @NonNull TextView browseCellTitle,
      @NonNull ComposeView composeView,
      @NonNull Button detailsButton,
      @NonNull ImageView fullTakeover,
      @NonNull LiveBadgeView liveBadgeView,
      @NonNull Button myListButton,
      @Nullable ConstraintLayout rootConstraintLayout,
      @NonNull Button scheduleEventButton,
      @NonNull Button watchNowButton,
      @NonNull Button watchTrailerButton) {
    this.rootView = rootView;
    this.card = card;
    this.browseCellDescription = browseCellDescription;
    this.browseCellSubtitle = browseCellSubtitle;
    this.browseCellThumbnail = browseCellThumbnail;
    this.browseCellTitle = browseCellTitle;
    this.composeView = composeView;
    this.detailsButton = detailsButton;
    this.fullTakeover = fullTakeover;
    this.liveBadgeView = liveBadgeView;
    this.myListButton = myListButton;
    this.rootConstraintLayout = rootConstraintLayout;
    this.scheduleEventButton = scheduleEventButton;
    this.watchNowButton = watchNowButton;
    this.watchTrailerButton = watchTrailerButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseFeaturedItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the new view is not attached and gets no layout parameters
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseFeaturedItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when asked to, so the parent only supplies layout parameters
    // here. Attaching is done by hand below, and attachToParent true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.browse_featured_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseFeaturedItemBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the ID that was not found and the
    // message can name it.
    int id;
    // The labeled block lets every failed check jump to the single throw below instead of
    // repeating it. Returning from inside it is the only success path.
    missingId: {
      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      // No null check follows: this view is optional, and a null here is stored as it is.
      id = R.id.browse_cell_description;
      TextView browseCellDescription = ViewBindings.findChildViewById(rootView, id);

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

      id = R.id.browse_cell_title;
      TextView browseCellTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseCellTitle == null) {
        break missingId;
      }

      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.details_button;
      Button detailsButton = ViewBindings.findChildViewById(rootView, id);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.full_takeover;
      ImageView fullTakeover = ViewBindings.findChildViewById(rootView, id);
      if (fullTakeover == null) {
        break missingId;
      }

      id = R.id.live_badge_view;
      LiveBadgeView liveBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeView == null) {
        break missingId;
      }

      id = R.id.my_list_button;
      Button myListButton = ViewBindings.findChildViewById(rootView, id);
      if (myListButton == null) {
        break missingId;
      }

      // Also optional, so it is looked up but never tested, and checking resumes with the next
      // view.
      id = R.id.root_constraint_layout;
      ConstraintLayout rootConstraintLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.schedule_event_button;
      Button scheduleEventButton = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEventButton == null) {
        break missingId;
      }

      id = R.id.watch_now_button;
      Button watchNowButton = ViewBindings.findChildViewById(rootView, id);
      if (watchNowButton == null) {
        break missingId;
      }

      id = R.id.watch_trailer_button;
      Button watchTrailerButton = ViewBindings.findChildViewById(rootView, id);
      if (watchTrailerButton == null) {
        break missingId;
      }

      // Reached only once every required lookup has returned a view.
      return new BrowseFeaturedItemBinding((FrameLayout) rootView, card, browseCellDescription, browseCellSubtitle, browseCellThumbnail, browseCellTitle, composeView, detailsButton, fullTakeover, liveBadgeView, myListButton, rootConstraintLayout, scheduleEventButton, watchNowButton, watchTrailerButton);
    }
    // getResourceName turns the numeric ID into its full resource name for the message. For
    // example, a layout lacking the trailer button reports a name ending in
    // id/watch_trailer_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
