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

/**
 * Backend behind the static Beacon API. Beacon reaches it on every call through
 * BeaconHolder.getDelegate().
 */
public interface BeaconController {
    void setBeaconId(String value);

    String getBeaconId();

    String getSessionId();

    BeaconUser getUser();

    void setUser(BeaconUser value);

    /**
     * Receives Beacon.logout's endActiveChat flag unchanged.
     */
    void logoutUser(boolean value);

    void clear();

    void setRoute(BeaconRoute value);

    void setAnonymousId(String value);

    void setApiKey(String value);

    void setPreferredLanguage(String value);

    void attachContext(Context value);

    void attachContextWithCallback(Context value, Function0<Unit> callback);

    void addAttributes(Map<String, String> value);

    void removeAttribute(String value);

    void clearAttributes();

    /**
     * Beacon.setSessionAttributes only calls this with 20 or fewer entries.
     */
    void setSessionAttributes(Map<String, String> value);

    Map<String, String> getSessionAttributes();

    void addPreFilledForm(BeaconContactForm value);

    void contactFormReset();

    BeaconConfig getConfig();

    void setConfig(BeaconConfig value);

    boolean isDocsEnabled();

    boolean isChatEnabled();

    boolean isMessagingEnabled();

    boolean isPreviousMessagesEnabled();

    void setSuggestedArticles(List<BeaconArticleSuggestion> value);

    void resetSuggestedArticles();

    void addLifecycleListener(LifecycleCallback value);

    void removeLifecycleListener(LifecycleCallback value);

    void setLogsEnabled(boolean value);

    boolean isLogsEnabled();

    /**
     * Beacon only calls this after rejecting null or empty tokens.
     */
    void setFirebaseToken(Context value, String value2);
}
