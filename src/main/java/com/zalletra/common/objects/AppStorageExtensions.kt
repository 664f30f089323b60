package com.zalletra.common.objects

/** The text stored under [key], or null. */
fun AppStorage.getAsString(key: String, entityId: Int? = null) = get(key, entityId) as String?

/** Forgets the value stored under [key]. */
fun AppStorage.remove(key: String, entityId: Int? = null) = set(key, null, entityId)
