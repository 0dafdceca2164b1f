package app.vocab

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Typeface

/**
 * Loads fonts from the assets ("fonts/Dosis-Bold.ttf") once each and keeps them.
 *
 * Screens call it from field initialisers, before the activity has its base context; the assets
 * then come from the running Application instead.
 */
class FontLoader {
    companion object FontCompanion {
        private val cache = HashMap<String, Typeface>()

        @JvmStatic
        fun load(assetPath: String, context: Context): Typeface = synchronized(cache) {
            cache.getOrPut(assetPath) { Typeface.createFromAsset(assetsOf(context), assetPath) }
        }

        private fun assetsOf(context: Context): AssetManager {
            val usable = if (context is ContextWrapper && context.baseContext == null) currentApplication() else context
            return usable.assets
        }

        // ActivityThread.currentApplication() is the framework's handle on the running app.
        private fun currentApplication(): Application =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
    }
}
