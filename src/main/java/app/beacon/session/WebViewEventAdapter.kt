package app.beacon.session

/** Default no-op listener so callers only override the events they care about. */
internal abstract class WebViewEventAdapter : ChatListener {
    override fun onReady() = Unit
    override fun onOpened() = Unit
    override fun onClosed() = Unit
    /**
     * navigateBack overrides only this event, and stateObserver overrides only the three lifecycle
     * events.
     */
    override fun onBackNavigation(atRoot: Boolean) = Unit
    override fun onEmailSent(eventJson: String) = Unit
    override fun onChatStarted(eventJson: String) = Unit
    override fun onLoadError(description: String?) = Unit
    override fun onPageStarted() = Unit
    override fun onHttpError(status: String) = Unit
}
