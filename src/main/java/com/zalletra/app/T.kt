package com.zalletra.app

import pt.beware.common.Localization

/** The text of [key] in the current language (the key itself when there is none). */
fun t(key: String?): String = key?.let { Localization.t(it) } ?: ""
