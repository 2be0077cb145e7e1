/*
 * Converts between JSON text and objects through fastjson's static JSON calls.
 * convertUnderLineToHump parses the text into fastjson's generic tree, has toHump rebuild that
 * tree with renamed keys, and writes the result back through toJsonString.
 */
package com.tuya.iotapp.jsonparser.api

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature

class JsonParser {
    companion object {
        /**
         * Matches an underscore plus the one letter or digit after it; only that character,
         * uppercased, replaces both, so "a_1b" gives "a1b" and a trailing "_" stays.
         */
        private val UNDERLINE = Regex("_([a-zA-Z0-9])")

        fun <T> parseAny(text: String?, clazz: Class<T>): T? {
            return JSON.parseObject(text, clazz)
        }

        fun <T> parseList(text: String?, clazz: Class<T>): List<T>? {
            return JSON.parseArray(text, clazz)
        }

        /**
         * An object met twice is written out twice, never as a "$ref" that only fastjson reads.
         */
        fun toJsonString(any: Any?): String {
            return JSON.toJSONString(any, SerializerFeature.DisableCircularReferenceDetect)
        }

        /**
         * Renames every key, at any depth, from snake_case to camelCase ("device_id" to
         * "deviceId"); values stay as they are.
         */
        fun convertUnderLineToHump(text: String): String {
            return toJsonString(toHump(JSON.parse(text)))
        }

        /**
         * Rebuilds objects and arrays depth first into new containers, and returns strings,
         * numbers and other leaves as they are; two keys that rename alike, such as "a_b" and
         * "aB", keep only one value.
         */
        private fun toHump(value: Any?): Any? = when (value) {
            is JSONObject -> JSONObject().also { converted ->
                value.forEach { (key, child) ->
                    converted[UNDERLINE.replace(key) { it.groupValues[1].uppercase() }] = toHump(child)
                }
            }
            is JSONArray -> JSONArray(value.map { toHump(it) })
            else -> value
        }
    }
}
