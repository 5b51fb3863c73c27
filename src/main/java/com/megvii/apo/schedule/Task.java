/*
 * Pairs a job with its interval in minutes and the time of its last run, the values TaskScheduler
 * weighs to decide when to call execute again.
 */
package com.megvii.apo.schedule;

/**
 * A job that TaskScheduler runs again each time its interval has passed since its last run.
 */
public class Task {

    public interface Job {
        void execute();
    }

    private final long intervalMinutes;
    private final Job job;
    /**
     * 0 until setLastRunTime records a run.
     */
    private long lastRunTime;

    public Task(long intervalMinutes, Job job) {
        this.intervalMinutes = intervalMinutes;
        this.job = job;
    }

    public long getIntervalMinutes() {
        return intervalMinutes;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public Job getJob() {
        return job;
    }
}
