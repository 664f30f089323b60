package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.mutualmobile.androidkeystore.android.crypto.KeystoreCrypto
import com.zalletra.checkinnonius.CheckinNoniusRepository
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinpestana.CheckinPestanaRepository
import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import com.zalletra.doorlock.integration.DoorLockManager
import com.zalletra.guestassistant.user.UserRepository
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.membership.MembershipRepository
import com.zalletra.membership.MembershipRepositoryInterface
import org.koin.dsl.module.module

/** Binds each interface the app injects to the class that implements it. */
val appModule = module {
    single<UserRepositoryInterface> { UserRepository() }
    single<CheckinNoniusRepositoryInterface> { CheckinNoniusRepository() }
    single<CheckinPestanaRepositoryInterface> { CheckinPestanaRepository() }
    single<MembershipRepositoryInterface> { MembershipRepository() }
    single { DoorLockManager() }
    single { KeystoreCrypto(CFApp.storedContext) }
}
