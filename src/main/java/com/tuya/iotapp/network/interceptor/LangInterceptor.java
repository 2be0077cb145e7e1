/*
 * Adds a lang header to each outgoing OkHttp request, taking the value from one language setting
 * that is shared process-wide and changed through setLang.
 */
package com.tuya.iotapp.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class LangInterceptor implements Interceptor {
    public static final LangInterceptor INSTANCE = new LangInterceptor();
    /**
     * Static, so a setLang call on the single instance affects every request made afterwards; it
     * defaults to en.
     */
    private static String lang = "en";

    private LangInterceptor() {
    }

    public String getLang() {
        return lang;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request langRequest = request.newBuilder().addHeader("lang", lang).build();
        Response response = chain.proceed(langRequest);
        return response.newBuilder().build();
    }

    public void setLang(String lang) {
        // Null is rejected up front, so intercept always has a string to send.
        if (lang == null) {
            throw new IllegalArgumentException("lang must not be null");
        }
        LangInterceptor.lang = lang;
    }
}
