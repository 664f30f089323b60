package com.zalletra.checkinnonius

/** The Nonius cloud of an entity; [url] is "no_url_set" until the entity's settings arrive. */
data class NoniusCloudConfig(
    val url: String = "no_url_set",
    val requiresWiFi: List<String>? = null,
    val authenticateWithRoom: Boolean = false,
    val authenticateWithHub: Boolean = false,
    val entityId: Int = 0,
    val demoReservationNumber: String? = null
)
