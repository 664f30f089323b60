/*
 * Describes one screen view read with Gson and, for content views, builds and caches an RxJava
 * stream of its contents. contentObservable is the entry point: it reuses the cached
 * BehaviorSubject unless there is none, the language changed or no contents were stored, and
 * otherwise calls createObservable, which picks a fetcher by type through loadContents.
 * loadContents records the language when the request is built and stores the fetched list on
 * success. The loader classes wrap a content list, with a null list meaning the contents are still
 * loading.
 */
package com.zalletra.screens.model

import com.google.gson.annotations.SerializedName
import com.zalletra.ads.AdScreen
import com.zalletra.app.t
import com.zalletra.content.Content
import com.zalletra.guest.GuestHelper
import com.zalletra.guest.InMaintenanceException
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.Serializable
import pt.beware.RouteCore.Point
import pt.beware.common.Localization

data class AppView (val id : Int = 0,
                    @SerializedName("name") val nameCode : String? = null,
                    val screenId : Int = 0,
                    private val viewContentTypeId : Int = 0,
                    val viewContentTypeCode : String? = null,
                    private val displayOrder : Int? = null,
                    @SerializedName("webViewURL") private var webViewURLCode : String? = null,
                    @SerializedName("hasDynamicLink") private var hasDynamicLink : Boolean? = false,
                    @SerializedName("requireStayToOpenWebView") private var requireStayToOpenWebView : Boolean? = false,
                    val requestTypeId : Int? = null,
                    private val timeChange : String? = null,
                    @SerializedName("_links") private val links: AppViewLink? = null,
                    @SerializedName("shortcutName") private val shortcutNameCode: String? = null,
                    private val isExpanded : Boolean? = null,
                    val shortcutIcon: String? = null,
                    val openInBrowser : Boolean? = null
                    ) : Serializable{
    companion object {
        /**
         * Builds a view that carries only a name code and a type code, so type works but there is
         * no contents link, and a content stream built from it stays in the loading state.
         */
        @JvmStatic
        @JvmOverloads
        fun makeView (viewType : ViewType, nameCode : String? = null) : AppView{
            return AppView(nameCode = nameCode,
                    viewContentTypeCode = viewType.toString())
        }

        fun makeWebView (url : String, title : String) : AppView{
            return AppView(nameCode = title,
                    viewContentTypeCode = ViewType.WEBVIEW.toString(),
                    webViewURLCode = url)
        }
    }

    /**
     * Decoded once on first access; throws if the code is null or matches no ViewType constant
     * name.
     */
    val type : ViewType by lazy {
        ViewType.valueOf(viewContentTypeCode!!)
    }

    val name : String
        get() = t (nameCode)

    val nameEN : String
        get() = nameCode?.let { Localization.tfEN(it) } ?: ""

    fun hasShortcut () : Boolean {
        return shortcutIcon != null
    }

    /**
     * A missing value counts as expanded.
     */
    fun isExpanded () : Boolean {
        return isExpanded ?: true
    }

    /**
     * Null unless a shortcut icon exists; otherwise the shortcut name code is passed to
     * Localization.ttf with the name code, or an empty string, as the second argument.
     */
    val shortcutName : String? get() = if(shortcutIcon!=null)
        Localization.ttf(shortcutNameCode, nameCode ?: "")
    else null

    val webViewURL : String? get() {
        // The URL is trimmed and an empty result yields null, so "  " gives null; otherwise a
        // localized value for the string is used when one exists, else the trimmed string itself.
        val url = webViewURLCode?.trim()?.let { if (it.isNotEmpty()) it else null } ?: return null
        return Localization.tOrNull(url) ?: url
    }

    fun hasDynamicLink () : Boolean{
        return hasDynamicLink ?: false
    }

    fun requireStayToOpenWebView (): Boolean{
        return requireStayToOpenWebView ?: false
    }

    /**
     * A null list marks the loading state, which the placeholder loaders from createObservable
     * start in; the point callbacks do nothing unless a subclass overrides them.
     */
    open class GenericLoader<C : Content<out Any>>(val contents: List<C>? = null,
                                                   val showMap : Boolean = false,
                                                   val showAd : AdScreen? = null){
        val isLoading : Boolean
        get() = contents == null

        /**
         * Content counts as blank only when the description is blank, the url is null or blank,
         * and there are no image URLs.
         */
        open fun contentIsBlank(content: Content<out Any>): Boolean {
            return content.description.isBlank() && content.url.isNullOrBlank() && content.imageUrlsSync.isEmpty()
        }

        open fun doWithPoints (t : (List<Point>) -> Unit) {

        }
        open fun doIfPoints (t : () -> Unit){

        }

    }

    class ViewContentLoader (contents : List<Content.ViewContentContent>? = null) : GenericLoader<Content.ViewContentContent>(contents)
    class PlaceContentLoader (contents : List<Content.PlaceContent>? = null) :
            GenericLoader<Content.PlaceContent>(contents, true, AdScreen.Places){

        /**
         * Runs the callback only once contents are loaded, passing each content's original object
         * cast to Place.
         */
        override fun doWithPoints(t: (List<Point>) -> Unit) {
            if(contents != null)
                t((contents!!.map { c -> c.original as Place }).toList())
        }

        override fun doIfPoints(t: () -> Unit) {
            if(contents != null){
                t()
            }
        }
    }
    class EventContentLoader (contents : List<Content.EventContent>? = null) : GenericLoader<Content.EventContent>(contents, true, AdScreen.Events){

        /**
         * Same as the place loader, but each original object is cast to EventsScreens.
         */
        override fun doWithPoints(t: (List<Point>) -> Unit) {
            if(contents != null)
                t((contents!!.map { c -> c.original as EventsScreens }).toList())
        }

        override fun doIfPoints(t: () -> Unit) {
            if(contents != null){
                t()
            }
        }
    }
    class RouteContentLoader (contents : List<Content.RouteContent>? = null) : GenericLoader<Content.RouteContent>(contents, false, AdScreen.Collections)

    /**
     * Transient, so these caches are not serialized and start null after deserialization, which
     * forces a fresh stream on first use.
     */
    @Transient
    private var contentObservable : Observable<GenericLoader<*>>? = null

    @Transient
    private var contentsLang : String? = null

    @Transient
    private var contents : List<Content<*>>? = null

    fun contentObservable () : Observable<out GenericLoader<*>> {
        if(GuestHelper.get.isInMaintenance) {
            // While in maintenance only already loaded contents may still be shown
            return if(contentObservable != null && hasLoadedContents())
                contentObservable!!
            else
                Observable.error(InMaintenanceException(GuestHelper.get.maintenanceText()))
        }
        else if(this.contentObservable == null || Localization.getCurrentLanguage() != contentsLang || this.contents == null) {
            this.contentObservable = createObservable()
        }
        return this.contentObservable!!
    }

    private fun createObservable () : BehaviorSubject<GenericLoader<*>>{
        // Throws for any ViewType other than these four content types.
        val source = when (type) {
            ViewType.COLLECTIONS -> loadRouteContents()
            ViewType.PLACES -> loadPlaceContents()
            ViewType.GENERIC_CONTENT -> loadViewContents()
            ViewType.EVENTS -> loadEventContents()
            else -> throw IllegalStateException("Type $type is not handled by this class")
        }
        val init = when (type) {
            ViewType.COLLECTIONS -> RouteContentLoader()
            ViewType.PLACES -> PlaceContentLoader()
            ViewType.GENERIC_CONTENT -> ViewContentLoader()
            ViewType.EVENTS -> EventContentLoader()
            else -> throw IllegalStateException("Type $type is not handled by this class")
        }
        // Seeding with an empty loader lets subscribers see the loading state at once; a fetched
        // loader replaces it and an error is forwarded. An empty Maybe emits nothing, so the
        // subject then stays in the loading state.
        val s = BehaviorSubject.createDefault<GenericLoader<*>>(init)
        source.subscribe(s::onNext, s::onError)
        return s
    }

    private fun loadViewContents() = loadContents(viewContentsFetcher)

    private fun loadPlaceContents() = loadContents(placeContentsFetcher)

    private fun loadRouteContents() = loadContents(routeContentsFetcher)

    private fun loadEventContents() = loadContents(eventContentsFetcher)

    /**
     * Besides answering, this clears contents when the recorded language differs from the current
     * one, so the next call outside maintenance rebuilds the stream.
     */
    private fun hasLoadedContents() : Boolean{
        if(contentsLang == Localization.getCurrentLanguage()) {
            return contents != null
        }
        contents = null
        return false
    }

    /**
     * Returns empty when there is no contents link. The language is recorded before the request
     * finishes, so a later language switch shows up as a mismatch, and contents are stored only on
     * success. checkNotNull throws IllegalStateException when no current language is set.
     */
    private fun <L : GenericLoader<*>> loadContents (fetchAndConvert : (String, String) -> Single<L>) : Maybe<L>{
        val link = links?.contents ?: return Maybe.empty()
        val lang = checkNotNull(Localization.getCurrentLanguage())
        contentsLang = lang
        return fetchAndConvert(link, lang).doOnSuccess {
            this.contents = it.contents
        }.toMaybe()
    }
}
