package com.dalnoro.firetv.features

/** A DIAL device found by [UpnpDiscovery]: its description URL and its IP address. */
data class DeviceModel(val location: String?, val ipAddress: String)
