/*
 * Unit tests for the hash, join, URL and JSON helpers, called from Java through each Kotlin
 * companion. Each test pins an exact output string, so any change in letter case, encoding,
 * separators or key naming shows up as a mismatch.
 */
package com.tuya.iotapp.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tuya.iotapp.jsonparser.api.JsonParser;
import com.tuya.iotapp.network.manager.IotApiUrlManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class UtilsTest {

    /**
     * Shared by both assertions below, so the String and byte-array overloads must agree for ASCII
     * text.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void sha256GivesLowercaseHexOfTextAndBytes() {
        assertEquals(ABC_SHA256, SHA256Util.Companion.sha256("abc"));
        assertEquals(ABC_SHA256, SHA256Util.Companion.sha256("abc".getBytes(StandardCharsets.UTF_8)));
        // getHash gives the raw digest: 32 bytes, half the 64 characters of the hex text above.
        assertEquals(32, SHA256Util.Companion.getHash("abc").length);
        assertNull(SHA256Util.Companion.getHash(null));
    }

    @Test
    public void joinPutsTheSeparatorBetweenItems() {
        // The separator is used exactly as given, space included, and never after the last item.
        assertEquals("a, b, c", StringUtils.Companion.join(new String[]{"a", "b", "c"}, ", "));
        assertEquals("a", StringUtils.Companion.join(new String[]{"a"}, ","));
        // An empty array gives an empty string, not a lone separator.
        assertEquals("", StringUtils.Companion.join(new String[0], ","));
    }

    @Test
    public void urlWithQueryStringEncodesOnlyWhenAsked() {
        // URLEncoder turns "/" into "%2F"; with encode false the same map keeps the slash.
        assertEquals("http://h/?q=a%2Fb", IotApiUrlManager.Companion.getUrlWithQueryString(true, "http://h/", Collections.singletonMap("q", "a/b")));
        assertEquals("http://h/?q=a/b", IotApiUrlManager.Companion.getUrlWithQueryString(false, "http://h/", Collections.singletonMap("q", "a/b")));
        // An empty map returns the url untouched, with no "?" even when encoding is on.
        assertEquals("http://h/", IotApiUrlManager.Companion.getUrlWithQueryString(true, "http://h/", Collections.emptyMap()));
    }

    @Test
    public void toJsonStringWritesARepeatedObjectInFull() {
        Map<String, Integer> item = Collections.singletonMap("a", 1);
        // The same map instance twice is what exercises toJsonString's reference setting; two
        // equal but separate maps would pass either way.
        assertEquals("[{\"a\":1},{\"a\":1}]", JsonParser.Companion.toJsonString(Arrays.asList(item, item)));
    }

    @Test
    public void convertUnderLineToHumpRenamesKeysAtEveryDepthButNotValues() {
        // Covers every branch of toHump: keys inside an object inside an array inside an object
        // inside an array are renamed, while the value "a_b" keeps its underscore.
        assertEquals("[{\"subList\":[{\"productKeyName\":\"a_b\"}]}]",
                JsonParser.Companion.convertUnderLineToHump("[{\"sub_list\":[{\"product_key_name\":\"a_b\"}]}]"));
    }
}
