package com.zalletra.app

/** Binds each interface the app injects to the class that implements it. */
val appModule = org.koin.dsl.module.module {
}
