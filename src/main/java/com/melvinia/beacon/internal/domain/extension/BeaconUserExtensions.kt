/*
 * Maps the internal BeaconUser to the public one field by field, with customerProperties becoming
 * attributes.
 */
package com.melvinia.beacon.internal.domain.extension

import com.melvinia.beacon.model.BeaconUser

fun com.melvinia.beacon.internal.domain.model.BeaconUser.toNativeBeaconUser(): BeaconUser =
  BeaconUser(
      email = email,
      name = name,
      company = company,
      jobTitle = jobTitle,
      avatar = avatar,
      attributes = customerProperties
  )
