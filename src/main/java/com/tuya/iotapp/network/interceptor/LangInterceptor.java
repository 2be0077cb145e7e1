package com.tuya.iotapp.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import kotlin.jvm.internal.Intrinsics;

public final class LangInterceptor implements Interceptor {
    public static final LangInterceptor INSTANCE = new LangInterceptor();
    /**
     * Static and shared, so one setLang call changes the header on every later request; "en" until
     * then.
     */
    private static String lang = "en";

    private LangInterceptor() {
    }

    public final String getLang() {
        return lang;
    }

    @Override // okhttp3.Interceptor
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkParameterIsNotNull(chain, "chain");
        Request request = chain.request();
        Intrinsics.checkExpressionValueIsNotNull(request, "chain.request()");
        // addHeader appends, so a request already carrying a "lang" header goes out with both
        // values.
        Request langRequest = request.newBuilder().addHeader("lang", lang).build();
        Intrinsics.checkExpressionValueIsNotNull(langRequest, "request.newBuilder().add\u2026der(\"lang\", lang).build()");
        Response response = chain.proceed(langRequest);
        Intrinsics.checkExpressionValueIsNotNull(response, "chain.proceed(request)");
        Response rebuiltResponse = response.newBuilder().build();
        Intrinsics.checkExpressionValueIsNotNull(rebuiltResponse, "response.newBuilder().build()");
        return rebuiltResponse;
    }

    public final void setLang(String lang) {
        Intrinsics.checkParameterIsNotNull(lang, "<set-?>");
        LangInterceptor.lang = lang;
    }
}
