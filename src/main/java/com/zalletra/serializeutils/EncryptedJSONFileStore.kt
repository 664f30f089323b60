/*
 * Overrides only JSONFileStore's encode and decode hooks, so values are stored encrypted under a
 * key named after the file. crypto is injected lazily through Koin on first read or write.
 */
package com.zalletra.serializeutils

import com.mutualmobile.androidkeystore.android.crypto.KeystoreCrypto
import java.lang.reflect.Type
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/** A [JSONFileStore] whose file is encrypted with the app's [KeystoreCrypto] key for [filename]. */
class EncryptedJSONFileStore<T>(filename: String, type: Type) : JSONFileStore<T>(filename, type), KoinComponent {
    private val crypto: KeystoreCrypto by inject()

    override fun encode(json: String) = crypto.encrypt(filename, json)
    override fun decode(text: String) = crypto.decrypt(filename, text)
}
