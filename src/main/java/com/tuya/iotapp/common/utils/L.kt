/*
 * Sends a debug message to Android's Log under the caller's tag.
 */
package com.tuya.iotapp.common.utils

import android.util.Log

class L {
    companion object {
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }
    }
}
