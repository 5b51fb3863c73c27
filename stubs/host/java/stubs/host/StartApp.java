package stubs.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as "am start" does on a device: starts the stub server, launches the
 * activity given in -Dstart.activity with the string extras in -Dstart.extras ("key=value;..."),
 * taps the views named in -Dstart.clicks ("id,id"; a tap that starts another activity moves on to
 * it, unless it ends at once, when its result goes back to the screen that asked; "id#n" taps the
 * n-th item or child of the view, "id=value" types the value or sets a rating; a camera request is
 * answered by CameraStandIn), prints the visible views of the screen and saves it as a PNG
 * (-Dstart.output).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        CameraStandIn.install();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("cn.zaldarix.app", System.getProperty("start.activity")));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            if (pair.contains("=")) {
                // Every extra goes in as a String, unlike am start, whose typed options can also
                // pass ints, booleans, longs and other types.
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity activity = launch(intent);
        for (String id : System.getProperty("start.clicks", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            String name = id.split("[#=]")[0];
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", "cn.zaldarix.app"));
            System.out.println("tap " + id);
            if (id.contains("=") && view instanceof android.widget.RatingBar) {
                ((android.widget.RatingBar) view).setRating(Float.parseFloat(id.substring(id.indexOf('=') + 1)));
            } else if (id.contains("=")) {
                ((TextView) view).setText(id.substring(id.indexOf('=') + 1));
            } else if (id.contains("#") && view instanceof android.widget.AdapterView) {
                int n = Integer.parseInt(id.substring(id.indexOf('#') + 1));
                ((android.widget.AdapterView<?>) view).performItemClick(null, n, n);
            } else if (id.contains("#")) {
                ((ViewGroup) view).getChildAt(Integer.parseInt(id.substring(id.indexOf('#') + 1))).performClick();
            } else {
                view.performClick();
            }
            settle();
            printToast();
            org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (CameraStandIn.answer(activity, next)) {
                settle();
            } else if (next != null) {
                Activity started = launch(next);
                printToast();
                if (!started.isFinishing()) {
                    // The activity left behind is never paused or stopped here, unlike on a
                    // device, where starting another activity moves it through onPause and onStop
                    // onto the back stack.
                    activity = started;
                } else if (request.requestCode >= 0) {
                    // Ended once set up: as on a device, its result goes back to the activity that asked, which stays.
                    shadowOf(activity).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
                    settle();
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen of " + activity.getClass().getName() + ":");
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        String output = System.getProperty("start.output", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + output);
    }

    private static Activity launch(Intent intent) throws InterruptedException {
        ActivityController<? extends Activity> controller;
        try {
            // The intent must name its class; am start and the system can also resolve an implicit
            // intent through intent filters, but here an intent without a component fails on
            // getComponent().
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no such activity: " + intent.getComponent().getClassName());
        }
        settle();
        return controller.get();
    }

    private static void printToast() {
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
            System.out.println("toast \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
            org.robolectric.shadows.ShadowToast.reset();
        }
    }

    /** Lets the main looper run the answers that arrive over the network for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                // a view id that has no name
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append('"');
            if (view instanceof EditText && text.getText().length() == 0 && text.getHint() != null) {
                line.append(" hint \"").append(text.getHint()).append('"');
            }
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
