/*
 * Joins an array of strings into one string with a separator between neighbouring elements.
 */
package com.tuya.iotapp.common.utils

class StringUtils {
    companion object{
        /**
         * 把多个字符串链接成一个字符串，之间用指定的字符隔开。就像：
         *                  a,b,c
         * @param array 供链接的字符数组
         * @param separator 字符之间隔开的字符
         */
        fun join(array: Array<String>, separator: String): String {
            var sb = ""
            for (i in array.indices) {
                // Each element is preceded by the separator, then the leading separator is cut
                // off. For example, ["a","b"] with "," gives ",a,b" and then "a,b". An empty array
                // gives "".
                sb += separator
                sb += array[i]
            }
            if (sb.length > 0) {
                sb = sb.substring(separator.length)
            }
            return sb
        }
    }
}
