/*
 * Holds the nullable key data, short key data and Bluetooth name strings.
 */
package com.zalletra.doorlock.backend

data class KeyResponseExtended (
    val key_data_hex:String?,
    val short_key_data_hex:String?,
    val bluetooth_name:String?
)
