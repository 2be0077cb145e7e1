/*
 * Holds the method, path, body and query parameters of one API call, plus whether the call needs a
 * session and which host it targets. The host is read from TYNetworkManager when the object is
 * built, so later changes there do not affect it unless setServerHostUrl is called. getRequestURL
 * combines that host with the query parameters only, and TYRequestImpl's request builder adds the
 * path separately.
 */
package com.tuya.iotapp.network.request;

import com.tuya.iotapp.common.utils.L;
import com.tuya.iotapp.network.api.TYNetworkManager;
import com.tuya.iotapp.network.manager.IotApiUrlManager;

import java.util.Map;

public final class TYRequest implements IRequest {

    private final String method;
    private final String path;
    private final Object body;
    private final Map<String, String> params;
    /**
     * Defaults to true; false makes TYRequestImpl attach AccessTokenInterceptor's ACCESS_TAG to
     * the OkHttp request.
     */
    private boolean sessionRequire = true;
    private String serverHostUrl;

    public TYRequest(String method, String path, Object body, Map<String, String> params) {
        this.method = method;
        this.path = path;
        this.body = body;
        this.params = params;

        serverHostUrl = TYNetworkManager.Companion.getServiceHostUrl();

    }

    public TYRequest(String method, String path, Object body, Map<String, String> params, boolean sessionRequire) {
        this(method, path, body, params);
        this.sessionRequire = sessionRequire;

        L.Companion.d("TYRequest", "  second constructor " + sessionRequire + " ");
    }

    public boolean getSessionRequire() {
        return sessionRequire;
    }

    public void setSessionRequire(boolean sessionRequire) {
        this.sessionRequire = sessionRequire;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Object getBody() {
        return body;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Returns the same field as getSessionRequire.
     */
    public boolean isSessionRequire() {
        return sessionRequire;
    }

    public String getServerHostUrl() {
        return serverHostUrl;
    }

    public void setServerHostUrl(String serverHostUrl) {
        this.serverHostUrl = serverHostUrl;
    }

    @Override
    public String getRequestURL() {
        return IotApiUrlManager.Companion.getUrlWithQueryString(true, serverHostUrl, params);
    }
}
