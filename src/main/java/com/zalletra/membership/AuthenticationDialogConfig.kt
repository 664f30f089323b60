/*
 * Passes the header's optional icon resource id through a Parcel by hand, as the login popup's
 * argument.
 */
package com.zalletra.membership

import android.os.Parcel
import android.os.Parcelable

/** The login popup's "config" argument: the header's icon. */
data class AuthenticationDialogConfig(val icon: Int?) : Parcelable {
    /**
     * writeValue records a null as readily as an Int, so createFromParcel reads back exactly what
     * was written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeValue(icon)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AuthenticationDialogConfig> {
        override fun createFromParcel(source: Parcel) = AuthenticationDialogConfig(source.readValue(Int::class.java.classLoader) as Int?)
        override fun newArray(size: Int) = arrayOfNulls<AuthenticationDialogConfig>(size)
    }
}
