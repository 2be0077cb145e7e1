package com.tuya.iotapp.network.request;

/**
 * A request that can tell the URL it is sent to.
 */
public interface IRequest {
    /**
     * 请求地址
     */
    String getRequestURL();
}
