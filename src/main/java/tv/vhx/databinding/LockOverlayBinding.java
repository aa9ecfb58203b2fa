/*
 * Wraps the lock_overlay layout, a FrameLayout with no bound children, so the binding exposes only
 * its root. inflate builds the layout and passes it to bind, which checks for null and then casts.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

/**
 * Binds R.layout.lock_overlay: the lock shown over a locked cell.
 */
public final class LockOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private LockOverlayBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LockOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lock_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockOverlayBinding bind(@NonNull View rootView) {
    // A null root throws NullPointerException with the message rootView before the cast is
    // reached; a non-null root that is not a FrameLayout throws ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new LockOverlayBinding((FrameLayout) rootView);
  }
}
