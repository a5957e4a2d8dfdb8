/*
 * Maps a root XML element in the UPnP device-1-0 namespace holding one device.
 */
package com.pelmelix.m2sdk.business.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The empty prefix binds the namespace as default, so root is written unprefixed.
 */
@Serializable
@XmlSerialName(
  value = "root",
  namespace = "urn:schemas-upnp-org:device-1-0",
  prefix = "",
)
data class Root (
  val device: Device,
)
