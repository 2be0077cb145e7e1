/*
 * Runs one HTTP request asynchronously and turns its outcome into a single success or failure
 * callback on a ResultListener. run() builds an OkHttp request from the TYRequest and tag, then
 * enqueues it with this object as the callback, so onFailure or onResponse runs later on an OkHttp
 * thread. A successful body is parsed into a BizResponse, and onSuccessResponse either hands it to
 * the subclass's onParser or reports its code and message as a failure. Transport and parsing
 * errors are mapped to ErrorUtil codes. onSuccess and onFail post to the handler when one is set,
 * and otherwise call the listener on the current thread.
 */
package com.tuya.iotapp.network.request;

import android.os.Handler;

import com.tuya.iotapp.common.utils.L;
import com.tuya.iotapp.jsonparser.api.JsonParser;
import com.tuya.iotapp.network.api.TYNetworkManager;
import com.tuya.iotapp.network.http.TYNetworkConfig;
import com.tuya.iotapp.network.response.BizResponse;
import com.tuya.iotapp.network.response.ResultListener;
import com.tuya.iotapp.network.util.ErrorUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Subclasses supply only onParser, which decides what object a successful BizResponse becomes.
 */
public abstract class RequestTask<T> implements Runnable, Callback {
    public static final String TAG = "RequestTask";

    private ResultListener<T> listener;
    private TYRequest params;
    /**
     * When null, callbacks run directly on the OkHttp callback thread; otherwise they are posted
     * to this handler.
     */
    private Handler handler;
    /**
     * Set as the OkHttp request tag, which is what TYRequestImpl.cancelAll matches when it cancels
     * this call.
     */
    private String tagRequest;

    public RequestTask(Handler handler, String tagRequest, TYRequest params, ResultListener<T> listener) {
        this.params = params;
        this.listener = listener;
        this.handler = handler;
        this.tagRequest = tagRequest;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final ResultListener<T> getListener() {
        return listener;
    }

    public final void setListener(ResultListener<T> listener) {
        this.listener = listener;
    }

    public final TYRequest getParams() {
        return params;
    }

    public final void setParams(TYRequest params) {
        this.params = params;
    }

    public final String getTagRequest() {
        return tagRequest;
    }

    public final void setTagRequest(String tagRequest) {
        this.tagRequest = tagRequest;
    }

    /**
     * The error is logged even when no listener is set.
     */
    public final void onFail(final String errorCode, final String errorMessage) {
        if (this.listener != null) {
            if (handler == null) {
                listener.onFailure(errorCode, errorMessage);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because setListener(null) may run between posting and
                        // execution; the field is read when the runnable runs, not captured when
                        // it is posted.
                        if (listener != null) {
                            listener.onFailure(errorCode, errorMessage);
                        }
                    }
                });
            }
        }
        L.Companion.d(TAG, "errorCode: " + errorCode + " errorMessage: " + errorMessage);
    }

    public final void onSuccess(final T bizResult) {
        if (this.listener != null) {
            if (handler == null) {
                listener.onSuccess(bizResult);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSuccess(bizResult);
                        }
                    }
                });
            }
        }
    }

    /**
     * Called only for responses whose success flag is true, and its return value goes straight to
     * onSuccess.
     */
    public abstract T onParser(BizResponse bizResponse);

    @Override
    public void run() {
        onRequest();
    }

    public final void onRequest() {
        L.Companion.d(TAG, "onRequest " + (params != null ? params.getSessionRequire() : null));
        Request request = TYRequestImpl.Companion.buildOKHttpRequest(params, tagRequest);
        TYNetworkConfig.Companion.getSOkHttpClient().newCall(request).enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String errorMessage = e.getMessage();
        // Cancelled calls end silently, so a cancel never reaches the listener as a failure.
        if (call.isCanceled()) {
            return;
        }
        // ErrorUtil derives both the code and the user-facing message from the exception message,
        // using the application context.
        onFail(ErrorUtil.Companion.getErrorCode(TYNetworkManager.Companion.getMContext(), errorMessage),
                ErrorUtil.Companion.checkNetwork(TYNetworkManager.Companion.getMContext(), errorMessage));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // With no listener, the body is closed unread and nothing is reported.
        if (listener == null) {
            response.close();
            return;
        }
        if (call.isCanceled()) {
            response.close();
            return;
        }
        L.Companion.d(TAG, "onResponse : " + response.isSuccessful());
        ErrorUtil.CommonError error;
        if (response.isSuccessful()) {
            try {
                ResponseBody body = response.body();
                if (body == null) {
                    onFail(ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorCode(),
                            ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorMsg());
                    L.Companion.d(TAG, "onResponse body is null");
                    return;
                }
                // string() reads the whole body and closes it, so this path needs no separate
                // close.
                String bodyString = body.string();
                L.Companion.d(TAG, "onResponse body: " + bodyString);
                // Runs inside the try, so an exception thrown while parsing the JSON or inside
                // onParser is reported as JSON_EXCEPTION.
                onSuccessResponse(JsonParser.Companion.parseAny(bodyString, BizResponse.class));
                return;
            } catch (SocketTimeoutException e) {
                error = ErrorUtil.CommonError.READ_RESPONSE_TIMEOUT;
            } catch (Exception e) {
                error = ErrorUtil.CommonError.JSON_EXCEPTION;
            }
        } else {
            // Non-2xx statuses are not parsed: the body is discarded and the failure is reported
            // as NETWORK_UNKNOWN.
            response.close();
            error = ErrorUtil.CommonError.NETWORK_UNKNOWN;
        }

        onFail(error.getErrorCode(), error.getErrorMsg());
    }

    public final void onSuccessResponse(BizResponse bizResponse) {
        // A well-formed response can still be a business failure; for example, success false with
        // code 500 is delivered as onFailure("500", msg).
        if (bizResponse.getSuccess()) {
            onSuccess(onParser(bizResponse));
        } else {
            onFail(String.valueOf(bizResponse.getCode()), bizResponse.getMsg());
        }
    }
}
