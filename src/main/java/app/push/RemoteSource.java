/*
 * Coroutine-backed remote calls for conversation subscription and push token registration, plus a
 * check on whether registration is needed.
 */
package app.push;

import kotlin.coroutines.Continuation;

public interface RemoteSource {
    Object subscribeToConversation(String conversationId, Continuation continuation);

    Object registerPushToken(Continuation continuation);

    boolean shouldRegisterPushToken();
}
