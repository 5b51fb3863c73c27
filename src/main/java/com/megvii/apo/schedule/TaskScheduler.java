/*
 * Runs a singleton set of tasks again and again on one background HandlerThread. Tasks queued with
 * addTask go into the pending list and run on the next pass. After running, they move to the tasks
 * list, where isDue decides whether they join pending again. start posts periodicTask, which runs
 * a pass. It then posts itself again after the interval, as long as setInterval left a non-zero
 * interval. The expired list is scratch space used to remove entries from the other two lists.
 */
package com.megvii.apo.schedule;

import android.os.Handler;
import android.os.HandlerThread;

import com.megvii.apo.util.Logger;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TaskScheduler {

    private Handler handler;

    //执行周期(分钟)
    private long intervalMinutes;

    private CopyOnWriteArrayList<Task> tasks;

    /**
     * Holds both newly added tasks and due tasks that are waiting for execution in the current
     * pass.
     */
    private CopyOnWriteArrayList<Task> pending;

    private CopyOnWriteArrayList<Task> expired;

    private HandlerThread thread;


    /**
     * Runs on the handler thread. With an interval of 0 it stops after one pass, so start runs the
     * tasks just once.
     */
    private Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            runTasks();
            if (intervalMinutes > 0) {
                // intervalMinutes is a long, so the product is computed in long; since setInterval
                // only stores 1, the delay is 60000 ms.
                handler.postDelayed(periodicTask, 60 * 1000 * intervalMinutes);
            }
        }
    };

    private TaskScheduler() {
        init();
    }

    public static final class Holder {
        /**
         * The JVM builds the instance when Holder is first used, which is the first getInstance
         * call.
         */
        private static final TaskScheduler INSTANCE = new TaskScheduler();
    }

    public static final TaskScheduler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Calling it again replaces all three lists, dropping any queued tasks, and starts a new
     * thread for the handler.
     */
    public void init() {
        try {
            tasks = new CopyOnWriteArrayList<Task>();
            pending = new CopyOnWriteArrayList<Task>();
            expired = new CopyOnWriteArrayList<Task>();
            thread = new HandlerThread("di");
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Throwable t) {
            Logger.printError(t);
        }
    }


    /**
     * 开启(非0)或关闭(0)周期执行,开启时间隔为1分钟
     *
     * @param minutes 非0开启,0关闭
     */
    public TaskScheduler setInterval(long minutes) {
        // Any non-zero value becomes 1, so setInterval(15) still repeats every minute.
        this.intervalMinutes = minutes != 0 ? 1 : 0;
        return this;
    }

    public void start() {
        handler.post(periodicTask);
    }

    private void runTasks() {
        try {
            expired.clear();
            Task task;

            //从任务列表中查询到期的任务
            if (tasks.size() > 0) {
                Iterator<Task> it = tasks.iterator();
                while (it.hasNext()) {
                    task = it.next();
                    if (isDue(task)) {
                        expired.add(task);
                        pending.add(task);
                    }
                }
            }

            //从任任务列表中移除到期的任务
            synchronized (tasks) {
                // Due tasks are taken out of tasks so that each one sits in only one list while it
                // waits and runs.
                tasks.removeAll(expired);
            }
            if (pending.isEmpty()) {
                return;
            }

            //执行到期的任务
            expired.clear();
            Iterator<Task> it = pending.iterator();
            while (it.hasNext()) {
                task = it.next();
                // The time is stamped before and after the job. The later stamp is what isDue
                // measures next, so a task's interval counts from when its job finished.
                task.setLastRunTime(System.currentTimeMillis());
                // A failing job is logged and kept; the other due tasks still run in this pass.
                try {
                    task.getJob().execute();
                } catch (Throwable t) {
                    Logger.printError(t);
                }
                expired.add(task);
                task.setLastRunTime(System.currentTimeMillis());
                // Each executed task goes back to tasks, so it is checked on every later pass and
                // runs again once it is due.
                tasks.add(task);
            }
            synchronized (pending) {
                // Removes only the tasks run in this pass.
                pending.removeAll(expired);
            }
        } catch (Throwable t) {
            Logger.printError(t);
        }

    }

    /**
     * 根据任务需要执行的间隔与任务上次执行的时间判断任务执行是否到期
     */
    private boolean isDue(Task task) {
        // With a 5-minute interval and a last run 4 minutes ago, 240000 < 300000, so the task is
        // not yet due.
        long msDiff = System.currentTimeMillis() - task.getLastRunTime();
        long intervalMs = task.getIntervalMinutes() * 60L * 1000;
        return intervalMs <= msDiff;
    }

    public TaskScheduler addTask(Task task) {
        try {
            // The task goes straight to pending, so it runs on the next pass without a due check.
            pending.add(task);
        } catch (Throwable t) {
            Logger.printError(t);
        }
        return this;
    }

}
