/*
 * Binds the my-list layout, whose root is a FragmentContainerView exposed both by getRoot and as
 * myListFragmentContainerView. The inflate overloads pass the inflated root to bind, which casts
 * it and looks up no children.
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

public final class FragmentMyListBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView myListFragmentContainerView;

  private FragmentMyListBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView myListFragmentContainerView) {
    this.rootView = rootView;
    this.myListFragmentContainerView = myListFragmentContainerView;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the layout's root, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.fragment_my_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyListBinding bind(@NonNull View rootView) {
    // Java callers can still pass null despite the annotation, so the check fails early with the
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root and the container field are one object, so a root of any other type throws
    // ClassCastException here.
    FragmentContainerView myListFragmentContainerView = (FragmentContainerView) rootView;

    return new FragmentMyListBinding((FragmentContainerView) rootView,
        myListFragmentContainerView);
  }
}
