/*
 * Gives typed access to one offline video row under a LinearLayout root: thumbnail, title,
 * collection, state icon and text, progress bar and cancel button. inflate creates the row and
 * calls bind. bind looks up the seven children in a fixed order, fails on the first missing one,
 * and casts each by position into the private constructor.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Holds the views of the offline_video_cell resource, a row of the Offline page.
 */
public final class OfflineVideoCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView offlineVideoThumb;

  @NonNull
  public final TextView offlineVideoTitle;

  @NonNull
  public final TextView offlineVideoCollection;

  @NonNull
  public final ImageView offlineVideoStateIcon;

  @NonNull
  public final ProgressBar offlineVideoProgress;

  @NonNull
  public final ImageButton offlineVideoCancel;

  @NonNull
  public final TextView offlineVideoStateText;

  private OfflineVideoCellBinding(@NonNull LinearLayout rootView, @NonNull ImageView offlineVideoThumb,
      @NonNull TextView offlineVideoTitle, @NonNull TextView offlineVideoCollection,
      @NonNull ImageView offlineVideoStateIcon, @NonNull ProgressBar offlineVideoProgress,
      @NonNull ImageButton offlineVideoCancel, @NonNull TextView offlineVideoStateText) {
    this.rootView = rootView;
    this.offlineVideoThumb = offlineVideoThumb;
    this.offlineVideoTitle = offlineVideoTitle;
    this.offlineVideoCollection = offlineVideoCollection;
    this.offlineVideoStateIcon = offlineVideoStateIcon;
    this.offlineVideoProgress = offlineVideoProgress;
    this.offlineVideoCancel = offlineVideoCancel;
    this.offlineVideoStateText = offlineVideoStateText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.offline_video_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OfflineVideoCellBinding bind(@NonNull View rootView) {
    // The order of ids must match the index casts below: index 4 is offline_video_progress and
    // becomes the ProgressBar argument, so reordering one list without the other passes the wrong
    // view or throws ClassCastException.
    int[] ids = {R.id.offline_video_thumb, R.id.offline_video_title, R.id.offline_video_collection,
        R.id.offline_video_state_icon, R.id.offline_video_progress, R.id.offline_video_cancel,
        R.id.offline_video_state_text};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      // The loop stops at the first absent id in array order; for example, with both title and
      // cancel missing, the message names only the title's resource.
      if (views[i] == null) {
        throw new NullPointerException("Missing required view with ID: "
            .concat(rootView.getResources().getResourceName(ids[i])));
      }
    }
    // The root itself must be a LinearLayout; the children are cast only after all seven have been
    // found.
    return new OfflineVideoCellBinding((LinearLayout) rootView, (ImageView) views[0],
        (TextView) views[1], (TextView) views[2], (ImageView) views[3], (ProgressBar) views[4],
        (ImageButton) views[5], (TextView) views[6]);
  }
}
