/*
 * Computes SHA-256 digests and returns them either as raw bytes or as lowercase hex text. String
 * input is encoded with Kotlin's default UTF-8 before hashing. The hex form is built from the byte
 * digest through HexUtil.
 */
package com.tuya.iotapp.common.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class SHA256Util {
    companion object{

        private fun getHash(shaData: ByteArray): ByteArray? {
            var md: MessageDigest? = null
            try {
                // A new digest object is created on every call, so no digest state carries over
                // between calls.
                md = MessageDigest.getInstance("SHA-256")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            if (md != null) {
                md.reset()
                return md.digest(shaData)
            }
            return null

        }

        fun getHash(shaData: String?): ByteArray? {
            // A null string gives null instead of a digest.
            return shaData?.let { getHash(it.toByteArray()) }
        }


        fun sha256(shaData: String?):String?{
            // Unlike getHash(String?), a null argument here throws NullPointerException.
            return sha256(shaData!!.toByteArray())
        }

        fun sha256(shaData: ByteArray):String?{
            getHash(shaData)?.let {
                // Returns null if the digest or the hex conversion yields null.
                return HexUtil.bytesToHexString(it)?.toLowerCase()
            }
            return null
        }
    }

}
