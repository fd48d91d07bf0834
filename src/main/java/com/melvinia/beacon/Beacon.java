/*
 * Static entry point to the Beacon SDK. A Builder pushes the beacon id and logs flag into the
 * shared controller, and also runs dependency setup when a context is given. After that, every
 * static method reads or writes state through controller(), which fetches BeaconHolder's current
 * delegate on each call. Most methods forward one to one; the rest validate first, either throwing
 * SDKInitException for missing setup or returning false when a limit is hit. Config changes read
 * the stored BeaconConfig, derive a new one through extension helpers and store it back.
 */
package com.melvinia.beacon;

import app.session.BeaconController;
import app.session.ComponentExtensionsKt;

import app.beacon.session.BeaconHolder;

import app.text.util.Logger;

import android.content.Context;

import androidx.annotation.Nullable;

import com.melvinia.beacon.internal.domain.extension.BeaconConfigExtensionsKt;
import com.melvinia.beacon.internal.domain.extension.BeaconConfigOverridesExtensionsKt;
import com.melvinia.beacon.internal.domain.extension.PreFilledFormExtensionsKt;
import com.melvinia.beacon.internal.domain.extension.SuggestedArticleExtensionsKt;
import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.domain.model.BeaconConfig;
import com.melvinia.beacon.internal.domain.model.BeaconContactForm;
import com.melvinia.beacon.internal.domain.model.BeaconUser;
import com.melvinia.beacon.model.BeaconConfigOverrides;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class Beacon {
    /**
     * Builder to setup the Beacon SDK.
     */
    public static final class Builder {
        /**
         * Empty by default, so a build() without withBeaconId reaches the constructor's blank
         * check and throws.
         */
        private String beaconId = "";
        /**
         * Logs stay off unless withLogsEnabled(true) is called before build().
         */
        private boolean logsEnabled = false;
        /**
         * Stays null unless withContext is called; in that case build() skips dependency setup.
         */
        private Context context;

        /**
         * Builder to setup the Beacon SDK.
         */
        public Builder() {
        }

        /**
         * Set your Beacon ID Required.
         *
         * @param beaconId 'string' the beacon id to integrate with.
         * @return The {@link Builder}.
         */
        public Builder withBeaconId(@NotNull String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        /**
         * Optionally enable logs.
         *
         * @param logsEnabled 'boolean' enable or disable all Beacon logs, defaults to false.
         * @return The {@link Builder}.
         */
        public Builder withLogsEnabled(boolean logsEnabled) {
            this.logsEnabled = logsEnabled;
            return this;
        }

        /**
         * Optional Context instance; its application context is kept.
         *
         * @param context 'android.content.Context' a context instance from your application.
         * @return The {@link Builder}.
         */
        public Builder withContext(@NotNull Context context) {
            // Keeps the application context instead of the instance that was passed in.
            this.context = context.getApplicationContext();
            return this;
        }

        public Beacon build() {
            // Dependency initialization runs only when a context was supplied; without one, only
            // the id and logs flag are set.
            if (this.context != null) {
                ComponentExtensionsKt.initDependencies(Beacon.controller(), this.context);
            }
            // The id and logs flag reach the controller before the constructor validates, so a
            // blank id is already stored when SDKInitException is thrown.
            Beacon.controller().setBeaconId(this.beaconId);
            Beacon.controller().setLogsEnabled(this.logsEnabled);
            return new Beacon(this);
        }
    }

    private Beacon(Builder builder) {
        // Checks only the builder's id. A non-blank value returns normally, while an empty or
        // whitespace-only value such as "  " falls through to the throw.
        if (!StringsKt.isBlank(builder.beaconId)) {
            return;
        }
        throw new SDKInitException("A Beacon ID is required to initialize the library");
    }

    /**
     * Throws instead of returning a null or blank id; isEnabled makes the decision.
     */
    public static String beaconId() {
        if (isEnabled()) {
            return controller().getBeaconId();
        }
        throw new SDKInitException("Beacon Id must be set");
    }

    /**
     * Enabled means the controller holds a non-null, non-blank beacon id. Both identify and
     * beaconId gate on this check.
     */
    public static boolean isEnabled() {
        String beaconId = controller().getBeaconId();
        return (beaconId != null) && !StringsKt.isBlank(beaconId);
    }

    /**
     * Throws when no user is identified or the user's email is blank; userHasEmail is the
     * non-throwing form of the same check.
     */
    public static String email() {
        BeaconUser user = controller().getUser();
        if ((user == null) || StringsKt.isBlank(user.getEmail())) {
            throw new SDKInitException("user Id (email) must be set, call Beacon.identify()");
        }
        return user.getEmail();
    }

    /**
     * The shorter overloads pass null for every field they omit.
     */
    public static void identify(@NotNull String email) {
        identify(email, null);
    }

    public static void identify(@NotNull String email, @Nullable String name) {
        identify(email, name, null, null, null);
    }

    public static void identify(@NotNull String email, @Nullable String name,
            @Nullable String company, @Nullable String jobTitle, @Nullable String avatar) {
        // Initialization is checked first, so on an uninitialized SDK even a blank email throws
        // rather than just logging a warning.
        if (isEnabled()) {
            // A null or blank email only logs a warning and leaves the stored user unchanged.
            if ((email == null) || StringsKt.isBlank(email)) {
                Logger.INSTANCE.warn("Beacon",
                        "identify() called with null or blank email. Call logout instead!");
            } else {
                Logger.INSTANCE.info("Beacon", "identify() called");
                // Builds a fresh BeaconUser from all five values, nulls included, and hands it to
                // setUser.
                BeaconUser user = new BeaconUser(email, name, company, jobTitle, avatar);
                controller().setUser(user);
            }
        } else {
            throw new SDKInitException("Beacon must be initialized, use Beacon.Builder()");
        }
    }

    public static void logout() {
        // Passes false for endActiveChat.
        logout(false);
    }

    public static void logout(boolean endActiveChat) {
        Logger.INSTANCE.info("Beacon", "logout() called with " + endActiveChat);
        controller().logoutUser(endActiveChat);
    }

    public static void clear() {
        Logger.INSTANCE.info("Beacon", "clear() called");
        controller().clear();
    }

    public static void setFirebaseCloudMessagingToken(@NotNull Context context,
            String token) {
        // Only null and empty strings are rejected. A whitespace-only token passes, because the
        // check uses isEmpty, not isBlank.
        if ((token != null) && !token.isEmpty()) {
            Logger.INSTANCE.info("Beacon", "setFirebaseCloudMessagingToken() called");
            controller().setFirebaseToken(context, token);
        } else {
            throw new SDKInitException("Firebase Token can't be null or empty");
        }
    }

    public static boolean setSessionAttributes(
            @NotNull Map<String, String> sessionAttributes) {
        Logger.INSTANCE.info("Beacon", "setSessionAttributes() called with " + sessionAttributes.size()
                + " attribute(s)");
        // At most 20 attributes are accepted: a map of 20 goes through, while 21 returns false and
        // stores nothing.
        if (sessionAttributes.size() > 20) {
            return false;
        }
        controller().setSessionAttributes(sessionAttributes);
        return true;
    }

    @NotNull
    public static Map<String, String> getSessionAttributes() {
        return controller().getSessionAttributes();
    }

    public static boolean addAttributeWithKey(@NotNull String key,
            @NotNull String value) {
        BeaconUser user = controller().getUser();
        if (user != null) {
            // The limit counts the user's existing customer properties. With 29 stored, one more
            // is accepted; with 30, any call returns false, even one that would overwrite an
            // existing key.
            if (user.getCustomerProperties().size() >= 30) {
                return false;
            }
            Logger.INSTANCE.info("Beacon", "addAttributeWithKey() called");
            // Wraps the single pair in a one-entry map, because the controller takes attributes as
            // a map.
            Map<String, String> attribute = new HashMap<>();
            attribute.put(key, value);
            controller().addAttributes(attribute);
            return true;
        }
        // Throws when no user is identified, unlike removeAttribute, which returns false in that
        // case.
        throw new SDKInitException(
                "Cannot add attribute before identifying user. Call Beacon.identify() first.");
    }

    public static boolean removeAttribute(@NotNull String key) {
        BeaconUser user = controller().getUser();
        if (user == null) {
            return false;
        }
        // Returns true only when the current user already has the key; an absent key never reaches
        // the controller.
        if (user.getCustomerProperties().containsKey(key)) {
            Logger.INSTANCE.info("Beacon", "removeAttribute() called");
            controller().removeAttribute(key);
            return true;
        }
        return false;
    }

    public static void clearAttributes() {
        Logger.INSTANCE.info("Beacon", "clearAttributes() called");
        controller().clearAttributes();
    }

    public static void addPreFilledForm(PreFilledForm preFilledForm) {
        Logger.INSTANCE.info("Beacon", "addPreFilledForm() called");
        // Converts the public PreFilledForm to the internal contact form before handing it to the
        // controller.
        BeaconContactForm contactForm = PreFilledFormExtensionsKt
                .toBeaconContactForm(preFilledForm);
        controller().addPreFilledForm(contactForm);
    }

    /**
     * Autoboxes the controller's primitive flag, so the returned Boolean is never null.
     */
    public static Boolean docsEnabled() {
        return controller().isDocsEnabled();
    }

    public static Boolean chatEnabled() {
        return controller().isChatEnabled();
    }

    public static Boolean messagingEnabled() {
        return controller().isMessagingEnabled();
    }

    public static Boolean previousMessagesEnabled() {
        return controller().isPreviousMessagesEnabled();
    }

    public static void setConfigOverrides(
            @NotNull BeaconConfigOverrides configOverrides) {
        Logger.INSTANCE.info("Beacon", "setConfigOverrides() called");
        BeaconConfig existingConfig = controller().getConfig();
        // Builds the new config from the overrides alone and does not read the stored config's
        // other fields. Only showPrefilledCustomFields is carried over from the stored config, or
        // passed as null when none is stored.
        BeaconConfig config = BeaconConfigOverridesExtensionsKt
                .toBeaconConfig(configOverrides);
        BeaconConfig newConfig =
                BeaconConfigExtensionsKt.withShowPrefilledCustomFields(config,
                        (existingConfig != null) ? existingConfig.getShowPrefilledCustomFields()
                                : null);
        controller().setConfig(newConfig);
    }

    public static void setOverrideDocsEnabled(boolean overrideDocsEnabled) {
        Logger.INSTANCE.info("Beacon", "setOverrideDocsEnabled() called with " + overrideDocsEnabled);
        BeaconConfig existingConfig = controller().getConfig();
        // Falls back to a default BeaconConfig when none is stored, then changes just the docs
        // flag and stores the result.
        if (existingConfig == null) {
            existingConfig = new BeaconConfig();
        }
        BeaconConfig newConfig = BeaconConfigExtensionsKt
                .withDocsEnabled(existingConfig, overrideDocsEnabled);
        controller().setConfig(newConfig);
    }

    public static void setOverrideChatEnabled(boolean overrideChatEnabled) {
        Logger.INSTANCE.info("Beacon", "setOverrideChatEnabled() called with " + overrideChatEnabled);
        BeaconConfig existingConfig = controller().getConfig();
        // Same fallback as the docs override, changing only the chat flag.
        if (existingConfig == null) {
            existingConfig = new BeaconConfig();
        }
        BeaconConfig newConfig = BeaconConfigExtensionsKt
                .withChatEnabled(existingConfig, overrideChatEnabled);
        controller().setConfig(newConfig);
    }

    public static void setOverrideMessagingEnabled(boolean messagingEnabled) {
        Logger.INSTANCE.info("Beacon",
                "setOverrideMessagingEnabled() called with " + messagingEnabled);
        BeaconConfig existingConfig = controller().getConfig();
        // Same fallback pattern, changing only the messaging flag.
        if (existingConfig == null) {
            existingConfig = new BeaconConfig();
        }
        BeaconConfig newConfig = BeaconConfigExtensionsKt
                .withMessagingEnabled(existingConfig, messagingEnabled);
        controller().setConfig(newConfig);
    }

    public static void setOverrideSuggestedArticlesOrLinks(
            List<SuggestedArticle> suggestions) {
        // suggestions must not be null, because its size is read for the log line before
        // conversion.
        Logger.INSTANCE.info("Beacon",
                "setOverrideSuggestedArticlesOrLinks() called with " + suggestions.size()
                        + " suggestion(s)");
        // Converts the public suggestion list to the internal type, which the controller stores as
        // the override.
        List<BeaconArticleSuggestion> beaconSuggestions = SuggestedArticleExtensionsKt
                .toBeaconArticleSuggestions(suggestions);
        controller().setSuggestedArticles(beaconSuggestions);
    }

    @Deprecated(forRemoval = true, since = "7.0.0")
    public static void setOverrideSuggestedArticles(List<String> articleIds) {
        // Each id becomes an id-based suggestion, kept in input order; the newer method then
        // handles logging and storing.
        List<SuggestedArticle> suggestions = new ArrayList<>(
                articleIds.size());
        for (String it : articleIds) {
            suggestions.add(new SuggestedArticle.SuggestedArticleWithId(it));
        }
        setOverrideSuggestedArticlesOrLinks(suggestions);
    }

    public static void resetSuggestedArticlesOverrides() {
        Logger.INSTANCE.info("Beacon", "resetSuggestedArticlesOverrides() called");
        controller().resetSuggestedArticles();
    }

    public static Boolean logsEnabled() {
        return controller().isLogsEnabled();
    }

    public static boolean userHasEmail() {
        // Same checks as email(), but returns false instead of throwing.
        BeaconUser user = controller().getUser();
        if (user == null) {
            return false;
        }
        return !StringsKt.isBlank(user.getEmail());
    }

    public static String version() {
        // Returns a fixed string literal.
        return "7.0.2";
    }

    public static void contactFormReset() {
        Logger.INSTANCE.info("Beacon", "contactFormReset() called");
        controller().contactFormReset();
    }

    public static void showPrefilledCustomFields(boolean show) {
        Logger.INSTANCE.info("Beacon", "showPrefilledCustomFields() called with " + show);
        BeaconConfig existingConfig = controller().getConfig();
        // Same default-config fallback as the flag overrides, setting only whether prefilled
        // custom fields show.
        if (existingConfig == null) {
            existingConfig = new BeaconConfig();
        }
        BeaconConfig config = BeaconConfigExtensionsKt
                .withShowPrefilledCustomFields(existingConfig, show);
        controller().setConfig(config);
    }

    /**
     * Looks up BeaconHolder's delegate on every call rather than caching it, so each static method
     * uses whichever delegate is current at that moment.
     */
    private static BeaconController controller() {
        return BeaconHolder.getDelegate();
    }
}
