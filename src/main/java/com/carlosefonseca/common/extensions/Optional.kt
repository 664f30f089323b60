package com.carlosefonseca.common.extensions

/** A value or null, for Rx streams, which can't carry null. */
data class Optional<T>(val item: T?)
