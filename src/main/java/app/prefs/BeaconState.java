package app.prefs;

import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.domain.model.BeaconConfig;
import com.melvinia.beacon.internal.domain.model.BeaconContactForm;
import com.melvinia.beacon.internal.domain.model.BeaconUser;

import java.util.List;
import java.util.Map;

/**
 * Read and write access to Beacon state: beacon id, suggested articles, contact form, config,
 * user, logs flag, active chat id, visibility flag and session attributes. Most groups have a
 * matching clear or reset method.
 */
public interface BeaconState {
    void setBeaconId(String beaconId);

    String getBeaconId();

    void setSuggestions(List<BeaconArticleSuggestion> suggestions);

    List<BeaconArticleSuggestion> getSuggestions();

    void clearSuggestions();

    void setContactForm(BeaconContactForm contactForm);

    BeaconContactForm getContactForm();

    void resetContactForm();

    void setConfig(BeaconConfig config);

    BeaconConfig getConfig();

    void setUser(BeaconUser user);

    BeaconUser getUser();

    void clearUserData();

    void clearAll();

    void setLogsEnabled(boolean enabled);

    boolean isLogsEnabled();

    void setActiveChatId(String chatId);

    String getActiveChatId();

    void clearActiveChatId();

    void setBeaconVisible(boolean visible);

    boolean isBeaconVisible();

    void setSessionAttributes(Map<String, String> attributes);

    Map<String, String> getSessionAttributes();
}
