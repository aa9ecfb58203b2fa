/*
 * Holds typed references to the views of the browse_extra_file_item layout; one of them is a
 * nested binding rather than a view. inflate creates the layout, optionally attaches it, and hands
 * the root to bind. bind resolves the seven children by id in order and wraps the lock_overlay
 * view with LockOverlayBinding.bind. It then builds the binding or throws, naming the first
 * missing id.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import tv.vhx.R;
import tv.vhx.util.ui.AspectRatioImageView;

public final class BrowseExtraFileItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final AppCompatTextView extension;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemTitle;

  /**
   * Holds the result of LockOverlayBinding.bind on the view found under lock_overlay, not that
   * view itself.
   */
  @NonNull
  public final LockOverlayBinding lockOverlay;

  @NonNull
  public final AspectRatioImageView thumbnail;

  @NonNull
  public final AspectRatioImageView thumbnailOverlay;

  private BrowseExtraFileItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView card, @NonNull AppCompatTextView extension,
      @NonNull TextView itemSubtitle, @NonNull TextView itemTitle,
      @NonNull LockOverlayBinding lockOverlay, @NonNull AspectRatioImageView thumbnail,
      @NonNull AspectRatioImageView thumbnailOverlay) {
    this.rootView = rootView;
    this.card = card;
    this.extension = extension;
    this.itemSubtitle = itemSubtitle;
    this.itemTitle = itemTitle;
    this.lockOverlay = lockOverlay;
    this.thumbnail = thumbnail;
    this.thumbnailOverlay = thumbnailOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseExtraFileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseExtraFileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind receives the new root rather than the parent. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.browse_extra_file_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseExtraFileItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.extension;
      AppCompatTextView extension = ViewBindings.findChildViewById(rootView, id);
      if (extension == null) {
        break missingId;
      }

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.lock_overlay;
      // Typed only as View; it is never stored, only passed to LockOverlayBinding.bind below.
      View lockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }
      // This call runs between the lookups, so any exception the nested bind throws escapes
      // directly, without passing through the missingId break. It also escapes before thumbnail or
      // thumbnailOverlay are checked.
      LockOverlayBinding binding_lockOverlay = LockOverlayBinding.bind(lockOverlay);

      id = R.id.thumbnail;
      AspectRatioImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.thumbnail_overlay;
      AspectRatioImageView thumbnailOverlay = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailOverlay == null) {
        break missingId;
      }

      // The root cast requires bind to be given the layout's top view, a ConstraintLayout; any
      // other root throws ClassCastException.
      return new BrowseExtraFileItemBinding((ConstraintLayout) rootView, card, extension,
          itemSubtitle, itemTitle, binding_lockOverlay, thumbnail, thumbnailOverlay);
    }
    // Because lookups run in order, a missing card is reported even when later views such as
    // thumbnail are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
