package app.beacon.session;

/**
 * Receives the widget page's events: ready, opened and closed, the answer to a back navigation,
 * email sent and chat started, and the start and failures of a page load.
 */
public interface ChatListener {
    void onReady();

    void onOpened();

    void onClosed();

    void onBackNavigation(boolean atRoot);

    void onEmailSent(String eventJson);

    void onChatStarted(String eventJson);

    void onLoadError(String description);

    void onPageStarted();

    void onHttpError(String status);
}
