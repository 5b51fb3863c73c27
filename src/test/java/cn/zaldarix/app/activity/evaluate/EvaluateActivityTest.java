/*
 * Drives the order evaluation screen against a stub server. Each test seeds a fresh finished
 * order, opens the screen with its id and number, and waits for the start-up dialog to close. It
 * then works the star rating, the tag flow, the text box, the photo grid and the submit or close
 * buttons. Results are read from the server's stored evaluation map, from toasts, and from the
 * order-detail intent the screen starts before finishing. Server answers arrive asynchronously, so
 * the main looper is idled in polling loops.
 */
package cn.zaldarix.app.activity.evaluate;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.order.OrderDetailActivity;
import cn.zaldarix.app.manager.AppActivityManager;
import stubs.host.MediaStoreProvider;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {
    /**
     * Incremented in every setUp so each test evaluates a new order, e.g. 5000 with number EV5000,
     * then 5001 with EV5001; stored evaluations are keyed by this id, so tests never read each
     * other's.
     */
    private static int nextOrder = 5000;
    private StubServer server;
    private MediaStoreProvider mediaStore;
    private String orderId;
    private String orderNumber;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // An order detail left open by another test would take the order id instead of a new screen.
        for (Activity open; (open = AppActivityManager.getInstance().findActivity(OrderDetailActivity.class)) != null; ) {
            AppActivityManager.getInstance().removeActivity(open);
        }
        // Registered before any screen opens so photo() can map the capture intent's output Uri to
        // a real file.
        mediaStore = MediaStoreProvider.register();
        orderId = String.valueOf(nextOrder++);
        orderNumber = "EV" + orderId;
        // The order exists on the server before open(), so the screen's start-up load finds it in
        // the finished state.
        server.orders.addOrder(orderId, orderNumber, "C1", "finished");
    }

    private Activity open() throws Exception {
        // Both extras are checked later: orderId in the detail intent and the stored evaluation,
        // orderNumber in the repeat-evaluation toast and the detail screen's number field.
        Intent intent = new Intent().putExtra("orderId", orderId).putExtra("orderNumber", orderNumber);
        Activity activity = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
        // getLatestDialog is dereferenced at once, so the screen must show a dialog on start;
        // returning only after it hides means the start-up load has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of idling the main looper and sleeping 20 ms, so about 4 s before
        // giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop so a timeout fails the test instead of returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads each tag view's label in child order; every child is cast to TextView.
     */
    private static List<String> tags(Activity activity) {
        TagFlowLayout layout = activity.findViewById(R.id.id_flowlayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Taps a cell of the photo grid and lets the camera write the bytes. */
    private void photo(Activity activity, int cell, String bytes) throws Exception {
        GridView grid = activity.findViewById(R.id.gv_pics);
        // The item click at position cell is what makes the screen start the image capture intent
        // for a result.
        grid.performItemClick(null, cell, cell);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent's EXTRA_OUTPUT Uri is resolved to the file the provider backs, and
        // the given text is written there as the camera would write a picture.
        File file = mediaStore.fileOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(file.toPath(), bytes.getBytes(StandardCharsets.UTF_8));
        // RESULT_OK with no data intent: the screen must read the picture from the Uri it chose
        // itself, so tapping an already filled cell replaces that cell's photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Thread.sleep(2);
    }

    private void assertOrderDetailOpened(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // since the previous check.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderId, next.getStringExtra("orderId"));
        // Starting the detail screen must be followed by finishing this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingShowsTagsOfItsLevel() throws Exception {
        Activity activity = open();
        RatingBar stars = activity.findViewById(R.id.rb_stars);
        List<String> poor = Arrays.asList("Dirty inside", "Low fuel", "Hard to find");
        List<String> good = Arrays.asList("Clean car", "Smooth ride", "Easy to find");
        // Ratings alternate between levels so every change must rebuild the tags: 1 to 3 show the
        // poor set, 4 and 5 the good set.
        for (int rating : new int[]{1, 4, 2, 5, 3}) {
            stars.setRating(rating);
            assertEquals("rating " + rating, rating <= 3 ? poor : good, tags(activity));
        }
        // A rating of 0 is not kept: the bar reads back 1 and the poor tags stay shown.
        stars.setRating(0);
        assertEquals(1f, stars.getRating(), 0f);
        assertEquals(poor, tags(activity));
    }

    @Test
    public void submitSendsRatingTagsTextAndPhotosThenOpensOrderDetail() throws Exception {
        Activity activity = open();
        ((RatingBar) activity.findViewById(R.id.rb_stars)).setRating(4);
        TagFlowLayout layout = activity.findViewById(R.id.id_flowlayout);
        // Tapping 2 then 0 selects the third and first good tags; tapping 1 twice selects and then
        // deselects the second, so only two tags are sent.
        layout.getChildAt(2).performClick();
        layout.getChildAt(0).performClick();
        layout.getChildAt(1).performClick();
        layout.getChildAt(1).performClick();
        ((EditText) activity.findViewById(R.id.et_content)).setText("Seat was wet");
        // Three captures into two cells: the third goes into cell 0 again and replaces the first
        // photo, yet the grid still counts three, one more than the photos kept.
        photo(activity, 0, "first");
        photo(activity, 1, "second");
        photo(activity, 0, "first again");
        assertEquals(3, ((GridView) activity.findViewById(R.id.gv_pics)).getAdapter().getCount());

        activity.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> server.evaluations.evaluations.containsKey(orderId));
        Map<String, Object> stored = server.evaluations.evaluations.get(orderId);
        assertEquals(4, stored.get("level"));
        // Selected tags come out in tag order, not tap order, followed by the typed text, all
        // joined with the full-width comma '，' rather than an ASCII comma.
        assertEquals("Clean car，Easy to find，Seat was wet", stored.get("content"));
        Set<String> photos = new HashSet<>();
        // Photos are stored as raw byte arrays; comparing them as a set leaves upload order
        // unchecked.
        for (Object bytes : (List<?>) stored.get("photos")) {
            photos.add(new String((byte[]) bytes, StandardCharsets.UTF_8));
        }
        assertEquals(new HashSet<>(Arrays.asList("first again", "second")), photos);
        waitFor(activity::isFinishing);
        assertOrderDetailOpened(activity);
    }

    @Test
    public void contentWithoutTextDropsTheLastCommaAndARepeatGetsTheServerMessage() throws Exception {
        Activity activity = open();
        ((RatingBar) activity.findViewById(R.id.rb_stars)).setRating(2);
        TagFlowLayout layout = activity.findViewById(R.id.id_flowlayout);
        // Two poor tags and no text: the content ends with the last tag, without a trailing
        // separator.
        layout.getChildAt(0).performClick();
        layout.getChildAt(1).performClick();
        activity.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> server.evaluations.evaluations.containsKey(orderId));
        assertEquals("Dirty inside，Low fuel", server.evaluations.evaluations.get(orderId).get("content"));
        assertEquals(2, server.evaluations.evaluations.get(orderId).get("level"));

        // A second screen for the same order, which the server already holds an evaluation for.
        Activity again = open();
        ((RatingBar) again.findViewById(R.id.rb_stars)).setRating(5);
        again.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal text is shown as a toast, the screen stays open, and the first
        // evaluation's level 2 is not overwritten.
        assertEquals("order " + orderNumber + " is evaluated already", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(2, server.evaluations.evaluations.get(orderId).get("level"));
    }

    @Test
    public void aRatingChangeDropsTheOldRatingsTags() throws Exception {
        Activity activity = open();
        RatingBar stars = activity.findViewById(R.id.rb_stars);
        // The tag picked at rating 5 belongs to the good set; switching to 2 rebuilds the tags and
        // drops that selection, so the content sent is empty.
        stars.setRating(5);
        ((TagFlowLayout) activity.findViewById(R.id.id_flowlayout)).getChildAt(0).performClick();
        stars.setRating(2);
        activity.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> server.evaluations.evaluations.containsKey(orderId));
        assertEquals(2, server.evaluations.evaluations.get(orderId).get("level"));
        assertEquals("", server.evaluations.evaluations.get(orderId).get("content"));
        // the answer is taken here, not by a later test's looper
        waitFor(activity::isFinishing);
    }

    @Test
    public void closeOpensOrderDetailOrPostsTheOrderToTheOpenOne() throws Exception {
        Activity activity = open();
        // With no order detail registered, closing starts one with this order id and finishes.
        activity.findViewById(R.id.iv_close_page).performClick();
        assertOrderDetailOpened(activity);

        // A detail screen is set up first, so the next evaluation screen finds one already open
        // when it closes.
        ActivityController<OrderDetailActivity> detail = Robolectric.buildActivity(OrderDetailActivity.class).setup();
        Activity second = open();
        second.findViewById(R.id.iv_close_page).performClick();
        // Nothing is started; the open detail screen receives the order instead, and its number is
        // polled for because it is set through the looper.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
        TextView number = detail.get().findViewById(R.id.tv_order_number);
        waitFor(() -> orderNumber.equals(number.getText().toString()));
        // Destroyed here so this detail screen does not outlive the test.
        detail.destroy();
    }

    @Test
    public void submitBeforeRatingSendsNothing() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.btn_commit).performClick();
        // Ten fixed rounds of idling and 20 ms sleeps give a request time to reach the server
        // before asserting that none did.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(server.evaluations.evaluations.containsKey(orderId));
        assertFalse(activity.isFinishing());
    }
}
