/*
 * A plain val, so Java code reads it through the companion's getACCESS_TAG().
 */
package com.tuya.iotapp.network.interceptor.token

class AccessTokenInterceptor {
    companion object {
        /**
         * The String tag that marks a request sent without a session.
         */
        val ACCESS_TAG = "access_tag"
    }
}
