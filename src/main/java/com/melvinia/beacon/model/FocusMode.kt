/*
 * Lists three focus modes, serialized under camelCase names and shown as title-cased words.
 */
package com.melvinia.beacon.model

import android.annotation.SuppressLint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FocusMode {
    @SerialName("selfService")
    SELF_SERVICE,

    @SerialName("neutral")
    NEUTRAL,

    @SerialName("askFirst")
    ASK_FIRST;

    /**
     * ASK_FIRST is lowercased and split into "ask" and "first", then joined as "Ask First", which
     * differs from its serial name "askFirst".
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String =
        name
            .lowercase()
            .split("_")
            .joinToString(" ") { it.capitalize() }
}
