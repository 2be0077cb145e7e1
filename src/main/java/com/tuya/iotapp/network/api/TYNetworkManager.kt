/*
 * The settings live in plain companion fields, so one value is shared by the whole process; the
 * tests set all three before sending a request.
 */
package com.tuya.iotapp.network.api

import android.content.Context

/**
 * Settings the calling app gives the module: its context, the API host and the headers sent with
 * every request.
 */
class TYNetworkManager {
    companion object {
        var mContext: Context? = null
        var serviceHostUrl: String? = null
        var requestHeader: MutableMap<String, String> = HashMap()
    }
}
