package com.zalletra.app

/** Binds each interface the app injects to the class that implements it. */
val appModule = org.koin.dsl.module.module {
    single<com.zalletra.guestassistant.user.UserRepositoryInterface> { com.zalletra.guestassistant.user.UserRepository() }
    single<com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface> { com.zalletra.checkinnonius.CheckinNoniusRepository() }
    single<com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface> { com.zalletra.checkinpestana.CheckinPestanaRepository() }
    single<com.zalletra.membership.MembershipRepositoryInterface> { com.zalletra.membership.MembershipRepository() }
    single { com.mutualmobile.androidkeystore.android.crypto.KeystoreCrypto(com.carlosefonseca.common.CFApp.storedContext) }
}
