package com.carlosefonseca.common.extensions

import android.content.Intent

/** The target class's short name and the extras, for logs: "HomeActivity {a=1}". */
fun Intent.toClassNameBundleString() =
    "${component?.shortClassName} ${extras?.let { b -> b.keySet().joinToString(prefix = "{", postfix = "}") { "$it=${b.get(it)}" } }}"
