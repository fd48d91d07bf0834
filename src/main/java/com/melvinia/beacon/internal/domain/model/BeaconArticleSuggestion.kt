/*
 * Serializable sealed type for one suggestion: either an article id or a link's text and url, so a
 * `when` over it needs only these two cases.
 */
package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.Serializable

/**
 * A suggested article: an article id, or a custom link with its text.
 */
@Serializable
sealed class BeaconArticleSuggestion {
    @Serializable
    data class BeaconArticleSuggestionArticleId(val id: String) : BeaconArticleSuggestion()

    @Serializable
    data class BeaconArticleSuggestionCustomUrl(val text: String, val url: String) : BeaconArticleSuggestion()
}
