package app.container;

import app.prefs.BeaconState;
import app.prefs.UserPrefs;
import app.filter.ObjectFilter;
import app.transform.ResultTransformer;
import app.push.RemoteSource;

/**
 * Single lookup point for state, prefs, filter and remote source, plus three separate
 * transformers.
 */
public interface AppComponents {
    BeaconState getBeaconState();

    UserPrefs getUserPrefs();

    ObjectFilter getFilter();

    ResultTransformer getResultTransformer();

    ResultTransformer getLoggingTransformer();

    ResultTransformer getConfigTransformer();

    RemoteSource getRemoteSource();
}
