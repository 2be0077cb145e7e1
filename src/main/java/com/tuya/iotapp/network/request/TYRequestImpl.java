/*
 * Executes a TYRequest over a shared OkHttp client, either blocking on the calling thread or as a
 * RequestTask submitted to the business executor. The companion's buildOKHttpRequest turns the
 * TYRequest into an OkHttp Request, and both the sync path here and RequestTask.onRequest use it.
 * Each instance tags its calls with tagRequest so that onDestroy can cancel every queued or
 * running call it started. Async results are delivered through the handler chosen at construction.
 * The sync path returns a BizResponse that encodes failures as codes rather than throwing. Typed
 * results come from parse, which renders the raw result as text and converts it before JsonParser
 * maps it onto the requested class.
 */
package com.tuya.iotapp.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.iotapp.common.utils.L;
import com.tuya.iotapp.jsonparser.api.JsonParser;
import com.tuya.iotapp.network.api.TYNetworkManager;
import com.tuya.iotapp.network.executor.TYNetworkExecutorManager;
import com.tuya.iotapp.network.http.TYNetworkConfig;
import com.tuya.iotapp.network.interceptor.token.AccessTokenInterceptor;
import com.tuya.iotapp.network.response.BizResponse;
import com.tuya.iotapp.network.response.ResultListener;
import com.tuya.iotapp.network.util.ErrorUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class TYRequestImpl implements ITYRequest {

    public static final String TAG = "TYRequestImpl";
    public static final Companion Companion = new Companion();
    private Handler handler;
    private TYRequest builder;
    /**
     * Defaults to this instance's Object.toString form, so each instance normally tags only its
     * own calls; an empty or null tag makes cancelAll do nothing.
     */
    private String tagRequest = this.toString();

    public TYRequestImpl(TYRequest builder) {
        this.builder = builder;
        // Both branches bind to the main looper: new Handler() uses the current thread's looper,
        // which is the main one here, so async callbacks land on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.handler = new Handler();
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
    }

    private void cancelAll() {
        if (TextUtils.isEmpty(tagRequest)) return;
        // Queued and running calls sit in separate dispatcher lists, so each list is scanned.
        // Tasks still waiting in the business executor have no call yet and are not touched.
        for (Call call : TYNetworkConfig.Companion.getSOkHttpClient().dispatcher().queuedCalls()) {
            // tag() returns the Object-keyed tag set from tagRequest; the String-keyed access tag
            // is stored separately and does not affect this match.
            Object tag = call.request().tag();
            if (tag == null) continue;
            if (tag.equals(tagRequest)) {
                call.cancel();
            }
        }
        for (Call call : TYNetworkConfig.Companion.getSOkHttpClient().dispatcher().runningCalls()) {
            Object tag = call.request().tag();
            if (tag == null) continue;
            if (tag.equals(tagRequest)) {
                call.cancel();
            }
        }
    }

    private BizResponse onFailureResponse(final String errorCode, final String errorMessage) {

        // errorCode must be a numeric string, because parseInt throws otherwise. The result
        // carries that code, the message, false, no result and the current time.
        return new BizResponse(Integer.parseInt(errorCode), errorMessage, false, null, System.currentTimeMillis());
    }

    String parse(BizResponse bizResponse) {
        if (bizResponse != null) {
            // A null result yields an empty string, and a null response yields null.
            if (bizResponse.getResult() == null) {
                return "";
            }
            // The result is turned into text with String.valueOf and passed through
            // convertUnderLineToHump before JsonParser maps it onto a class.
            String result = JsonParser.Companion.convertUnderLineToHump(String.valueOf(bizResponse.getResult()));
            L.Companion.d(TAG, "=======after convert===: " + result);
            return result;
        }
        return null;
    }

    private void runRequestTask(Runnable task) {
        ExecutorService executorService = TYNetworkExecutorManager.Companion.getBusinessExecutor();
        // With no business executor the task is dropped, and its listener is never called.
        if (executorService != null) {
            executorService.execute(task);
        }
    }

    private <T> BizResponse syncRequestByOkhttp(Class<T> clazz) {
        L.Companion.d(TAG, "syncRequestByOkhttp");

        Request request = Companion.buildOKHttpRequest(builder, tagRequest);
        Response response;
        try {
            // Blocks the calling thread; this path uses no handler.
            response = TYNetworkConfig.Companion.getSOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return onFailureResponse(ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorCode(), ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorMsg());
            }
        } catch (IOException e) {
            // A timeout before the response arrives is an IOException here, so it is reported as
            // IO_EXCEPTION, not READ_RESPONSE_TIMEOUT.
            return onFailureResponse(ErrorUtil.CommonError.IO_EXCEPTION.getErrorCode(), ErrorUtil.CommonError.IO_EXCEPTION.getErrorMsg());
        }
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return onFailureResponse(ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorCode(), ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorMsg());
            }
            String bodyString = body.string();

            L.Companion.d(TAG, "syncRequestByOkhttp bodyString： " + bodyString);
            BizResponse bizResponse = JsonParser.Companion.parseAny(bodyString, BizResponse.class);

            L.Companion.d(TAG, "syncRequestByOkhttp next invoke vconver");
            // Only successful business responses have their result replaced by a clazz instance;
            // failures keep the raw result and their own code.
            if (bizResponse.getSuccess()) {

                // Any exception thrown here is caught below and turns the whole call into
                // JSON_EXCEPTION.
                bizResponse.setResult(JsonParser.Companion.parseAny(parse(bizResponse), clazz));

            }
            return bizResponse;
        } catch (SocketTimeoutException e) {
            // Covers a timeout while reading the body after the status was received.
            return onFailureResponse(ErrorUtil.CommonError.READ_RESPONSE_TIMEOUT.getErrorCode(), ErrorUtil.CommonError.READ_RESPONSE_TIMEOUT.getErrorMsg());
        } catch (Exception e) {
            return onFailureResponse(ErrorUtil.CommonError.JSON_EXCEPTION.getErrorCode(), ErrorUtil.CommonError.JSON_EXCEPTION.getErrorMsg());
        }
    }

    @Override
    public void asyncRequest(ResultListener<BizResponse> listener) {
        runRequestTask(new RequestTask<BizResponse>(handler, tagRequest, builder, listener) {
            @Override
            public BizResponse onParser(BizResponse bizResponse) {
                return bizResponse;
            }
        });
    }

    @Override
    public <T> void asyncRequest(Class<T> clazz, ResultListener<T> listener) {
        runRequestTask(new RequestTask<T>(handler, tagRequest, builder, listener) {
            @Override
            public T onParser(BizResponse bizResponse) {
                String result = parse(bizResponse);
                return JsonParser.Companion.parseAny(result, clazz);
            }
        });
    }

    @Override
    public <T> void asyncRequestList(Class<T> clazz, ResultListener<List<T>> listener) {
        runRequestTask(new RequestTask<List<T>>(handler, tagRequest, builder, listener) {
            @Override
            public List<T> onParser(BizResponse bizResponse) {
                String result = parse(bizResponse);
                // Works like the single-object variant, except that JsonParser.parseList builds a
                // List of clazz.
                return JsonParser.Companion.parseList(result, clazz);
            }
        });
    }

    @Override
    public <T> BizResponse syncRequest(Class<T> clazz) {

        return syncRequestByOkhttp(clazz);

    }

    /**
     * Cancelled calls end without any callback, because RequestTask ignores cancelled calls.
     */
    public void onDestroy() {
        cancelAll();
    }

    public TYRequest getBuilder() {
        return builder;
    }

    public void setBuilder(TYRequest builder) {
        this.builder = builder;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getTagRequest() {
        return tagRequest;
    }

    /**
     * After the tag changes, onDestroy no longer finds calls started under the old tag.
     */
    public void setTagRequest(String tagRequest) {
        this.tagRequest = tagRequest;
    }

    public static final class Companion {

        private Companion() {
        }

        public Request buildOKHttpRequest(TYRequest builder, String tagRequest) {
            Request.Builder requestBuilder = new Request.Builder();
            // This plain tag is what cancelAll matches; with a null tag the call cannot be
            // cancelled by tag.
            if (tagRequest != null) {
                requestBuilder.tag(tagRequest);
            }

            // Global headers from TYNetworkManager are added to every request.
            for (Map.Entry<String, String> entry : TYNetworkManager.Companion.getRequestHeader().entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }

            // An unparsable URL ends up as the string "null"
            HttpUrl parsedUrl = HttpUrl.parse(builder != null ? builder.getRequestURL() : null);
            HttpUrl fullUrl = null;
            if (parsedUrl != null) {
                HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();
                if (urlBuilder != null) {
                    // Sets the TYRequest path on the URL parsed from getRequestURL, keeping its
                    // scheme, host and query.
                    urlBuilder = urlBuilder.encodedPath(builder != null ? builder.getPath() : null);
                    if (urlBuilder != null) {
                        fullUrl = urlBuilder.build();
                    }
                }
            }
            String requestUrl = String.valueOf(fullUrl);

            // An absent body becomes an empty string, so POST and PUT still send a zero-length
            // JSON body.
            String bodyString = "";
            if (builder != null) {
                if (builder.getBody() != null) {
                    bodyString = JsonParser.Companion.toJsonString(builder.getBody());
                }
            }

            L.Companion.d(TAG, "buildOKHttpRequest\n"
                    + "requestUrl: " + requestUrl + "\n"
                    + "method: " + (builder != null ? builder.getMethod() : null) + "\n"
                    + "body: " + bodyString);

            requestBuilder.url(requestUrl);

            String methodStr = builder != null ? builder.getMethod() : null;
            if (methodStr != null) {
                // Matching is case-sensitive. Any other value, including lower case or null,
                // leaves OkHttp's default GET. DELETE is sent without a body.
                switch (methodStr) {
                    case "GET":
                        requestBuilder.get();
                        break;
                    case "POST":
                        requestBuilder.post(getRequestBody(bodyString));
                        break;
                    case "PUT":
                        requestBuilder.put(getRequestBody(bodyString));
                        break;
                    case "DELETE":
                        requestBuilder.delete(null);
                        break;
                    default:
                        break;
                }
            }

            if (builder != null && !builder.getSessionRequire()) {
                // Stored under the String.class key, separate from the Object tag set above, so
                // both tags coexist.
                requestBuilder.tag(String.class, AccessTokenInterceptor.Companion.getACCESS_TAG());
                L.Companion.d(TAG, "buildOKHttpRequest access tag");
            }

            return requestBuilder.build();
        }

        public RequestBody getRequestBody(String bodyString) {
            // Every POST and PUT body is declared as UTF-8 JSON.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyString);
        }
    }

}
