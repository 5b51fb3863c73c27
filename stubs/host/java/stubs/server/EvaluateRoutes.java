package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.message;
import static stubs.server.StubServer.ok;

/**
 * Stand-in for the app server's trip evaluations, in memory: the tags of an order (level 0 for a
 * good trip, 1 for a poor one) and the one evaluation each order may get (level, content, photos).
 */
public class EvaluateRoutes {
    /** Evaluations by order id: orderNumber, level, content and photos (a list of byte[]). */
    public final Map<String, Map<String, Object>> evaluations = new LinkedHashMap<>();
    private final List<Map<String, Object>> tags = new ArrayList<>();
    private final OrderRoutes orders;

    EvaluateRoutes(OrderRoutes orders) {
        this.orders = orders;
        for (String good : new String[]{"Clean car", "Smooth ride", "Easy to find"}) {
            addTag(good, 0);
        }
        for (String poor : new String[]{"Dirty inside", "Low fuel", "Hard to find"}) {
            addTag(poor, 1);
        }
    }

    private void addTag(String content, int level) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("content", content);
        tag.put("level", level);
        tags.add(tag);
    }

    void register(StubServer server) {
        server.route("evaluate/tags", r -> {
            synchronized (orders) {
                return orders.orders.containsKey(r.param("orderId")) ? ok(tags) : fail("404", "no such order");
            }
        });
        server.route("evaluate/submit", r -> {
            synchronized (orders) {
                String orderId = r.param("orderId");
                Map<String, Object> order = orders.orders.get(orderId);
                if (order == null || !order.get("orderNumber").equals(r.param("orderNumber"))) {
                    return fail("404", "no such order");
                }
                if (evaluations.containsKey(orderId)) {
                    return message("order " + order.get("orderNumber") + " is evaluated already");
                }
                int level;
                try {
                    level = Integer.parseInt(r.param("level"));
                } catch (NumberFormatException e) {
                    level = 0;
                }
                if (level < 1 || level > 5) {
                    return fail("400", "level must be 1 to 5");
                }
                List<byte[]> photos = new ArrayList<>();
                for (StubServer.Part part : r.parts("carPics")) {
                    photos.add(part.data);
                }
                Map<String, Object> evaluation = new LinkedHashMap<>();
                evaluation.put("orderNumber", order.get("orderNumber"));
                evaluation.put("level", level);
                evaluation.put("content", r.param("content"));
                evaluation.put("photos", photos);
                evaluations.put(orderId, evaluation);
                System.out.println("server: order " + orderId + " evaluated, level " + level + ", content \""
                        + r.param("content") + "\", " + photos.size() + " photos");
                return ok(evaluation.get("orderNumber"));
            }
        });
    }
}
