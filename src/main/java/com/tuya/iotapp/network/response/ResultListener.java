package com.tuya.iotapp.network.response;

/**
 * Receives the outcome of one asynchronous request: the parsed result, or an error code and
 * message.
 */
public interface ResultListener<T> {
    /**
     * 请求成功
     */
    void onSuccess(T bizResult);

    /**
     * 请求失败
     */
    void onFailure(String errorCode, String errorMsg);
}
