/*
 * Builds the full request URL by appending query parameters to a base URL.
 */
package com.tuya.iotapp.network.manager

import com.tuya.iotapp.common.utils.StringUtils
import java.net.URLEncoder

class IotApiUrlManager {
    companion object {
        /**
         * The url, then "?" and the params as key=value pairs joined by "&", each part URL-encoded
         * as UTF-8 when encode is true; the url alone when there are no params.
         */
        fun getUrlWithQueryString(encode: Boolean, url: String?, params: Map<String, String>?): String? {
            // Null and empty maps both return the url untouched, so no trailing "?" appears.
            if (params.isNullOrEmpty()) {
                return url
            }
            // URLEncoder does form encoding, so "a b&c" becomes "a+b%26c"; left raw, the "&" would
            // split the pair in two.
            val pairs = params.map { (key, value) ->
                if (encode) URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") else "$key=$value"
            }
            // Pairs come in the map's iteration order, so a HashMap gives no fixed order.
            return url + "?" + StringUtils.join(pairs.toTypedArray(), "&")
        }
    }
}
