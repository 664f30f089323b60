/*
 * Base for the check-in dialogs. onCreate builds the form from the "config" extra and prefills it
 * with the fields last saved in checkinFieldsStore. submit trims the inputs, calls the subclass's
 * checkIn, and on success saves the inputs and opens the success intent. Subclasses supply checkIn
 * and may hide the room field.
 */
package com.zalletra.checkinnonius

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.carlosefonseca.common.utils.Log
import com.zalletra.app.t
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Asks the guest for what check-in needs, checks in with [checkIn] and then opens the "config" extra's
 * success intent; a failure shows its error and lets the guest retry or leave.
 */
abstract class CheckinDialogActivity : AppCompatActivity(), KoinComponent {
    companion object {
        private val TAG = CheckinDialogActivity::class.java.simpleName
    }

    protected val nonius: CheckinNoniusRepositoryInterface by inject()
    /**
     * When a subclass sets this to false, the room field is hidden and checkIn always gets a null
     * room, even if a room was saved earlier.
     */
    protected open val asksRoom = true
    lateinit var config: CheckinDialogConfig
    lateinit var name: EditText
    lateinit var reservation: EditText
    lateinit var room: EditText
    lateinit var error: TextView
    lateinit var checkInButton: Button
    private var running: Disposable? = null

    /** Checks the guest in with the typed values (null when left blank). */
    protected abstract fun checkIn(name: String?, reservation: String?, room: String?): Single<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: without it the !! throws and the screen fails to open.
        config = intent.getParcelableExtra("config")!!
        // Blocks the main thread while reading the saved fields. An empty store gives null, which
        // leaves every field blank.
        val saved = nonius.checkinFieldsStore.readMaybe().blockingGet()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(this).apply { text = config.title; setCompoundDrawablesWithIntrinsicBounds(0, config.iconId, 0, 0) })
        listOfNotNull(config.subTitle, config.labelText).forEach { layout.addView(TextView(this).apply { text = it }) }
        fun field(hint: String, value: String?) = EditText(this).apply { this.hint = hint; setText(value) }.also { layout.addView(it) }
        name = field(t("name"), saved?.name)
        reservation = field(t("reservation_number"), saved?.reservation)
        room = field(t("room_number"), saved?.room)
        if (!asksRoom) room.visibility = View.GONE
        error = TextView(this).also { layout.addView(it) }
        checkInButton = Button(this).apply { text = config.bottomText ?: t("check_in"); setOnClickListener { submit() } }
        layout.addView(checkInButton)
        layout.addView(Button(this).apply { text = config.label ?: t("cancel"); setOnClickListener { finish() } })
        setContentView(layout)
    }

    private fun submit() {
        // Trims the input and turns blank input into null: "  12 " becomes "12", and "   " becomes
        // null.
        fun EditText.value() = text.toString().trim().takeIf { it.isNotEmpty() }
        val fields = CheckinFieldsData(name.value(), reservation.value(), room.value().takeIf { asksRoom })
        // The button stays disabled until the result arrives, so a second tap cannot start a
        // second check-in.
        checkInButton.isEnabled = false
        error.text = null
        // defer calls checkIn at subscription time. An exception thrown while building the Single,
        // such as a failed !! in a subclass, therefore arrives as an error and is shown.
        running = Single.defer { checkIn(fields.name, fields.reservation, fields.room) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d(TAG, "Checked in: $it")
                // Only a successful attempt replaces the saved fields that onCreate prefills next
                // time.
                nonius.checkinFieldsStore.write(fields)
                // Without a success intent the dialog simply closes.
                config.successIntent?.let { intent -> startActivity(intent) }
                finish()
            }, {
                Log.w(TAG, "Check-in failed", it)
                // A failure shows the message and re-enables the button so the guest can retry.
                error.text = it.message ?: t("error_label")
                checkInButton.isEnabled = true
            })
    }

    override fun onBackPressed() {
        // With backEnable false, Back does nothing; the cancel button still closes the dialog.
        if (config.backEnable) super.onBackPressed()
    }

    override fun onDestroy() {
        running?.dispose()
        super.onDestroy()
    }
}
