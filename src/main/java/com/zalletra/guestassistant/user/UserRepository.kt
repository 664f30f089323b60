/*
 * Persists the single User in the JSON file "user" and publishes it. At construction the subject
 * starts from the stored user, read blocking, or from an empty User when the file is absent.
 * register writes the file first and only then emits, so subscribers never see an unsaved user.
 */
package com.zalletra.guestassistant.user

import com.carlosefonseca.common.utils.Log
import com.zalletra.serializeutils.JSONFileStore
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject

/** Keeps the user in the app's private storage. */
class UserRepository : UserRepositoryInterface {
    companion object {
        private val TAG = UserRepository::class.java.simpleName
    }

    private val store = JSONFileStore<User>("user", User::class.java)

    override val userObservable: BehaviorSubject<User> = BehaviorSubject.createDefault(store.readMaybe().blockingGet() ?: User())

    override fun register(user: User): Completable = Completable.fromAction {
        Log.d(TAG, "register ${user.name}")
        store.write(user)
        userObservable.onNext(user)
    }
}
