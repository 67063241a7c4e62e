package com.dalnoro.firetv.features

/** A device's SSDP reply, read from its header lines; header names are case-insensitive. */
class UPnPDevice(hostAddress: String?, data: String) {
    /**
     * Split at the first colon only, so a URL's own colons stay in the value; null without a
     * LOCATION line.
     */
    val location: String? = data.lineSequence()
        .map { it.split(":", limit = 2) }
        .firstOrNull { it.size == 2 && it[0].trim().equals("LOCATION", ignoreCase = true) }
        ?.get(1)?.trim()
}
