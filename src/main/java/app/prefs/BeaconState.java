package app.prefs;

import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.domain.model.BeaconConfig;
import com.melvinia.beacon.internal.domain.model.BeaconContactForm;
import com.melvinia.beacon.internal.domain.model.BeaconUser;

import java.util.List;
import java.util.Map;

/**
 * Read and write access to Beacon state: session id, suggested articles, contact form, config,
 * user, push token, login flags and attributes. Most groups have a matching clear or reset method.
 */
public interface BeaconState {
    void setSessionId(String value);

    String getSessionId();

    void setSuggestions(List<BeaconArticleSuggestion> value);

    List<BeaconArticleSuggestion> getSuggestions();

    void clearOverrides();

    void setContactForm(BeaconContactForm value);

    BeaconContactForm getContactForm();

    void resetContactForm();

    void setConfig(BeaconConfig value);

    BeaconConfig getConfig();

    void setUser(BeaconUser value);

    BeaconUser getUser();

    void clearUserData();

    void clearSession();

    void setActive(boolean value);

    boolean isActive();

    void setFirebaseToken(String value);

    String getFirebaseToken();

    void clearAttributes();

    void setLoggedOut(boolean value);

    boolean isLoggedOut();

    void setAttributes(Map<String, String> value);

    Map<String, String> getAttributes();
}
