/*
 * Tests TYRequestImpl against a local MockWebServer under Robolectric, which supplies Android's
 * Looper and ConnectivityManager. setUp points the shared TYNetworkManager settings at the server
 * and clears the headers, and tearDown resets the language, because both live in process-wide
 * state that would otherwise leak between tests. Synchronous calls are checked through the
 * BizResponse they return; asynchronous ones go through Recorder, whose await idles the main
 * looper so that posted callbacks can run. The server answers queued replies in order, and
 * takeRequest shows what the client actually sent.
 */
package com.tuya.iotapp.network.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tuya.iotapp.network.api.TYNetworkManager;
import com.tuya.iotapp.network.interceptor.LangInterceptor;
import com.tuya.iotapp.network.interceptor.token.AccessTokenInterceptor;
import com.tuya.iotapp.network.response.BizResponse;
import com.tuya.iotapp.network.response.ResultListener;
import com.tuya.iotapp.network.util.ErrorUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Robolectric runs the main looper on the test thread, so a callback posted to it runs only when a
 * test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class TYRequestImplTest {

    public static class Device {
        public String deviceId;
        public String deviceName;
    }

    /** Records the one callback a call gives, and the thread it came on. */
    static class Recorder<T> implements ResultListener<T> {
        T result;
        String errorCode;
        String errorMsg;
        /**
         * Tells await when to stop, and lets a test show that no callback came at all.
         */
        boolean called;
        boolean onMainThread;

        @Override
        public void onSuccess(T bizResult) {
            result = bizResult;
            done();
        }

        @Override
        public void onFailure(String errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
            done();
        }

        private void done() {
            called = true;
            // True only when the callback ran on the thread that owns the main looper, not on an
            // executor thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /** Lets the main looper run the posted callback, waiting at most two seconds. */
        Recorder<T> await() throws InterruptedException {
            // Up to 200 rounds of 10 ms; each round lets the executor threads work, then runs
            // whatever they posted.
            for (int i = 0; i < 200 && !called; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        TYNetworkManager.Companion.setMContext(RuntimeEnvironment.getApplication());
        TYNetworkManager.Companion.setServiceHostUrl(server.url("/").toString());
        // A new map each time, so the client_id that one test adds is not sent by the tests after
        // it.
        TYNetworkManager.Companion.setRequestHeader(new HashMap<>());
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default that another test asserts, whatever language a test set.
        LangInterceptor.INSTANCE.setLang("en");
        server.shutdown();
    }

    private static TYRequestImpl call(String method, Object body) {
        return new TYRequestImpl(new TYRequest(method, "/v1.0/devices", body, null));
    }

    /**
     * Replies are served in the order they are queued, one per request, with status 200 by
     * default.
     */
    private void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void buildsTheCallFromHostPathMethodBodyParamsAndHeaders() throws Exception {
        TYNetworkManager.Companion.getRequestHeader().put("client_id", "app1");
        Map<String, String> params = new HashMap<>();
        // Holds a space and "&", so the path check below proves encoding: "a b&c" arrives as
        // "a+b%26c".
        params.put("name", "a b&c");
        Map<String, Object> body = Collections.singletonMap("device_id", "d1");
        // Needed even though only the outgoing request is checked; with no reply queued, the
        // server would keep the call waiting.
        reply("{\"success\":true,\"result\":true}");

        new TYRequestImpl(new TYRequest("PUT", "/v1.0/devices", body, params)).syncRequest(Boolean.class);

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/v1.0/devices?name=a+b%26c", request.getPath());
        // The body map goes out as JSON with its keys unchanged, so snake_case stays snake_case on
        // the way out.
        assertEquals("{\"device_id\":\"d1\"}", request.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("app1", request.getHeader("client_id"));
        assertEquals("en", request.getHeader("lang"));
    }

    @Test
    public void everyRequestCarriesTheLanguageLastSet() throws Exception {
        LangInterceptor.INSTANCE.setLang("zh");
        reply("{\"success\":true,\"result\":1}");
        call("GET", null).syncRequest(Integer.class);
        assertEquals("zh", server.takeRequest().getHeader("lang"));
    }

    @Test
    public void onlySessionFreeRequestsCarryTheAccessTag() {
        // The fifth argument is sessionRequire, false here; tag(String.class) is OkHttp's lookup
        // of a String tag, giving null when none was set.
        TYRequest request = new TYRequest("GET", "/v1.0/token", null, null, false);
        assertEquals(AccessTokenInterceptor.Companion.getACCESS_TAG(),
                TYRequestImpl.Companion.buildOKHttpRequest(request, "t").tag(String.class));
        request.setSessionRequire(true);
        assertNull(TYRequestImpl.Companion.buildOKHttpRequest(request, "t").tag(String.class));
    }

    @Test
    public void syncRequestParsesTheResultIntoTheClassWithCamelCaseFields() {
        // The result's snake_case keys must land in Device's camelCase fields, and t must arrive
        // as 5.
        reply("{\"success\":true,\"t\":5,\"result\":{\"device_id\":\"d1\",\"device_name\":\"lamp\"}}");
        BizResponse response = call("GET", null).syncRequest(Device.class);
        assertTrue(response.getSuccess());
        assertEquals(5, response.getT());
        Device device = (Device) response.getResult();
        assertEquals("d1", device.deviceId);
        assertEquals("lamp", device.deviceName);
    }

    @Test
    public void syncRequestTurnsEveryFailureIntoAFailedEnvelope() throws Exception {
        // Consumed in this order by the next three calls: a failed envelope, an HTTP 500 and a
        // body that is not JSON.
        reply("{\"success\":false,\"code\":1106,\"msg\":\"permission deny\"}");
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        reply("not json");
        assertFailed("1106", "permission deny", call("GET", null).syncRequest(Device.class));
        assertFailed(ErrorUtil.CommonError.NETWORK_UNKNOWN, call("GET", null).syncRequest(Device.class));
        assertFailed(ErrorUtil.CommonError.JSON_EXCEPTION, call("GET", null).syncRequest(Device.class));
        // getSequenceNumber counts requests on one connection, so 0, 1, 2 show that all three
        // failing calls shared it.
        assertEachCallReusedTheConnection(3);
        server.shutdown();
        // With the server gone the connection is refused, and while the network is up the sync
        // call gives IO_EXCEPTION's fixed code and message.
        assertFailed(ErrorUtil.CommonError.IO_EXCEPTION, call("GET", null).syncRequest(Device.class));
    }

    /** A connection goes back to the pool only once its response is closed. */
    private void assertEachCallReusedTheConnection(int calls) throws InterruptedException {
        for (int i = 0; i < calls; i++) {
            // Request i must be the i-th on its connection, so any call that opened a new
            // connection breaks the chain.
            assertEquals(i, server.takeRequest().getSequenceNumber());
        }
    }

    private static void assertFailed(ErrorUtil.CommonError error, BizResponse response) {
        assertFailed(error.getErrorCode(), error.getErrorMsg(), response);
    }

    private static void assertFailed(String code, String msg, BizResponse response) {
        assertFalse(response.getSuccess());
        assertEquals(code, String.valueOf(response.getCode()));
        assertEquals(msg, response.getMsg());
    }

    @Test
    public void asyncRequestHandsTheEnvelopeToTheMainThread() throws Exception {
        reply("{\"success\":true,\"t\":7,\"result\":{\"device_id\":\"d1\"}}");
        Recorder<BizResponse> recorder = new Recorder<>();
        call("GET", null).asyncRequest(recorder);
        recorder.await();
        assertTrue(recorder.onMainThread);
        assertEquals(7, recorder.result.getT());
        assertEquals("{\"device_id\":\"d1\"}", String.valueOf(recorder.result.getResult()));
    }

    @Test
    public void asyncRequestParsesTheTypedResult() throws Exception {
        reply("{\"success\":true,\"result\":{\"device_id\":\"d1\"}}");
        Recorder<Device> recorder = new Recorder<>();
        call("POST", Collections.singletonMap("a", 1)).asyncRequest(Device.class, recorder);
        assertEquals("d1", recorder.await().result.deviceId);
        assertTrue(recorder.onMainThread);
    }

    @Test
    public void asyncRequestListParsesEveryItem() throws Exception {
        // The result is an array; each element becomes its own Device, and the list keeps their
        // order.
        reply("{\"success\":true,\"result\":[{\"device_id\":\"d1\"},{\"device_id\":\"d2\"}]}");
        Recorder<List<Device>> recorder = new Recorder<>();
        call("GET", null).asyncRequestList(Device.class, recorder);
        List<Device> devices = recorder.await().result;
        assertEquals(Arrays.asList("d1", "d2"), Arrays.asList(devices.get(0).deviceId, devices.get(1).deviceId));
    }

    @Test
    public void asyncFailuresReachOnFailure() throws Exception {
        reply("{\"success\":false,\"code\":1106,\"msg\":\"permission deny\"}");
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        reply("{broken");
        assertAsyncFailure("1106", "permission deny");
        assertAsyncFailure(ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorCode(), ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorMsg());
        assertAsyncFailure(ErrorUtil.CommonError.JSON_EXCEPTION.getErrorCode(), ErrorUtil.CommonError.JSON_EXCEPTION.getErrorMsg());
        // Shows that the asynchronous failure paths close their responses too.
        assertEachCallReusedTheConnection(3);
        server.shutdown();

        Recorder<Device> refused = new Recorder<>();
        call("GET", null).asyncRequest(Device.class, refused);
        assertEquals(ErrorUtil.CommonError.IO_EXCEPTION.getErrorCode(), refused.await().errorCode);
        // The async message carries the connection error's own text, so only a fragment is
        // checked, and the full text is shown if the check fails.
        assertTrue(refused.errorMsg, refused.errorMsg.contains("Failed to connect"));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow now reports no active network, so the refused connection is
        // reported as NETWORK_UNKNOWN; this comes last because every later failure in the test
        // would read as offline too.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertAsyncFailure(ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorCode(), ErrorUtil.CommonError.NETWORK_UNKNOWN.getErrorMsg());
    }

    private void assertAsyncFailure(String code, String msg) throws InterruptedException {
        Recorder<Device> recorder = new Recorder<>();
        call("GET", null).asyncRequest(Device.class, recorder);
        recorder.await();
        assertEquals(code, recorder.errorCode);
        assertEquals(msg, recorder.errorMsg);
        assertTrue(recorder.onMainThread);
    }

    @Test
    public void onDestroyCancelsTheRunningCallWithNoCallback() throws Exception {
        // setHeadersDelay holds the reply for one second, so the call is still running when
        // onDestroy comes.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":{}}").setHeadersDelay(1, TimeUnit.SECONDS));
        Recorder<BizResponse> recorder = new Recorder<>();
        TYRequestImpl request = call("GET", null);
        request.asyncRequest(recorder);
        // Waits until the server has the request, so onDestroy cancels a call that is already in
        // flight.
        server.takeRequest();
        request.onDestroy();
        // Longer than the delay, so an uncancelled call would have finished and posted its
        // callback by now.
        Thread.sleep(1500);
        recorder.await();
        // A cancelled call reaches neither listener method, not even onFailure.
        assertFalse(recorder.called);
    }
}
