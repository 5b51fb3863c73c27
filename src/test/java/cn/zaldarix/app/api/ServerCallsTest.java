/*
 * Calls OrderService and RemoteApiImpl directly against StubServer. Each reply goes into an
 * Answer, a ResponseCallback that keeps either the result string or the error code and body. Tests
 * add cars and orders to the server, fire requests, then poll each Answer while idling the main
 * looper, and parse the JSON the server sends back.
 */
package cn.zaldarix.app.api;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import cn.zaldarix.app.activity.http.ResponseCallback;
import cn.zaldarix.app.api.impl.OrderService;
import cn.zaldarix.app.api.impl.RemoteApiImpl;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OrderService's and RemoteApiImpl's calls against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private StubServer server;
    private final OrderService orders = new OrderService();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    /**
     * result and error stay null until a callback arrives; await() stops as soon as either is set.
     */
    static class Answer implements ResponseCallback {
        String result;
        int errorCode;
        String error;

        @Override
        public void onResult(String result) {
            this.result = result;
        }

        @Override
        public void onData(int errorCode, byte[] bytes) {
            this.errorCode = errorCode;
            // The error body is decoded with the platform default charset.
            this.error = new String(bytes);
        }

        /**
         * Polls up to 300 times with a 10 ms sleep (about 3 s), then returns either way. A timeout
         * shows up as null fields in the caller's assertions.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 300 && result == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Test
    public void orderCallsReachTheServerWithTheirParameters() throws Exception {
        server.orders.addCar("C7", "Van", "沪B77777");
        // Of the two orders on car C7, only 7002 is "running", and it is the one
        // requestCurrentOrder must return.
        server.orders.addOrder("7001", "N7001", "C7", "finished");
        server.orders.addOrder("7002", "N7002", "C7", "running");

        Answer detail = new Answer();
        orders.requestOrderDetail(RuntimeEnvironment.getApplication(), "7001", detail);
        assertEquals("N7001", new JSONObject(detail.await().result).getString("orderNumber"));

        Answer current = new Answer();
        orders.requestCurrentOrder(RuntimeEnvironment.getApplication(), current);
        assertEquals("7002", new JSONObject(current.await().result).getString("orderId"));

        Answer type = new Answer();
        orders.requestOrderTypeOne(RuntimeEnvironment.getApplication(), "7001", type);
        assertEquals("1", new JSONObject(type.await().result).getString("type"));

        Answer record = new Answer();
        orders.requestOrderRecord(RuntimeEnvironment.getApplication(), "7001", record);
        JSONArray records = new JSONArray(record.await().result);
        // This runs after requestOrderTypeOne for the same order. It expects the last record to be
        // "type 1", so moving the type call changes this result.
        assertEquals("type 1", records.getString(records.length() - 1));

        Map<String, String> query = new HashMap<>();
        query.put("carId", "C7");
        query.put("status", "finished");
        Answer found = new Answer();
        // Both filters must apply: only 7001 is finished on C7, so exactly one order comes back.
        orders.requestOrderWithParams(RuntimeEnvironment.getApplication(), query, found);
        JSONArray list = new JSONArray(found.await().result);
        assertEquals(1, list.length());
        assertEquals("7001", list.getJSONObject(0).getString("orderId"));

        Answer car = new Answer();
        orders.requestCarDetail(RuntimeEnvironment.getApplication(), "C7", car);
        assertEquals("沪B77777", new JSONObject(car.await().result).getString("license"));
    }

    @Test
    public void unknownOrderOrCarTakesTheErrorPath() throws Exception {
        Answer detail = new Answer();
        orders.requestOrderDetail(RuntimeEnvironment.getApplication(), "no-such-order", detail);
        detail.await();
        // On the error path onResult is never called, and the status code and body arrive through
        // onData.
        assertNull(detail.result);
        assertEquals(404, detail.errorCode);
        assertEquals("no such order", detail.error);

        Answer car = new Answer();
        orders.requestCarDetail(RuntimeEnvironment.getApplication(), "no-such-car", car);
        assertEquals("no such car", car.await().error);
    }

    @Test
    public void remoteCallsEachReachTheirOwnEndpoint() throws Exception {
        RemoteApi api = new RemoteApiImpl();
        Map<String, String> param = new HashMap<>();
        param.put("phone", "13800000000");
        Answer first = new Answer();
        // All three requests are sent before any is awaited, so they may be answered in any order.
        // The loop then awaits each in turn.
        api.requestFirst(param, first);
        Answer second = new Answer();
        api.requestSecond(param, second);
        Answer third = new Answer();
        api.requestThird(param, third);
        for (Answer answer : new Answer[]{first, second, third}) {
            JSONObject data = new JSONObject(answer.await().result);
            // Each endpoint echoes the parameters it received; the phone number must reach all
            // three.
            assertEquals("13800000000", data.getJSONObject("params").getString("phone"));
        }
        assertEquals("first", new JSONObject(first.result).getString("call"));
        assertEquals("third", new JSONObject(third.result).getString("call"));
        // The second call's result is not checked by name; instead the server's record of calls to
        // "second" must contain an equal parameter map.
        assertTrue(server.orders.remoteCalls.get("second").contains(param));
    }
}
