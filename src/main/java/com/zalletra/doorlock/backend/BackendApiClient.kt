/*
 * Implements the backend interface by passing each call to a Retrofit service and then through
 * adjust, which moves the call onto the IO scheduler and turns a response's error field into a
 * failure. The OkHttp client, the Retrofit instance and the service are built lazily, in that
 * chain, on the first call, using backendConfig's url. Overloads build request bodies from a
 * DoorLockGuestConfig plus backendConfig.tenant. Two polling methods fetch a setup or key again
 * until the backend fills in its invitation or credential id, and they attach log hooks only when
 * canLog is set.
 */
package com.zalletra.doorlock.backend

import android.util.Log
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.canLog
import com.carlosefonseca.common.extensions.dLogError
import com.carlosefonseca.common.extensions.dLogSuccess
import com.carlosefonseca.common.extensions.retryWithDelay
import com.carlosefonseca.common.extensions.vLogDisposed
import com.carlosefonseca.common.extensions.vLogSubscribe
import com.carlosefonseca.common.utils.JSON
import com.zalletra.common.UserAgentInterceptorRequest
import com.zalletra.doorlock.DoorLockGuestConfig
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.threeten.bp.ZoneOffset
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class BackendApiClient(val backendConfig: BackendConfig) : BackendApi {
    override fun toString(): String {
        return "BackendApiClient($backendConfig)"
    }

    companion object {
        private val TAG = BackendApiClient::class.java.simpleName
    }

    /**
     * Built on first use, so CFApp.storedContext is read for the user-agent interceptor at that
     * point and not when this client is constructed.
     */
    private val client : OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            addInterceptor(UserAgentInterceptorRequest.fromContext(CFApp.storedContext))
            // Level BASIC writes only each call's request line and response status to the debug log,
            // so no key data, guest names or account ids reach it.
            addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d(TAG, message)
                }
            }).apply { level = HttpLoggingInterceptor.Level.BASIC })
            // Only the read timeout is raised, to 120 seconds. Connect and write timeouts keep
            // OkHttp's defaults.
            readTimeout(120, TimeUnit.SECONDS)
        }.build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                // Retrofit requires the base URL to end with a slash
                .baseUrl(backendConfig.url.run { if (isNotEmpty() && !endsWith("/")) "$this/" else this })
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(JSON().gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build()
    }

    private val service: BackendApi by lazy { retrofit.create(BackendApi::class.java) }

    /** Runs the call on the IO scheduler and fails with the error the backend reports, if any. */
    private fun <T : BackendApiHasError> Single<T>.adjust(): Single<T> {
        // A response whose error is "denied" makes the Single fail with
        // IllegalStateException("denied"). A null error passes the response on unchanged.
        return subscribeOn(Schedulers.io())
                .map { response -> response.error?.let { throw IllegalStateException(it) } ?: response }
    }

    override fun createSetup(body: SetupRequest): Single<SetupResponse> =
            service.createSetup(body).
                    adjust()

    fun createSetup(guestConfig: DoorLockGuestConfig) : Single<SetupResponse>
        = createSetup(SetupRequest(backendConfig.tenant, guestConfig.deviceId, guestConfig.room))


    override fun getSetup(id: String): Single<SetupResponse>
            = service.getSetup(id).
            adjust()

    override fun createKey(body: CreateKeyRequest): Single<KeyResponse> =
            service.createKey(body).
                    adjust()

    fun createKey(guestConfig: DoorLockGuestConfig) : Single<KeyResponse>
            = createKey(CreateKeyRequest(
            backendConfig.tenant,
            guestConfig.deviceId,
            guestConfig.room,
            guestConfig.checkinDate.withOffsetSameInstant(ZoneOffset.UTC),
            guestConfig.checkoutDate.withOffsetSameInstant(ZoneOffset.UTC),
            Extended(guestConfig.reservationNumber, guestConfig.guestName, guestConfig.accountId)))


    override fun getKey(id: String): Single<KeyResponse>
            = service.getKey(id).
            adjust()

    override fun deleteKeySetup(id: String): Single<KeyResponse>
            = service.deleteKeySetup(id)
            .adjust()
            .subscribeOn(Schedulers.io())


    fun deleteKeySetupCompletable(id: String): Completable
            = Completable.fromSingle(deleteKeySetup(id))


    /**
     * Thrown inside the polling chain to mark a setup that has no invitation id yet. The retry
     * predicate matches only this type.
     */
    class MissingInvitationId(msg: String) : RuntimeException(msg)


    /** Polls the setup until the backend has assigned it an invitation id. */
    fun retryGetSetupUntilInvitationId(setupId: String) : Single<SetupResponse> {
        return getSetup(setupId)
                .map { if (it.invitationId == null) throw MissingInvitationId(it.toString()) else it }
                .retryWithDelay(20, 1, TAG, "Retrying for Invitation Id") { it is MissingInvitationId }
                .run {
                    // Log hooks are attached only when canLog is true; otherwise the chain is
                    // returned as is. The inner canLog checks repeat this outer test.
                    if (canLog) {
                        val tag = TAG
                        val name = "retryGetSetupUntilInvitationId"
                        this
                                .doOnSuccess { dLogSuccess(tag, name, it) }
                                .doOnError { dLogError(tag, name, it) }
                                .run {
                                    if (canLog) doOnDispose { vLogDisposed(tag, name) }
                                    else this
                                }
                                .run {
                                    if (canLog) doOnSubscribe { vLogSubscribe(tag, name) }
                                    else this
                                }

                    }
                    else this
                }
    }

    /**
     * Marks a key fetched before the backend has set its credential id. Only the credential
     * polling retries on it.
     */
    class MissingCredentialId(msg: String) : RuntimeException(msg)


    /** Polls the key until the backend has assigned it a credential id. */
    fun retryGetKeyUntilCredentialId(keyId: String) : Single<KeyResponse> {
        return getKey(keyId)
                .map { if (it.credentialId == null) throw MissingCredentialId(it.toString()) else it }
                .retryWithDelay(20, 1, TAG, "Retrying for Credential Id") { it is MissingCredentialId }
                .run {
                    if (canLog) {
                        val tag = TAG
                        val name = "retryGetKeyUntilCredentialId"
                        this
                                .doOnSuccess { dLogSuccess(tag, name, it) }
                                .doOnError { dLogError(tag, name, it) }
                                .run {
                                    if (canLog) doOnDispose { vLogDisposed(tag, name) }
                                    else this
                                }
                                .run {
                                    if (canLog) doOnSubscribe { vLogSubscribe(tag, name) }
                                    else this
                                }

                    }
                    else this
                }
    }

}
