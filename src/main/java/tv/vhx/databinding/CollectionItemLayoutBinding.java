/*
 * Gives typed access to one collection item row: the duration text, options icon, progress bar,
 * thumbnail wrapper and image, title, subtitle, description and live badge under a RelativeLayout
 * root. Both inflate overloads end in bind, which looks up each of the nine children by id in a
 * fixed order. It either builds the object or throws with the name of the first id it cannot find.
 * All fields are final, so callers read views directly instead of repeating lookups.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.live.LiveBadgeView;

public final class CollectionItemLayoutBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to RelativeLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView collectionItemDuration;

  @NonNull
  public final ImageView collectionItemOptions;

  @NonNull
  public final ProgressBar collectionItemProgress;

  @NonNull
  public final RelativeLayout collectionItemThumbWrapper;

  @NonNull
  public final TextView itemDescription;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final ImageView itemThumb;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final LiveBadgeView liveBadgeView;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null.
   */
  private CollectionItemLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView collectionItemDuration, @NonNull ImageView collectionItemOptions,
      @NonNull ProgressBar collectionItemProgress,
      @NonNull RelativeLayout collectionItemThumbWrapper, @NonNull TextView itemDescription,
      @NonNull TextView itemSubtitle, @NonNull ImageView itemThumb, @NonNull TextView itemTitle,
      @NonNull LiveBadgeView liveBadgeView) {
    this.rootView = rootView;
    this.collectionItemDuration = collectionItemDuration;
    this.collectionItemOptions = collectionItemOptions;
    this.collectionItemProgress = collectionItemProgress;
    this.collectionItemThumbWrapper = collectionItemThumbWrapper;
    this.itemDescription = itemDescription;
    this.itemSubtitle = itemSubtitle;
    this.itemThumb = itemThumb;
    this.itemTitle = itemTitle;
    this.liveBadgeView = liveBadgeView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CollectionItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container from which to build the root's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CollectionItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that bind receives the layout's own root and not the parent;
    // the parent still supplies layout params.
    View root = inflater.inflate(R.layout.collection_item_layout, parent, false);
    // The parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CollectionItemLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each failed lookup breaks to the shared error path with id still set to the failing id, so
    // reaching the return means all nine views were found.
    missingId: {
      id = R.id.collection_item_duration;
      // The generic result is cast on assignment, so a view with this id but of another type
      // throws ClassCastException instead of returning null.
      TextView collectionItemDuration = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemDuration == null) {
        break missingId;
      }

      id = R.id.collection_item_options;
      ImageView collectionItemOptions = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemOptions == null) {
        break missingId;
      }

      id = R.id.collection_item_progress;
      ProgressBar collectionItemProgress = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemProgress == null) {
        break missingId;
      }

      id = R.id.collection_item_thumb_wrapper;
      RelativeLayout collectionItemThumbWrapper = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemThumbWrapper == null) {
        break missingId;
      }

      id = R.id.item_description;
      TextView itemDescription = ViewBindings.findChildViewById(rootView, id);
      if (itemDescription == null) {
        break missingId;
      }

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      id = R.id.item_thumb;
      ImageView itemThumb = ViewBindings.findChildViewById(rootView, id);
      if (itemThumb == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.live_badge_view;
      LiveBadgeView liveBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeView == null) {
        break missingId;
      }

      // The root itself is cast, so a layout whose top view is not a RelativeLayout throws
      // ClassCastException here.
      return new CollectionItemLayoutBinding((RelativeLayout) rootView, collectionItemDuration,
          collectionItemOptions, collectionItemProgress, collectionItemThumbWrapper, itemDescription,
          itemSubtitle, itemThumb, itemTitle, liveBadgeView);
    }
    // Example: if the duration and options views are found but the progress bar is not, id is
    // still R.id.collection_item_progress and its full resource name, in package:type/entry form,
    // ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
