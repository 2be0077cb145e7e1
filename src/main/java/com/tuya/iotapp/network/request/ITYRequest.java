/*
 * Contract for running one prepared request: either blocking and returning the raw BizResponse, or
 * asynchronously handing a raw BizResponse, one object of a given class, or a list of them to a
 * listener.
 */
package com.tuya.iotapp.network.request;

import com.tuya.iotapp.network.response.BizResponse;
import com.tuya.iotapp.network.response.ResultListener;

import java.util.List;

public interface ITYRequest {
    /**
     * 同步请求
     */
    <T> BizResponse syncRequest(Class<T> clazz);

    /**
     * 异步请求
     */
    void asyncRequest(ResultListener<BizResponse> listener);

    /**
     * 异步请求
     */
    <T> void asyncRequest(Class<T> clazz, ResultListener<T> listener);

    /**
     * 异步请求，根据列表数据响应
     */
    <T> void asyncRequestList(Class<T> clazz, ResultListener<List<T>> listener);

}
