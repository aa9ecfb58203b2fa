/*
 * Binds the offline layout, whose only referenced view is its FragmentContainerView root, held
 * both as rootView and as offlineFragmentContainerView. Inflation always hands the layout's own
 * root to bind and attaches it to the parent only when asked.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

public final class FragmentOfflineBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView offlineFragmentContainerView;

  private FragmentOfflineBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView offlineFragmentContainerView) {
    this.rootView = rootView;
    this.offlineFragmentContainerView = offlineFragmentContainerView;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOfflineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOfflineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_offline, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOfflineBinding bind(@NonNull View rootView) {
    // Rejects a null root with a NullPointerException naming the parameter, before the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child search happens; the cast fails with ClassCastException if the root is not a
    // FragmentContainerView.
    FragmentContainerView offlineFragmentContainerView = (FragmentContainerView) rootView;

    return new FragmentOfflineBinding((FragmentContainerView) rootView,
        offlineFragmentContainerView);
  }
}
