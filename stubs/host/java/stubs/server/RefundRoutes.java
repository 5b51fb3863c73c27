/*
 * Groups rows under "orderId/refundId"; a request without orderId looks under "", which finds R2.
 * The detail sums refundPrice as doubles (80.5 for 1001/R1) and adds the order fields only when
 * server.orders holds that order id.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

/**
 * Stand-in for the app server's refunds: held in memory per order id and refund id; the detail
 * adds the order's number, car and type from the server's orders and the total of its rows.
 */
public class RefundRoutes {
    /** Rows of each refund, by "orderId/refundId"; each row has accountType, refundPrice and the rest. */
    public final Map<String, List<Map<String, Object>>> refunds = new LinkedHashMap<>();

    RefundRoutes() {
        addRow("1001", "R1", "5", 20.5, "4", "2026-12-14 10:00", "2026-12-14 10:00");
        addRow("1001", "R1", "1", 30, "4", "2026-12-14 10:00", "2026-12-15 09:30");
        addRow("1001", "R1", "2", 15, "1", "2026-12-14 10:00", null);
        addRow("1001", "R1", "9", 10, "3", "2026-12-14 10:00", null);
        addRow("1001", "R1", "3", 5, null, "2026-12-14 10:00", null);
        addRow("", "R2", "4", 500, "2", "2026-12-13 08:00", null);
    }

    /** Adds a row to the refund of the order (or "" for none); status and times may be null. */
    public synchronized void addRow(String orderId, String refundId, String accountType, double price, String status,
                                    String createTime, String successTime) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("accountType", accountType);
        row.put("refundPrice", price);
        row.put("refundStatus", status);
        row.put("createTime", createTime);
        row.put("successTime", successTime);
        refunds.computeIfAbsent(orderId + "/" + refundId, k -> new ArrayList<>()).add(row);
    }

    void register(StubServer server) {
        server.route("user/refund/detail", r -> {
            synchronized (this) {
                String orderId = r.param("orderId") == null ? "" : r.param("orderId");
                List<Map<String, Object>> rows = refunds.get(orderId + "/" + r.param("refundId"));
                if (rows == null) {
                    return fail("404", "no such refund");
                }
                double total = 0;
                for (Map<String, Object> row : rows) {
                    total += (Double) row.get("refundPrice");
                }
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("totalRefund", total);
                Map<String, Object> order = server.orders.orders.get(orderId);
                if (order != null) {
                    Map<String, Object> car = server.orders.cars.get(order.get("carId"));
                    detail.put("consumerType", order.get("type"));
                    detail.put("orderNumber", order.get("orderNumber"));
                    detail.put("carName", car == null ? null : car.get("name"));
                }
                detail.put("details", rows);
                return ok(detail);
            }
        });
    }
}
