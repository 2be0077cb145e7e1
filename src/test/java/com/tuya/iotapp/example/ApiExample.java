/*
 * Runs the request module end to end against a live API host: it fills the shared settings, sends
 * one synchronous POST, then three asynchronous calls, and prints each outcome. print counts the
 * callbacks still owed in pending, and run keeps idling the main looper until that count reaches
 * zero or about five seconds have passed.
 */
package com.tuya.iotapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tuya.iotapp.jsonparser.api.JsonParser;
import com.tuya.iotapp.network.api.TYNetworkManager;
import com.tuya.iotapp.network.interceptor.LangInterceptor;
import com.tuya.iotapp.network.request.TYRequest;
import com.tuya.iotapp.network.request.TYRequestImpl;
import com.tuya.iotapp.network.response.BizResponse;
import com.tuya.iotapp.network.response.ResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses the module as an app would, against the API host given as -Dapi.host (see README.md).
 * Robolectric hosts Android's classes; the name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExample {

    /**
     * Public camelCase fields, so a result whose snake_case keys are renamed fills them,
     * "device_id" going into deviceId.
     */
    public static class Device {
        public String deviceId;
        public String deviceName;
    }

    /**
     * Raised by print as each listener is made and lowered by each callback, which runs while this
     * test idles the looper.
     */
    private int pending;

    @Test
    public void run() throws Exception {
        // Set before any request is created; System.getProperty gives null when -Dapi.host is
        // missing.
        TYNetworkManager.Companion.setMContext(RuntimeEnvironment.getApplication());
        TYNetworkManager.Companion.setServiceHostUrl(System.getProperty("api.host"));
        // Added to the shared header map, so every later request in this process carries
        // client_id.
        TYNetworkManager.Companion.getRequestHeader().put("client_id", "example-app");
        // Replaces the "lang" value that the shared client's interceptor adds to each request.
        LangInterceptor.INSTANCE.setLang("fr");

        Map<String, Object> device = new HashMap<>();
        device.put("device_id", "d1");
        device.put("device_name", "lamp");
        // A copy of device that differs only in device_id, so the batch body holds two distinct
        // objects.
        Map<String, Object> other = new HashMap<>(device);
        other.put("device_id", "d2");
        // Blocks this thread until the reply arrives; passing Device.class makes the envelope's
        // result a Device.
        BizResponse response = new TYRequestImpl(new TYRequest("POST", "/v1.0/devices", device, null)).syncRequest(Device.class);
        System.out.println("syncRequest: success=" + response.getSuccess() + " result=" + JsonParser.Companion.toJsonString(response.getResult()));

        Map<String, String> params = new HashMap<>();
        params.put("page_no", "1");
        params.put("page_size", "20");
        // The params become the query string in the map's order; without a class, onSuccess
        // receives the whole BizResponse.
        new TYRequestImpl(new TYRequest("GET", "/v1.0/devices", null, params)).asyncRequest(print("asyncRequest"));
        // A list body; asyncRequestList parses the result array into a List of Device.
        new TYRequestImpl(new TYRequest("POST", "/v1.0/devices/batch", Arrays.asList(device, other), null))
                .asyncRequestList(Device.class, print("asyncRequestList"));
        new TYRequestImpl(new TYRequest("GET", "/v2.0/unknown", null, null)).asyncRequest(print("unknown path"));

        // Callbacks arrive on the main thread, whose looper runs here.
        for (int i = 0; i < 500 && pending > 0; i++) {
            // The sleep gives the executor's threads time to finish; idle then runs the callbacks
            // they posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Counts the call as pending as soon as its listener is made, so each request needs exactly
     * one print call, made before the loop starts.
     */
    private <T> ResultListener<T> print(String name) {
        pending++;
        return new ResultListener<T>() {
            @Override
            public void onSuccess(T bizResult) {
                // asyncRequest without a class delivers the envelope, so only its result is
                // printed; typed calls deliver the parsed object itself.
                Object result = bizResult instanceof BizResponse ? ((BizResponse) bizResult).getResult() : bizResult;
                System.out.println(name + ": onSuccess " + JsonParser.Companion.toJsonString(result));
                // Each callback lowers pending once; a call that never answers leaves the loop to
                // stop at its limit.
                pending--;
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                System.out.println(name + ": onFailure code=" + errorCode + " msg=" + errorMsg);
                pending--;
            }
        };
    }
}
