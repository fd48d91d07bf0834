/*
 * Converts public suggested articles into internal suggestions: id-based ones keep their id, and
 * URL-based ones carry the title as text plus the url.
 */
package com.melvinia.beacon.internal.domain.extension

import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion
import com.melvinia.beacon.model.SuggestedArticle

/**
 * Returns null for any other SuggestedArticle subtype.
 */
internal fun SuggestedArticle.toBeaconArticleSuggestion(): BeaconArticleSuggestion? =
        when (this) {
            is SuggestedArticle.SuggestedArticleWithId ->
                BeaconArticleSuggestion.BeaconArticleSuggestionArticleId(id = id)
            is SuggestedArticle.SuggestedArticleWithUrl ->
                BeaconArticleSuggestion.BeaconArticleSuggestionCustomUrl(
                        text = title,
                        url = url
                )
            else -> null
        }

/**
 * Entries that map to null are dropped, so the result can be shorter than the input.
 */
internal fun List<SuggestedArticle>.toBeaconArticleSuggestions() =
        mapNotNull { suggestedArticle -> suggestedArticle.toBeaconArticleSuggestion() }
