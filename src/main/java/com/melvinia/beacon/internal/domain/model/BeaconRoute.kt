/*
 * Defines a route as a path string, with companion factories that build each route from a fixed
 * path; every path ends in a slash except the conversation path.
 */
package com.melvinia.beacon.internal.domain.model

interface BeaconRoute {
    val path: String

    companion object {
        internal fun home(): BeaconRoute = SimpleRoute("/")
        internal fun ask(): BeaconRoute = SimpleRoute("/ask/")
        internal fun askMessage(): BeaconRoute = SimpleRoute("/ask/message/")
        internal fun askChat(): BeaconRoute = SimpleRoute("/ask/chat/")
        internal fun answers(): BeaconRoute = SimpleRoute("/answers/")
        internal fun aiAnswers(): BeaconRoute = SimpleRoute("/ai-answers/")
        internal fun previousMessages(): BeaconRoute = SimpleRoute("/previous-messages/")
        /**
         * The id is appended as given, with no trailing slash, so an id of abc gives
         * /previous-messages/conversation/abc.
         */
        internal fun conversation(id: String): BeaconRoute =
            SimpleRoute("/previous-messages/conversation/$id")
    }
}
