package app.push;

import kotlin.coroutines.Continuation;

/**
 * Suspend functions in Java form. Pass a Continuation; the result may be the suspension marker.
 */
public interface RemoteSource {
    Object submit(String path, Continuation continuation);

    Object fetchConfig(Continuation continuation);

    boolean isOnline();
}
