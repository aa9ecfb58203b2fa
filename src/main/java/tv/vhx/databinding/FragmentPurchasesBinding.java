/*
 * Binds the purchases layout: its FragmentContainerView root is stored twice, as the private root
 * and as the public purchasesFragmentContainerView. The inflate overloads inflate without
 * attaching, attach on request, and finish in bind, which only casts the root.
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

public final class FragmentPurchasesBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView purchasesFragmentContainerView;

  private FragmentPurchasesBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView purchasesFragmentContainerView) {
    this.rootView = rootView;
    this.purchasesFragmentContainerView = purchasesFragmentContainerView;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPurchasesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPurchasesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root while the parent still provides
    // layout params.
    View root = inflater.inflate(R.layout.fragment_purchases, parent, false);
    // A null parent with attachToParent true throws when addView is called.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPurchasesBinding bind(@NonNull View rootView) {
    // The null check runs before the cast so a null root fails with a message naming rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object serves as root and container field; any other root type throws
    // ClassCastException.
    FragmentContainerView purchasesFragmentContainerView = (FragmentContainerView) rootView;

    return new FragmentPurchasesBinding((FragmentContainerView) rootView,
        purchasesFragmentContainerView);
  }
}
