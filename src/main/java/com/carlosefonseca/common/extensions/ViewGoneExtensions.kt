package com.carlosefonseca.common.extensions

import android.view.View

/** Whether the view is GONE; false makes it VISIBLE. */
var View.isGone: Boolean
    get() = visibility == View.GONE
    set(value) = ViewExtensions.setGone(this, value)
