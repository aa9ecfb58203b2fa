/*
 * Holds typed references to the views of the fragment_video_detail layout, so callers skip
 * repeated lookups. inflate builds the view tree and hands it to bind, which finds each child by
 * id and passes them to the private constructor. getRoot returns the same ConstraintLayout that
 * videoDetailContainer exposes.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.valrebex.android.floatingtablayout.FloatingTabLayout;
import tv.vhx.R;

/**
 * Binds fragment_video_detail: the container whose constraints place the player and the details,
 * the details pager with its tab bar, and the floating live-engagement button.
 */
public final class FragmentVideoDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;
  @NonNull
  public final ConstraintLayout videoDetailContainer;
  @NonNull
  public final View videoInfoContainer;
  @NonNull
  public final ViewPager2 viewPager;
  @NonNull
  public final FloatingTabLayout tabLayout;
  @NonNull
  public final AppCompatImageView liveEngagementButton;

  private FragmentVideoDetailBinding(@NonNull ConstraintLayout rootView, @NonNull View videoInfoContainer,
      @NonNull ViewPager2 viewPager, @NonNull FloatingTabLayout tabLayout,
      @NonNull AppCompatImageView liveEngagementButton) {
    this.rootView = rootView;
    // The layout's root is itself the detail container, so both fields point to one object.
    this.videoDetailContainer = rootView;
    this.videoInfoContainer = videoInfoContainer;
    this.viewPager = viewPager;
    this.tabLayout = tabLayout;
    this.liveEngagementButton = liveEngagementButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then adding the root makes the returned view the inflated root, not
    // the parent; parent must be non-null whenever attachToParent is true, since addView is called
    // on it.
    View root = inflater.inflate(R.layout.fragment_video_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoDetailBinding bind(@NonNull View rootView) {
    // A root that isn't a ConstraintLayout throws ClassCastException here; children come from
    // findViewById, which searches the root and all its descendants.
    return new FragmentVideoDetailBinding((ConstraintLayout) rootView,
        rootView.findViewById(R.id.video_info_container), rootView.findViewById(R.id.view_pager),
        rootView.findViewById(R.id.tab_layout), rootView.findViewById(R.id.live_engagement_button));
  }
}
