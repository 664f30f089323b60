/*
 * Carries a check-in dialog's texts, icon, back rule and success intent as a Parcelable, so it can
 * travel as the "config" intent extra that CheckinDialogActivity reads.
 */
package com.zalletra.checkinnonius

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/** What a check-in dialog shows, and the [successIntent] it opens once the guest is checked in. */
class CheckinDialogConfig(
    val title: String,
    val successIntent: Intent?,
    val iconId: Int,
    val subTitle: String? = null,
    val labelText: String? = null,
    val bottomText: String? = null,
    val label: String? = null,
    val backEnable: Boolean = true
) : Parcelable {
    /**
     * Maps message to labelText, checkInButtonTitle to bottomText, noButtonTitle to label and
     * crash to backEnable; subTitle stays null.
     */
    constructor(onSuccessIntent: Intent, type: String, title: String, message: String, icon: Int, checkInButtonTitle: String, noButtonTitle: String, crash: Boolean) :
        this(title, onSuccessIntent, icon, null, message, checkInButtonTitle, noButtonTitle, crash)

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both. backEnable travels as 1 or 0.
     */
    private constructor(p: Parcel) : this(
        p.readString()!!, p.readParcelable(Intent::class.java.classLoader), p.readInt(), p.readString(),
        p.readString(), p.readString(), p.readString(), p.readInt() == 1
    )

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(title); p.writeParcelable(successIntent, flags); p.writeInt(iconId); p.writeString(subTitle)
        p.writeString(labelText); p.writeString(bottomText); p.writeString(label); p.writeInt(if (backEnable) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CheckinDialogConfig> {
        override fun createFromParcel(p: Parcel) = CheckinDialogConfig(p)
        override fun newArray(size: Int) = arrayOfNulls<CheckinDialogConfig>(size)
    }
}
