/*
 * Holds the library screen's tab list and starting page in one mutable state flow, exposed
 * read-only as state. Collecting state starts a background check that may jump to the offline tab
 * or add the purchases tab. refreshPurchaseTab can later add or drop the purchases tab without
 * touching the starting page. Both paths rely on hasPurchases and change _state only through
 * atomic update calls.
 */
package tv.vhx.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.controllers.UserController
import tv.vhx.util.ConnectivityHelper

class LibraryViewModel : ViewModel() {

    /**
     * Starts with MY_LIST at index 0, OFFLINE at index 1 and no starting page, so the page stays
     * null until the startup check sets one.
     */
    private val _state = MutableStateFlow(
        LibraryState(
            initialPage = null,
            tabs = arrayListOf(
                ListsPagerAdapter.Tab.MY_LIST,
                ListsPagerAdapter.Tab.OFFLINE
            )
        )
    )

    /**
     * With WhileSubscribed(5_000), the onStart block runs again whenever collection resumes after
     * more than five seconds without subscribers, so the startup check can run more than once.
     */
    val state: StateFlow<LibraryState> = _state
        .onStart {
            // The check runs in a separate job, so the first emission is the current state and the
            // check's result arrives later as a further emission.
            viewModelScope.launch {
                val offlineVideoCount = withContext(Dispatchers.IO) {
                    VimeoOTTApiClient.offlineContentApi.countOfflineVideos().await()
                }

                // If there are offline videos and no network access, redirect to the offline tab.
                if (offlineVideoCount > 0 && !ConnectivityHelper.hasNetworkAccess) {
                    _state.updateAndGet {
                        it.copy(
                            initialPage = it.tabs.indexOf(ListsPagerAdapter.Tab.OFFLINE),
                        )
                    }

                } else {
                    // A failed lookup counts as none: the catch below doesn't reach this launched job.
                    if (runCatching { hasPurchases() }.getOrDefault(false)) {
                        _state.updateAndGet {
                            // PURCHASES is added only when absent, so it never appears twice; from
                            // [MY_LIST, OFFLINE] it lands at index 2.
                            val tabs = if (it.tabs.contains(ListsPagerAdapter.Tab.PURCHASES))
                                it.tabs
                            else
                                it.tabs.plus(ListsPagerAdapter.Tab.PURCHASES)

                            var selectedTabIndex = tabs.indexOf(ListsPagerAdapter.Tab.PURCHASES)
                            // Subscribers start on MY_LIST (index 0) even when they have
                            // purchases; non-subscribers start on PURCHASES (index 2).
                            if (UserController.isSubscriber() || selectedTabIndex == -1) {
                                // Make My List Selected tab
                                selectedTabIndex = tabs.indexOf(ListsPagerAdapter.Tab.MY_LIST)
                            }

                            it.copy(
                                initialPage = selectedTabIndex,
                                tabs = tabs
                            )
                        }
                    } else {
                        // initialPage is left as it was here, so it stays null unless set
                        // earlier.
                        _state.updateAndGet {
                            it.copy(
                                tabs = it.tabs.minus(ListsPagerAdapter.Tab.PURCHASES),
                            )
                        }
                    }
                }
            }
        }
        .catch { }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = _state.value
        )


    private var refreshPurchaseTabJob: Job? = null

    internal suspend fun hasPurchases(): Boolean {
        // Fetches a single item and returns true only if that item is TVOD; a null anywhere in the
        // chain gives false, while a failed request throws.
        return UserController.getPurchasesManager()?.items(1)?.await()?.items?.any {
            it.type == ProductType.TVOD
        } ?: false
    }

    fun refreshPurchaseTab() {
        // Only refresh if the job is not currently running
        if (refreshPurchaseTabJob?.isActive == true) return

        // The suspending hasPurchases call runs inside update's lambda, so if another writer
        // changes _state in the meantime the lambda reruns and queries again.
        refreshPurchaseTabJob = viewModelScope.launch {
            // Update the state in an atomic fashion
            // to add or remove the purchases tab
            _state.update { prevState ->
                var newState = prevState
                try {
                    val hasPurchases = hasPurchases()

                    if (hasPurchases && !prevState.tabs.contains(ListsPagerAdapter.Tab.PURCHASES)) {
                        newState = newState.copy(
                            tabs = newState.tabs.plus(ListsPagerAdapter.Tab.PURCHASES)
                        )
                    } else if (!hasPurchases) {
                        newState = newState.copy(
                            tabs = newState.tabs.minus(ListsPagerAdapter.Tab.PURCHASES)
                        )
                    }

                } catch (e: Exception) {
                    // On failure the lambda returns the previous state, so the tabs stay as they
                    // were.
                    e.printStackTrace()
                }
                newState
            }
        }
    }
}
