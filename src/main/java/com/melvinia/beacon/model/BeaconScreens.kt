/*
 * Names the screens as a fixed set of ten enum constants.
 */
package com.melvinia.beacon.model

enum class BeaconScreens {
    DEFAULT,
    SEARCH_SCREEN,
    CONTACT_FORM_SCREEN,
    ARTICLE_SCREEN,
    PREVIOUS_MESSAGES,
    CHAT,
    ANSWERS,
    ASK,
    ASK_QUESTION,
    AI_ANSWERS,
}
