/*
 * Keeps ads for the app: a JSON file in the app's cache directory can be read, written or deleted
 * through Gson, and loadCacheAndNetwork turns the pair stream from GuestHelper into a single ad
 * list, subscribed on the IO scheduler.
 */
package com.zalletra.ads

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalletra.guest.GuestHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.lang.reflect.Type
import pt.beware.common.Localization

class AdLoader {
    companion object {
        val TAG: String = AdLoader::class.java.simpleName
        val cacheFile = File(CFApp.getStoredContext().cacheDir, "ads.json")
        private val type: Type = object : TypeToken<List<Ad>>() {}.type
        private var cache: BehaviorSubject<AdsList> = BehaviorSubject.create()

        @JvmStatic
        fun clearCache() {
            // The subject is replaced only when a file existed; with no file, the current subject
            // is kept.
            if (cacheFile.exists()) {
                cacheFile.delete()
                cache = BehaviorSubject.create()
            }
        }

        fun loadCache(): AdsList? {
            // Null means no file has been saved yet, so callers must handle it.
            if (!cacheFile.exists()) return null

            val reader = JsonReader(FileReader(cacheFile))
            // use closes the reader, and with it the file, even when parsing throws.
            reader.use {
                return Gson().fromJson<AdsList>(reader, AdsList::class.java).also {
                    Log.d(TAG, "Loaded from cache: $it")
                }
            }
        }


        fun saveToCache(data: AdsList) {

            // FileWriter truncates the file, so each save replaces its whole contents.
            val writer = JsonWriter(FileWriter(cacheFile))
            writer.use {
                Log.d(TAG, "Saving to cache: $data")
                Gson().toJson(data, type, writer)
            }
        }

        fun loadNetworkFallbackToCache(language: String): Observable<Pair<String, AdsList>> {
            return GuestHelper.get().getAds(language)
        }

        fun loadCacheAndNetwork(language: String? = Localization.getCurrentLanguage()): Single<AdsList> {
            Log.d(TAG, "loadCacheAndNetwork")
            // A null language fails the Single at once, without contacting the network.
            language ?: return Single.error(IllegalArgumentException("Language is null"))

            return loadNetworkFallbackToCache(language)
                    .map {
                        Log.i(TAG, "Ad loaded from ${it.first}")
                        it.second
                    }
                    .firstOrError()
                    .subscribeOn(Schedulers.io())
        }

    }


}
