/*
 * Tests the refund detail screen, opened with orderId and refundId extras, against StubServer's
 * refund data. open() builds the activity and takes the loading dialog shown during setup. Its
 * dismissal marks that the server has answered. List rows are read by asking the list's adapter
 * for views directly, shifted past any header views. So nothing depends on layout. The last test
 * adds its own rows to the server for refund "S" before opening the screen.
 */
package cn.zaldarix.app.activity.person;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.order.OrderDetailActivity;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WithDrawActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    /**
     * Polls up to 500 times with a 20 ms sleep (about 10 s), idling the main looper each time so
     * callbacks posted to it run. Then it fails with "no answer" if the condition still does not
     * hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", done.getAsBoolean());
    }

    /** Opens the refund and waits until the server answered and the loading is gone. */
    private WithDrawActivity open(String orderId, String refundId) throws InterruptedException {
        Intent intent = new Intent().putExtra("orderId", orderId).putExtra("refundId", refundId);
        WithDrawActivity activity = Robolectric.buildActivity(WithDrawActivity.class, intent).setup().get();
        // Captured right after setup(), so it is the dialog shown while loading; a dialog shown
        // later would replace what getLatestDialog() returns.
        final Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> shadowOf(loading).hasBeenDismissed());
        return activity;
    }

    private static View row(WithDrawActivity activity, int index) {
        ListView list = activity.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        // Adapter positions count the header views, so index 0 is the first refund row. Passing
        // null as convertView inflates a fresh view on every call.
        return adapter.getView(list.getHeaderViewsCount() + index, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRefundAndOpensItsOrder() throws Exception {
        WithDrawActivity activity = open("1001", "R1");
        // These fields are outside the list, so they are looked up from the window's decor view.
        assertEquals("80.5", text(activity.getWindow().getDecorView(), R.id.tv_amount));
        assertEquals("Model E", text(activity.getWindow().getDecorView(), R.id.tv_accountType));
        assertEquals("ZX20261215001", text(activity.getWindow().getDecorView(), R.id.ddbh));
        // The order block is visible when an order id is given; refundWithoutOrderHidesTheOrder
        // expects GONE for an empty id.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout).getVisibility());

        View balance = row(activity, 0);
        assertEquals("Balance", text(balance, R.id.yinhang));
        assertEquals("20.5", text(balance, R.id.price));
        assertEquals("2026-12-14 10:00", text(balance, R.id.time));
        assertEquals("Refunded", text(balance, R.id.state));
        View alipay = row(activity, 1);
        assertEquals("Alipay", text(alipay, R.id.yinhang));
        assertEquals("30.0", text(alipay, R.id.price));
        assertEquals("Refunded", text(alipay, R.id.state));
        assertEquals("2026-12-15 09:30", text(alipay, R.id.suctime));

        // Clicking the order number must start OrderDetailActivity for order "1001" with rentType
        // 1. The default of 0 makes a missing extra fail.
        activity.findViewById(R.id.dingdan).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("orderId"));
        assertEquals(1, next.getIntExtra("rentType", 0));
        // The started intent is used to build the detail screen, which must load the same order
        // number from the server.
        final OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, next).setup().get();
        await(() -> text(order.getWindow().getDecorView(), R.id.tv_order_number).length() > 0);
        assertEquals("ZX20261215001", text(order.getWindow().getDecorView(), R.id.tv_order_number));
        assertEquals("running", text(order.getWindow().getDecorView(), R.id.tv_order_status));
    }

    @Test
    public void unknownRefundShowsNothing() throws Exception {
        WithDrawActivity activity = open("1001", "missing");
        ListView list = activity.findViewById(R.id.listview);
        // For an unknown refund id the screen never sets an adapter or adds headers.
        assertNull(list.getAdapter());
        assertEquals(0, list.getHeaderViewsCount());
    }

    @Test
    public void refundWithoutOrderHidesTheOrder() throws Exception {
        // An empty orderId leaves the order block hidden, but the amount and the first row are
        // still filled.
        WithDrawActivity activity = open("", "R2");
        assertEquals("500.0", text(activity.getWindow().getDecorView(), R.id.tv_amount));
        assertEquals(View.GONE, activity.findViewById(R.id.layout).getVisibility());
        assertEquals("Bank card", text(row(activity, 0), R.id.yinhang));
    }

    @Test
    public void rowTypeFollowsTheAccountTypeAndUnknownCodesFallBack() throws Exception {
        WithDrawActivity activity = open("1001", "R1");
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listview)).getAdapter();
        // These positions are not shifted by the header count, unlike row(): position 1 is the
        // first refund row and has type 0. That matches row 0 having no suctime view while row 1
        // has one.
        assertEquals(0, adapter.getItemViewType(1));
        for (int i = 2; i <= 5; i++) {
            assertEquals(1, adapter.getItemViewType(i));
        }
        assertTrue(row(activity, 0).findViewById(R.id.suctime) == null);
        assertTrue(row(activity, 1).findViewById(R.id.suctime) != null);
        // Row 3 shows the fallback account text, which row 3 must get for an account code the
        // screen does not know.
        assertEquals("Original account", text(row(activity, 3), R.id.yinhang));
    }

    @Test
    public void statusTexts() throws Exception {
        for (String status : new String[]{"1", "2", "3", "4", null}) {
            // Adds two rows per status: one with account code "5" and no success time, and one
            // with code "2" and success time "t1". So rows 2i and 2i + 1 belong to the i-th status
            // in this array.
            server.refunds.addRow("1001", "S", "5", 1, status, "t0", null);
            server.refunds.addRow("1001", "S", "2", 1, status, "t0", "t1");
        }
        WithDrawActivity activity = open("1001", "S");
        // Indexed by the position in the status array. For example, i = 3 is status "4", which
        // expects "Refunded" on both rows, "t1" as the success time and a green line. Status null
        // (i = 4) expects "" on the first row but "Refunded" on the second.
        String[] expected = {"Applied", "Applied", "Refund failed", "Refunded", ""};
        String[] successTimes = {"Within 15 working days", "Within 15 working days", "", "t1", "Within 15 working days"};
        int grey = activity.getResources().getColor(R.color.color_grays);
        int green = activity.getResources().getColor(R.color.green);
        // Has only four entries, so the null-status pair skips the colour checks below.
        int[] lines = {grey, grey, grey, green};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(activity, 2 * i), R.id.state));
            View other = row(activity, 2 * i + 1);
            assertEquals(i == 4 ? "Refunded" : expected[i], text(other, R.id.state));
            assertEquals(successTimes[i], text(other, R.id.suctime));
            if (i < lines.length) {
                // The cast requires the line background to be a plain ColorDrawable; its colour is
                // compared with the resolved resource colour.
                assertEquals(lines[i], ((ColorDrawable) other.findViewById(R.id.line).getBackground()).getColor());
                assertFalse(other.findViewById(R.id.right).getBackground() == null);
            }
        }
    }
}
