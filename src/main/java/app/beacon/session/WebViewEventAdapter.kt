package app.beacon.session

/** Default no-op listener so callers only override the events they care about. */
internal abstract class WebViewEventAdapter : ChatListener {
    override fun onStarted() = Unit
    override fun onOpened() = Unit
    override fun onClosed() = Unit
    /**
     * attachContextWithCallback overrides only this event, and stateObserver overrides only the
     * three lifecycle events.
     */
    override fun onVisibilityChanged(visible: Boolean) = Unit
    override fun onMessageReceived(eventData: String) = Unit
    override fun onTitleChanged(eventData: String) = Unit
    override fun onSubtitleChanged(error: String?) = Unit
    override fun onDismissed() = Unit
    override fun onUrlOpened(error: String) = Unit
}
