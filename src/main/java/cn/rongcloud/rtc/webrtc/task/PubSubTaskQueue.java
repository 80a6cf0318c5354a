/*
 * Runs pub/sub jobs on one daemon thread, strictly one after another. offerTask wraps each
 * PubSubTask in a TaskRunner and appends it to an unbounded blocking queue. The worker loop takes
 * entries until it meets a StopTask. clearTask cancels entries that have not started. stop sets
 * the shared volatile flag, cancels what is waiting and queues the StopTask, so afterStop runs on
 * the worker after any running task ends.
 */
package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A single worker thread that runs PubSubTasks one after another, in the order offered.
 */
public class PubSubTaskQueue {

    private static final String TAG = "PubSubTaskQueue";

    /**
     * Holds both TaskRunner and StopTask entries; only the worker thread takes from it.
     */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread worker;
    /**
     * Volatile because offerTask reads it on caller threads while stop sets it.
     */
    private volatile boolean stopped;

    public PubSubTaskQueue() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "RTCPubSubTask");
        // As a daemon, the worker does not keep the process alive if stop is never called.
        worker.setDaemon(true);
        worker.start();
    }

    private void loop() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; a StopTask is the only way out.
                continue;
            }
            if (task instanceof StopTask) {
                ((StopTask) task).run();
                // Returning ends the thread, so any entry still queued after the StopTask never
                // runs.
                return;
            }
            // A callback that throws is logged here so that one bad task does not kill the worker
            // and strand every later task.
            try {
                task.run();
            } catch (RuntimeException e) {
                FinLog.e(TAG, "task failed: " + e);
            }
        }
    }

    public void offerTask(final PubSubTask task) {
        if (task == null) {
            return;
        }
        // After stop, a task is dropped without a callback, so its caller never hears back.
        if (stopped) {
            FinLog.e(TAG, "offerTask after stop, task dropped");
            return;
        }
        tasks.offer(new TaskRunner(task));
    }

    /**
     * Drops the tasks not started yet; their callbacks get CANCEL_OPERATOR.
     */
    public void clearTask() {
        List<Runnable> dropped = new ArrayList<>();
        // drainTo empties the queue in one call; the task the worker is already running is not in
        // it and runs to completion.
        tasks.drainTo(dropped);
        for (Runnable runnable : dropped) {
            if (runnable instanceof TaskRunner) {
                ((TaskRunner) runnable).task.onFailed(RTCErrorCode.CANCEL_OPERATOR);
            } else {
                // A drained StopTask is put back at the tail so that clearing the queue does not
                // lose a pending stop.
                tasks.offer(runnable);
            }
        }
    }

    /**
     * Lets the running task finish, drops the waiting ones, then runs afterStop on the worker
     * thread and ends it.
     */
    public void stop(Runnable afterStop) {
        // A second call is ignored, and its afterStop never runs.
        if (stopped) {
            return;
        }
        stopped = true;
        // Clearing before queuing the StopTask means the waiting tasks get CANCEL_OPERATOR rather
        // than being silently left behind the stop.
        clearTask();
        tasks.offer(new StopTask(afterStop));
    }

    private static final class TaskRunner implements Runnable {
        final PubSubTask task;

        TaskRunner(PubSubTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }

    private static final class StopTask implements Runnable {
        private final Runnable afterStop;

        StopTask(Runnable afterStop) {
            this.afterStop = afterStop;
        }

        @Override
        public void run() {
            if (afterStop != null) {
                afterStop.run();
            }
        }
    }
}
