/*
 * Picks the error code and message for a failed request, choosing the network error when the
 * device is offline. getErrorCode and checkNetwork ask the same isOffline question, so a caller
 * that uses both gets a matching code and message.
 */
package com.tuya.iotapp.network.util

import android.content.Context
import android.net.ConnectivityManager

class ErrorUtil {
    /**
     * The module's own errors; codes are numeric text.
     */
    enum class CommonError(val errorCode: String, val errorMsg: String) {
        /**
         * Failed envelopes carry these as their Int code, and the tests compare String.valueOf of
         * that code, so "1001" matches while a code with a leading zero would not.
         */
        NETWORK_UNKNOWN("1001", "Network unavailable"),
        READ_RESPONSE_TIMEOUT("1002", "Read response timeout"),
        JSON_EXCEPTION("1003", "Invalid JSON response"),
        IO_EXCEPTION("1004", "IO exception")
    }

    companion object {
        /**
         * NETWORK_UNKNOWN's code when the device has no connected network, else IO_EXCEPTION's.
         */
        fun getErrorCode(context: Context?, errorMessage: String?): String {
            return if (isOffline(context)) CommonError.NETWORK_UNKNOWN.errorCode else CommonError.IO_EXCEPTION.errorCode
        }

        /**
         * NETWORK_UNKNOWN's message when the device has no connected network, else errorMessage.
         */
        fun checkNetwork(context: Context?, errorMessage: String?): String? {
            return if (isOffline(context)) CommonError.NETWORK_UNKNOWN.errorMsg else errorMessage
        }

        private fun isOffline(context: Context?): Boolean {
            // A null context, or no ConnectivityManager, counts as online, so the failure falls
            // back to IO_EXCEPTION's code and the caller's message.
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            // No active network, or one not yet connected, both make this differ from true, so the
            // device counts as offline.
            return manager.activeNetworkInfo?.isConnected != true
        }
    }
}
