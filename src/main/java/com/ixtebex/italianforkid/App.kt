package com.ixtebex.italianforkid

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

/**
 * The Application: the one Volley request queue every screen adds its requests to. When the
 * setting "backend.url" (a system property) is given, requests to the backend's https://<host>.example/
 * hosts go to that address instead.
 */
class App : Application() {

    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(this, HurlStack { url ->
            val backend = System.getProperty("backend.url")
            if (backend.isNullOrEmpty()) url else url.replace(Regex("^https://[^/]+\\.example"), backend)
        })
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        req.tag = tag
        requestQueue.add(req)
    }

    companion object {
        @JvmField
        var instance: App? = null

        @JvmStatic
        fun getInstance(): App? = instance
    }
}
