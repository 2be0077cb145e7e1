/*
 * Turns bytes into one hex string with no separator: bytes 10 and -1 give "0AFF".
 */
package com.tuya.iotapp.common.utils

class HexUtil {
    companion object {
        /**
         * Two uppercase hex digits per byte.
         */
        fun bytesToHexString(bytes: ByteArray): String? {
            return bytes.joinToString("") { "%02X".format(it) }
        }
    }
}
