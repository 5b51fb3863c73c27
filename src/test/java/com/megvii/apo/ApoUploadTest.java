/*
 * Exercises the crash path and TaskScheduler. After LivenessManager init and two starts, a crash
 * handed to the default uncaught handler must reach the handler installed earlier exactly once, be
 * stored by CrashReporter, and be uploaded to the stub liveness server on the scheduler's next
 * pass, after which the stored reports are empty. The second test adds three tasks and checks that
 * a task that throws does not stop the others or its own later runs. The process-wide default
 * handler is restored after each test.
 */
package com.megvii.apo;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.megvii.apo.schedule.Task;
import com.megvii.apo.schedule.TaskScheduler;
import com.megvii.meglive_sdk.LivenessManagerTest;
import com.megvii.meglive_sdk.manager.LivenessManager;
import com.megvii.meglive_sdk.util.CrashReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApoUploadTest {
    /**
     * This is the process-wide handler from before the test; restoring it keeps a handler
     * installed here from leaking into later tests.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Waits up to two seconds for the scheduler's thread. */
    private static void await(AtomicInteger value, int atLeast) throws InterruptedException {
        // This runs 80 rounds of 25 ms and returns early once the value is reached; it never fails
        // on timeout.
        for (int i = 0; i < 80 && value.get() < atLeast; i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void aCrashAfterARepeatedStartIsSavedOnceForwardedOnceAndUploaded() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        server.face.addKey("app-key", "app-secret");
        // A camera is needed for start; default CameraInfo is enough here.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LivenessManagerTest.Events events = new LivenessManagerTest.Events();
        LivenessManager.getInstance().init(app, LivenessManagerTest.bizToken(server, app, "still"), events);
        // This waits for the "start" entry and the init result.
        LivenessManagerTest.awaitEvents(events, 2);
        final List<Throwable> forwarded = new ArrayList<>();
        // Installed after init and before start, this becomes the handler that the crash handler
        // forwards to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                forwarded.add(e);
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LivenessManager.getInstance().start(events);
        // A retried verification starts again; the handler set before the first start stays the previous one.
        LivenessManager.getInstance().start(events);

        // The count of reports already on the server, so the check counts only this crash.
        int before = server.liveness.crashReports.size();
        IllegalStateException crash = new IllegalStateException("preview lost");
        // Calling the current default handler directly simulates the crash without ending the
        // thread. A single entry in forwarded shows that two starts still forward the crash only
        // once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), forwarded);
        // The scheduler's next pass (its minute timer on a device) runs the upload task.
        TaskScheduler.getInstance().start();
        // This waits until the server has a new report and the local store is empty, with the same
        // 2 s limit as await.
        for (int i = 0; i < 80 && (server.liveness.crashReports.size() == before || CrashReporter.getReports(app).length > 0); i++) {
            Thread.sleep(25);
        }
        assertEquals(before + 1, server.liveness.crashReports.size());
        assertTrue(server.liveness.crashReports.get(before).contains("IllegalStateException: preview lost"));
        assertEquals(0, CrashReporter.getReports(app).length);
    }

    @Test
    public void theSchedulerRunsDueTasksAndKeepsThemThoughOneFails() throws Exception {
        final AtomicInteger failing = new AtomicInteger();
        final AtomicInteger everyPass = new AtomicInteger();
        final AtomicInteger hourly = new AtomicInteger();
        // The two interval-0 tasks run on both passes, while the interval-60 task runs on the
        // first pass only. failing reaching 2 shows that a task which throws is kept and does not
        // block the tasks after it.
        TaskScheduler.getInstance().addTask(new Task(0, new Task.Job() {
            @Override
            public void execute() {
                failing.incrementAndGet();
                throw new IllegalStateException("upload failed");
            }
        })).addTask(new Task(0, new Task.Job() {
            @Override
            public void execute() {
                everyPass.incrementAndGet();
            }
        })).addTask(new Task(60, new Task.Job() {
            @Override
            public void execute() {
                hourly.incrementAndGet();
            }
        })).start();
        // The second start runs only after the first pass has been seen, so the two passes do not
        // overlap.
        await(everyPass, 1);
        TaskScheduler.getInstance().start();
        await(everyPass, 2);
        assertEquals(2, everyPass.get());
        assertEquals(2, failing.get());
        assertEquals(1, hourly.get());
    }
}
