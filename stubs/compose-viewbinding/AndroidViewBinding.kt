// Stand-in for Compose's view-binding interop (androidx.compose.ui:ui-viewbinding), which no
// registry here serves; compiled with the app. It inflates a ViewBinding into the composition with
// the inflater of the fragment that holds the composition, so the fragments that a
// FragmentContainerView names become that fragment's children, and removes them when it leaves.
package androidx.compose.ui.viewinterop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.findFragment
import androidx.viewbinding.ViewBinding

/**
 * Collects the FragmentContainerViews once, when the factory inflates the binding. On dispose it
 * removes the fragment each one holds through the child manager of the enclosing fragment, or else
 * the activity's manager, and skips removal once state is saved.
 */
@Composable
fun <T : ViewBinding> AndroidViewBinding(
    factory: (inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) -> T,
    modifier: Modifier = Modifier,
    update: T.() -> Unit = {},
) {
    val localView = LocalView.current
    val parentFragment = remember(localView) { runCatching { localView.findFragment<Fragment>() }.getOrNull() }
    val containers = remember { mutableListOf<FragmentContainerView>() }
    val inflated = remember { BindingRef<T>() }
    AndroidView(
        factory = { context ->
            val binding = factory(parentFragment?.layoutInflater ?: LayoutInflater.from(context), FrameLayout(context), false)
            containers.clear()
            collectContainers(binding.root, containers)
            inflated.binding = binding
            binding.root
        },
        modifier = modifier,
        update = { inflated.binding?.update() },
    )
    val context = LocalContext.current
    DisposableEffect(context, localView) {
        val fragmentManager = parentFragment?.childFragmentManager ?: (context as? FragmentActivity)?.supportFragmentManager
        onDispose {
            containers.forEach { container ->
                val fragment = fragmentManager?.findFragmentById(container.id)
                if (fragment != null && !fragmentManager.isStateSaved) {
                    fragmentManager.beginTransaction().remove(fragment).commitNow()
                }
            }
        }
    }
}

private class BindingRef<T> { var binding: T? = null }

private fun collectContainers(view: View, into: MutableList<FragmentContainerView>) {
    if (view is FragmentContainerView) into += view
    if (view is ViewGroup) for (i in 0 until view.childCount) collectContainers(view.getChildAt(i), into)
}
