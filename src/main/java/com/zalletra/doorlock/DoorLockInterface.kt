package com.zalletra.doorlock

import io.reactivex.Completable
import io.reactivex.Single

/** A door lock of one provider, as the door-lock manager holds it. */
interface DoorLockInterface {
    /** Whether the guest's key is on this phone. */
    fun isSetup(): Single<Boolean>

    /** Gets the guest's key onto this phone. */
    fun setup(): Completable

    /** Opens the door: true when it opened. */
    fun openDoor(): Single<Boolean>
}
