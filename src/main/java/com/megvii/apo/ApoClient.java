/*
 * Uploads saved crash reports in the background. start() registers one task with TaskScheduler,
 * and its job posts each file CrashReporter left as a multipart body to the server's crash_upload
 * path, deleting the file once the answer counts as success. getInstance must run first so the
 * context is set, and each later call swaps in the newest application context. A report that fails
 * stays on disk and is tried again on a later pass.
 */
package com.megvii.apo;

import android.content.Context;
import android.os.Build;

import com.megvii.apo.net.HttpClient;
import com.megvii.apo.net.MultipartBuilder;
import com.megvii.apo.schedule.Task;
import com.megvii.apo.schedule.TaskScheduler;
import com.megvii.apo.util.Logger;
import com.megvii.meglive_sdk.util.ConfigStore;
import com.megvii.meglive_sdk.util.CrashReporter;

import java.io.File;

/**
 * Uploads the crash reports that CrashReporter saved: a task on TaskScheduler sends each one to the
 * liveness server and deletes those the server accepts.
 */
public class ApoClient {
    private static ApoClient instance;

    private Context context;
    /**
     * Makes start() add the task once, however often it is called.
     */
    private boolean started;

    private ApoClient() {
    }

    /** The one instance, working with the application context it was last given. */
    public static synchronized ApoClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApoClient();
        }
        // Keeps the application context so the long-lived singleton holds on to no screen.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Schedules the upload once; it runs now and then on every pass of the scheduler. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        TaskScheduler.getInstance().addTask(new Task(0, new Task.Job() {
            @Override
            public void execute() {
                uploadReports();
            }
        })).setInterval(1).start();
    }

    private void uploadReports() {
        HttpClient client = new HttpClient(context);
        for (File report : CrashReporter.getReports(context)) {
            try {
                MultipartBuilder builder = new MultipartBuilder();
                builder.addField("package", context.getPackageName());
                builder.addField("model", Build.MODEL);
                builder.addFile("report", report);
                // The multipart bytes are passed to post as a UTF-8 string, together with the
                // headers from the same builder.
                String answer = client.post(ConfigStore.getServerUrl() + "faceid/v3/sdk/crash_upload",
                        new String(builder.toByteArray(), "UTF-8"), builder.getHeaders(), null);
                // A file is deleted only when the answer counts as success, so a refused report
                // stays for the next pass; a failed delete is only logged, and that file is sent
                // again.
                if (client.isSuccess(answer) && !report.delete()) {
                    Logger.print("not deleted: " + report);
                }
            } catch (Exception e) {
                Logger.printError(e);
            }
        }
    }
}
