/*
 * A Volley string request that POSTs to the version endpoint with no form parameters and only a
 * fixed User-Agent header. The raw reply body goes to the given listener.
 */
package com.ixtebex.italianforkid.funnyui

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class VersionCheckRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, "https://versions.example/i4k/getinfo.php", listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["User-Agent"] = "Mozilla/5.0"
        return params
    }

    override fun getParams(): MutableMap<String, String>? {
        return null
    }
}
