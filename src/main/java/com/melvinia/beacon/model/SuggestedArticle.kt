/*
 * Represents a suggested article either by id or by title and URL, and each form checks its own
 * validity.
 */
package com.melvinia.beacon.model

import kotlinx.serialization.Serializable

sealed interface SuggestedArticle {
    fun isValid(): Boolean

    @Serializable
    class SuggestedArticleWithId(val id: String) : SuggestedArticle {
        override fun isValid(): Boolean = id.isNotBlank()
    }

    @Serializable
    class SuggestedArticleWithUrl(val title: String, val url: String) : SuggestedArticle {
        /**
         * Valid only when neither title nor url is empty or whitespace.
         */
        override fun isValid(): Boolean = title.isNotBlank() && url.isNotBlank()
    }
}
