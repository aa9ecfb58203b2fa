package com.valrebex.android.floatingtablayout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.valrebex.android.floatingtablayout.databinding.FloatingTabLayoutBinding
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Tab layout that can be kept in sync with a [ViewPager2].
 */
class FloatingTabLayout @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Optional callback that is called when the user selects a tab.
     */
    var onTabSelected: (() -> Unit)? = null

    private var viewPager: ViewPager2? = null
    private var disposable: Disposable? = null
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    // This is where all the magic happens as tab selection is passed through the viewPager to select the appropriate fragment
    private var tabSelectionSubject = PublishSubject.create<Int>()

    // Inflating with this as parent attaches the layout at once, so the tab views exist before
    // init wires their listeners.
    private val binding = FloatingTabLayoutBinding.inflate(LayoutInflater.from(context), this)
    private val tabViews = arrayListOf(
        Triple(binding.tab1, binding.icon1, binding.iconCircle1),
        Triple(binding.tab2, binding.icon2, binding.iconCircle2),
        Triple(binding.tab3, binding.icon3, binding.iconCircle3),
        Triple(binding.tab4, binding.icon4, binding.iconCircle4)
    )

    init {
        layoutParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        tabViews.forEachIndexed { index, (view, _, _) ->
            view.setOnClickListener {
                // The selector is moved before the subject emits, so the tap shows at once even
                // when no pager is subscribed.
                selectTabByIndex(index)
                tabSelectionSubject.onNext(index)
                onTabSelected?.invoke()
            }
        }
    }

    /**
     * Call this to keep this Tab Layout in sync with a ViewPager
     */
    fun syncWith(viewPager: ViewPager2) {
        // A pager synced earlier is let go first, so taps and its swipes no longer reach it.
        cleanUp()
        this.viewPager = viewPager

        // Pager swipes drive the selector from here, so both taps and swipes end in
        // selectTabByIndex.
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectTabByIndex(position)
            }
        }.also { viewPager.registerOnPageChangeCallback(it) }

        disposable = tabSelectionSubject.subscribe { viewPager.currentItem = it }
    }

    /**
     * Call this to stop keeping this tab layout in sync with ViewPager
     */
    fun cleanUp() {
        // The page callback registered in syncWith comes off the pager with the tap subscription.
        pageChangeCallback?.let { viewPager?.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = null
        viewPager = null
        disposable?.dispose()
        disposable = null
    }

    /**
     * This is where we modify the position of the tab selector
     */
    fun selectTabByIndex(index: Int, shouldAnimate: Boolean = true) {
        // An out-of-range index falls back to the first tab rather than throwing, so a stale or
        // oversized pager position still moves the selector somewhere valid.
        val (tab) = tabViews.getOrNull(index) ?: tabViews[0]
        // Hidden tabs are skipped so the selector never slides to the x of a tab that
        // configureTabs set to GONE.
        if (tab.visibility == VISIBLE) {
            binding.tabSelector.animate().apply {
                this.x(tab.x)
                // A zero duration jumps the selector straight to the tab, which configureTabs
                // relies on when applying the pre-selected tab.
                duration = if (shouldAnimate) SELECTOR_TRANSITION_DURATION else 0
                interpolator = AccelerateDecelerateInterpolator()
            }
        }
    }

    /**
     * This is how we configure our tab layout
     */
    fun configureTabs(tabItems: List<FloatingTab>, preSelectedTabIndex: Int) {
        // At most four tabs are backed by views; a longer list fails here before any view changes.
        require(tabItems.size <= tabViews.size)

        tabViews.forEachIndexed { index, (view, iconView, notificationView) ->
            val tabItem = tabItems.getOrNull(index)
            if (tabItem != null) {
                view.visibility = VISIBLE
                notificationView.visibility = if (tabItem.showNotificationIcon) VISIBLE else GONE
                iconView.setImageResource(tabItem.iconResId)
            } else {
                view.visibility = GONE
            }
        }

        // A single tab or an empty list hides the whole bar, since there is nothing to switch
        // between.
        binding.tabBar.visibility = if (tabItems.size > 1) VISIBLE else GONE

        // When we have a viewpager, we always allow the pager callback to do its thing and move the tab selector
        // Otherwise we move the tab selector ourselves using the 'selectTabByIndex()' function
        if (viewPager != null) {
            // Changing the pager item without smooth scroll fires onPageSelected, which moves the
            // selector, so it is not moved twice.
            viewPager?.setCurrentItem(preSelectedTabIndex, false)
        } else {
            selectTabByIndex(preSelectedTabIndex, false)
        }
    }

    companion object {
        private const val SELECTOR_TRANSITION_DURATION = 150L
    }
}
