package tv.vhx.ui

/** A view drawn wholly from a state object: each render shows the given state. */
interface StatefulView<S> {
    fun render(state: S)
}
