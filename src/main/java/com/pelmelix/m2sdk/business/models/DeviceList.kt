/*
 * Serializable model mapping a deviceList XML element to its list of Device entries.
 */
package com.pelmelix.m2sdk.business.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("deviceList")
data class DeviceList (val device : List<Device>)
