/*
 * Holds the player container's views: the PlayerView, its close button and that button's
 * container, and the collapsed bar with thumbnail, title, subtitle and close button. bind only
 * casts the root to FrameLayout; the private constructor then looks up all nine children by id.
 */
package tv.vhx.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import tv.vhx.R;
import tv.vhx.video.player.PlayerView;

/**
 * Binds video_details_player_container: the player, its close button and the collapsed bar.
 */
public final class VideoDetailsPlayerContainerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;
  @NonNull
  public final PlayerView playerView;
  @NonNull
  public final View videoCloseButtonContainer;
  @NonNull
  public final View videoCloseButton;
  @NonNull
  public final View collapsedBar;
  @NonNull
  public final ImageView videoThumbnailCollapsed;
  @NonNull
  public final View collapsedInfoContainer;
  @NonNull
  public final TextView collapsedTitle;
  @NonNull
  public final TextView collapsedSubtitle;
  @NonNull
  public final View collapsedCloseButton;

  private VideoDetailsPlayerContainerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    // Each lookup runs once, at construction, so the fields keep the views present at that moment;
    // a found view of the wrong type throws ClassCastException on assignment.
    this.playerView = rootView.findViewById(R.id.player_view);
    this.videoCloseButtonContainer = rootView.findViewById(R.id.video_close_button_container);
    this.videoCloseButton = rootView.findViewById(R.id.video_close_button);
    this.collapsedBar = rootView.findViewById(R.id.collapsed_bar);
    this.videoThumbnailCollapsed = rootView.findViewById(R.id.video_thumbnail_collapsed);
    this.collapsedInfoContainer = rootView.findViewById(R.id.collapsed_info_container);
    this.collapsedTitle = rootView.findViewById(R.id.collapsed_title);
    this.collapsedSubtitle = rootView.findViewById(R.id.collapsed_subtitle);
    this.collapsedCloseButton = rootView.findViewById(R.id.collapsed_close_button);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoDetailsPlayerContainerBinding bind(@NonNull View rootView) {
    return new VideoDetailsPlayerContainerBinding((FrameLayout) rootView);
  }
}
