/*
 * Keeps orders and cars in insertion-ordered maps, read and written only under the instance lock,
 * starting with car C1 and running order 1001, whose records list addOrder and order/type append
 * to. order/current returns the last order in insertion order whose status isn't finished;
 * order/query keeps orders whose fields, as text, equal every request parameter, so a request
 * without parameters gets all orders; remote/first, second and third log each call's parameters
 * and answer the count so far.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

/** The app server's orders and cars, and the three remote calls, held in memory. */
public class OrderRoutes {
    public final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> cars = new LinkedHashMap<>();
    public final Map<String, List<Map<String, String>>> remoteCalls = new LinkedHashMap<>();

    OrderRoutes() {
        addCar("C1", "Model E", "京A12345");
        addOrder("1001", "ZX20261215001", "C1", "running");
    }

    public synchronized Map<String, Object> addOrder(String orderId, String orderNumber, String carId, String status) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderId", orderId);
        order.put("orderNumber", orderNumber);
        order.put("carId", carId);
        order.put("status", status);
        order.put("type", "0");
        order.put("records", new ArrayList<String>());
        record(order, "created");
        orders.put(orderId, order);
        return order;
    }

    public synchronized Map<String, Object> addCar(String carId, String name, String license) {
        Map<String, Object> car = new LinkedHashMap<>();
        car.put("carId", carId);
        car.put("name", name);
        car.put("license", license);
        cars.put(carId, car);
        return car;
    }

    @SuppressWarnings("unchecked")
    private static void record(Map<String, Object> order, String event) {
        ((List<String>) order.get("records")).add(event);
    }

    void register(StubServer server) {
        server.route("order/detail", r -> {
            synchronized (this) {
                Map<String, Object> order = orders.get(r.param("orderId"));
                return order == null ? fail("404", "no such order") : ok(order);
            }
        });
        server.route("order/current", r -> {
            synchronized (this) {
                Map<String, Object> current = null;
                for (Map<String, Object> order : orders.values()) {
                    if (!"finished".equals(order.get("status"))) {
                        current = order;
                    }
                }
                return current == null ? fail("404", "no current order") : ok(current);
            }
        });
        server.route("order/type", r -> {
            synchronized (this) {
                Map<String, Object> order = orders.get(r.param("orderId"));
                if (order == null) {
                    return fail("404", "no such order");
                }
                order.put("type", r.param("type"));
                record(order, "type " + r.param("type"));
                return ok(order);
            }
        });
        server.route("order/record", r -> {
            synchronized (this) {
                Map<String, Object> order = orders.get(r.param("orderId"));
                return order == null ? fail("404", "no such order") : ok(order.get("records"));
            }
        });
        server.route("order/query", r -> {
            synchronized (this) {
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> order : orders.values()) {
                    boolean matches = true;
                    for (Map.Entry<String, String> param : r.params.entrySet()) {
                        matches &= param.getValue().equals(String.valueOf(order.get(param.getKey())));
                    }
                    if (matches) {
                        found.add(order);
                    }
                }
                return ok(found);
            }
        });
        server.route("car/detail", r -> {
            synchronized (this) {
                Map<String, Object> car = cars.get(r.param("carId"));
                return car == null ? fail("404", "no such car") : ok(car);
            }
        });
        for (String name : new String[]{"first", "second", "third"}) {
            server.route("remote/" + name, r -> {
                synchronized (this) {
                    List<Map<String, String>> calls = remoteCalls.computeIfAbsent(name, k -> new ArrayList<>());
                    calls.add(new LinkedHashMap<>(r.params));
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("call", name);
                    data.put("count", calls.size());
                    data.put("params", r.params);
                    return ok(data);
                }
            });
        }
    }
}
