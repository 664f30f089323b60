package com.zalletra.common

/** The error as an alert shows it: its message, or its kind when it has none. */
fun Throwable.toSimpleAlertStr(): String = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
