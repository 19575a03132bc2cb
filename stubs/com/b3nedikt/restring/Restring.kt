// Stand-in for the Restring library (com.b3nedikt.restring), which no registry serves. Own code,
// written from this app's callers, with only the members they use: the app's StringsLoader gives
// strings per locale; for the locale set last they replace the app's own string resources, and
// where the loader has none the app's own string stays.
package com.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale

object Restring {

    /**
     * Gives the strings for each locale, keyed by the app's string resource names.
     */
    interface StringsLoader {
        fun getLocales(): List<Locale>
        fun getStrings(locale: Locale): Map<String, CharSequence>
        fun getStringArrays(locale: Locale): Map<String, Array<CharSequence>>
        fun getQuantityStrings(locale: Locale): Map<String, Map<PluralKeyword, CharSequence>>
    }

    private var appContext: Context? = null
    private var loader: StringsLoader? = null
    private var current: Locale = Locale.getDefault()
    // Every locale set so far, so texts of a locale the loader does not list are still known.
    private val usedLocales = LinkedHashSet<Locale>()

    /**
     * Called once by the Application.
     */
    fun init(context: Context, stringsLoader: StringsLoader) {
        appContext = context.applicationContext ?: context
        loader = stringsLoader
    }

    fun setLocale(locale: Locale) {
        current = locale
        usedLocales.add(locale)
    }

    /**
     * For attachBaseContext: getString/getText of the returned context give the loader's string
     * for the current locale when it has one.
     */
    fun wrapContext(base: Context): Context = RestringContext(base)

    /**
     * Sets again, for the current locale, each text under [view] that shows a string the loader
     * knows (the app's own value or any locale's value of that key).
     */
    fun reword(view: View) {
        val context = appContext ?: return
        val stringsLoader = loader ?: return
        val byLocale = (stringsLoader.getLocales() + usedLocales).distinct().map { stringsLoader.getStrings(it) }
        val currentStrings = stringsLoader.getStrings(current)
        val keyOfText = HashMap<String, String>()
        for (key in byLocale.flatMap { it.keys }.toSet()) {
            appString(context, key)?.let { keyOfText.getOrPut(it) { key } }
            byLocale.forEach { strings -> strings[key]?.let { keyOfText.getOrPut(it.toString()) { key } } }
        }
        rewordTree(view) { text -> keyOfText[text]?.let { key -> currentStrings[key] ?: appString(context, key) } }
    }

    private fun appString(context: Context, key: String): String? {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.resources.getString(id)
    }

    private fun rewordTree(view: View, textFor: (String) -> CharSequence?) {
        if (view is TextView) {
            textFor(view.text.toString())?.let { view.text = it }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                rewordTree(view.getChildAt(i), textFor)
            }
        }
    }

    private class RestringContext(base: Context) : ContextWrapper(base) {
        private val restringResources by lazy { RestringResources(base.resources) }

        override fun getResources(): Resources = restringResources

        override fun createConfigurationContext(overrideConfiguration: Configuration): Context =
            RestringContext(super.createConfigurationContext(overrideConfiguration))
    }

    @Suppress("DEPRECATION")
    private class RestringResources(base: Resources) :
        Resources(base.assets, base.displayMetrics, base.configuration) {

        // Resources.getString (with or without format arguments) reads its text from here.
        override fun getText(id: Int): CharSequence {
            val key = try {
                getResourceEntryName(id)
            } catch (e: Resources.NotFoundException) {
                null
            }
            return key?.let { loader?.getStrings(current)?.get(it) } ?: super.getText(id)
        }
    }
}
