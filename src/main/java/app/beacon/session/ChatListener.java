package app.beacon.session;

/**
 * Receives chat UI events: lifecycle, visibility, messages, header text changes and opened links.
 */
public interface ChatListener {
    void onStarted();

    void onOpened();

    void onClosed();

    void onVisibilityChanged(boolean visib);

    void onMessageReceived(String message);

    void onTitleChanged(String title);

    void onSubtitleChanged(String subtitle);

    void onDismissed();

    void onUrlOpened(String url);
}
