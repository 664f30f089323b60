package com.zalletra.doorlock

/** A door lock of one provider, as the door-lock manager holds it. */
interface DoorLockInterface
