/*
 * Builds one OkHttp client when the companion is first used, so all requests share its connection
 * pool and interceptor.
 */
package com.tuya.iotapp.network.http

import com.tuya.iotapp.network.interceptor.LangInterceptor
import okhttp3.OkHttpClient

class TYNetworkConfig {
    companion object {
        /**
         * The one client every request goes through; it adds the "lang" header.
         */
        val sOkHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(LangInterceptor.INSTANCE)
            .build()
    }
}
