/*
 * Contract that the static Beacon facade calls into, reached only through BeaconHolder's delegate.
 * It covers the beacon id, device id, the identified user and its attributes, session attributes,
 * navigation and search, contact form and suggested article overrides, config flags, lifecycle
 * listeners, logging and the push token. Config is read and written as a whole BeaconConfig, so a
 * caller changing one flag fetches it, derives a new one and calls setConfig. logoutUser's flag
 * says whether an active chat ends as well.
 */
package app.session;

import app.beacon.session.LifecycleCallback;

import android.content.Context;

import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.domain.model.BeaconConfig;
import com.melvinia.beacon.internal.domain.model.BeaconContactForm;
import com.melvinia.beacon.internal.domain.model.BeaconRoute;
import com.melvinia.beacon.internal.domain.model.BeaconUser;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface BeaconController {
    void setBeaconId(String beaconId);

    String getBeaconId();

    String getDeviceId();

    BeaconUser getUser();

    void setUser(BeaconUser user);

    void logoutUser(boolean endActiveChat);

    void clear();

    void setRoute(BeaconRoute route);

    void search(String query);

    void openArticle(String articleId);

    void askQuestion(String question);

    void attachContext(Context context);

    void navigateBack(Context context, Function0<Unit> onClose);

    void addAttributes(Map<String, String> properties);

    void removeAttribute(String key);

    void clearAttributes();

    void setSessionAttributes(Map<String, String> attributes);

    Map<String, String> getSessionAttributes();

    void addPreFilledForm(BeaconContactForm contactForm);

    void contactFormReset();

    BeaconConfig getConfig();

    void setConfig(BeaconConfig config);

    boolean isDocsEnabled();

    boolean isChatEnabled();

    boolean isMessagingEnabled();

    boolean isPreviousMessagesEnabled();

    void setSuggestedArticles(List<BeaconArticleSuggestion> suggestions);

    void resetSuggestedArticles();

    void addLifecycleListener(LifecycleCallback listener);

    void removeLifecycleListener(LifecycleCallback listener);

    void setLogsEnabled(boolean enabled);

    boolean isLogsEnabled();

    void setFirebaseToken(Context context, String token);
}
