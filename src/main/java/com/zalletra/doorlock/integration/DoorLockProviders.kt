/*
 * Lists the supported door-lock vendors as fixed constants.
 */
package com.zalletra.doorlock.integration

enum class DoorLockProviders {
    ASSA_ABLOY,
    SALTO,
    DORMAKABA,
    JWM,
    LOOPKEY,
}
