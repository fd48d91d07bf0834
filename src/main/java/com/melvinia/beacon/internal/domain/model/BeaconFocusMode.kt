/*
 * Lists three focus modes, and toJsValue maps each to a fixed camelCase string, for example
 * ASK_FIRST to askFirst.
 */
package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class BeaconFocusMode {
    SELF_SERVICE,
    NEUTRAL,
    ASK_FIRST;

    internal fun toJsValue(): String =
        when (this) {
            SELF_SERVICE -> "selfService"
            NEUTRAL -> "neutral"
            ASK_FIRST -> "askFirst"
        }
}
