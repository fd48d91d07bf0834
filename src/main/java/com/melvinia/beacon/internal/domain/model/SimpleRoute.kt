/*
 * Minimal route holding just a path; instances with equal paths are equal.
 */
package com.melvinia.beacon.internal.domain.model

internal data class SimpleRoute(override val path: String) : BeaconRoute
