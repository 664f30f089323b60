/*
 * Shared base for the check-in and door-lock tests. Each instance starts a backend, resolves the
 * two check-in repositories from Koin on first use and stops the backend after every test.
 * configure must run before any repository call, and checkIn must run before anything that needs a
 * checked-in guest.
 */
package com.zalletra.checkinnonius

import com.google.gson.Gson
import com.zalletra.api.AppConfigurationDTO
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.app.startBackend
import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import org.junit.After
import org.koin.standalone.StandAloneContext

/** Starts the stand-in backend (the app's server) and hands the app's check-in repositories an entity pointing at it. */
abstract class CheckinTestBase {
    val backend = startBackend()
    /**
     * Lazy, so Koin is asked for the repository only when a test first touches it.
     */
    val nonius by lazy { StandAloneContext.getKoin().koinContext.get<CheckinNoniusRepositoryInterface>() }
    val pestana by lazy { StandAloneContext.getKoin().koinContext.get<CheckinPestanaRepositoryInterface>() }

    @After
    fun stopBackend() = backend.stop()

    /** Configures both repositories as the entity configuration does, with Pestana when [pesId] is given and the additional [configs]. */
    fun configure(pesId: String? = null, vararg configs: Pair<String, String>) {
        // The text is encoded twice. The map becomes JSON object text, and the second toJson turns
        // that text into a quoted JSON string, which is how additionalConfigs is held. With pesId
        // PES1 the inner text is {"PESID":"PES1"}.
        val extra = Gson().toJson(Gson().toJson(listOfNotNull(pesId?.let { "PESID" to it }).toMap() + configs))
        val settings = EntitySettingsStatus.EntitySettings(Gson().fromJson("""{"backendNonius":"${backend.url}","additionalConfigs":$extra}""", AppConfigurationDTO::class.java))
        // andThen keeps the order, so the Pestana repository is configured only after the other
        // has finished.
        nonius.refreshConfig(41, settings).andThen(pestana.refreshConfig(settings)).blockingAwait()
    }

    /** Checks John Smith in to room 101 through the hub. */
    fun checkIn() = nonius.checkIn("R100", "Smith", "101").blockingGet().let { nonius.saveCheckin(it.stays!!.first(), it) }

    /**
     * takeIf turns false into null, so the shared waitFor gets a result only once the condition
     * returns true.
     */
    fun waitFor(condition: () -> Boolean) = com.zalletra.app.waitFor { condition().takeIf { it } }
}
