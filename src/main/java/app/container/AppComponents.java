package app.container;

import app.prefs.BeaconState;
import app.prefs.UserPrefs;
import app.filter.ObjectFilter;
import app.transform.ResultTransformer;
import app.push.RemoteSource;

/**
 * Single lookup point for state, prefs, the email validator and the remote source, plus the
 * three sanitizers.
 */
public interface AppComponents {
    BeaconState getBeaconState();

    UserPrefs getUserPrefs();

    ObjectFilter getEmailValidator();

    ResultTransformer getSessionAttributeSanitizer();

    ResultTransformer getUserSanitizer();

    ResultTransformer getTranslationSanitizer();

    RemoteSource getRemoteSource();
}
