/*
 * Carries the outcome of an asynchronous call as a pair of data and error code, where any non-null
 * code marks failure. TemporaryResult is the holder that a producer fills with setAndNotify. A
 * consumer either polls it with getResult or blocks in waitForGetResult. The static create methods
 * build holders that are either still open or already completed. A holder may be bound to one
 * thread: set wakes it through the monitor if it is already waiting, and otherwise with an unpark
 * permit that waitForGetResult later clears.
 */
package cn.rongcloud.rtc.base;

import java.util.concurrent.locks.LockSupport;

public class AsyncResult<T> {

    private T data;
    private RTCErrorCode errorCode;

    public AsyncResult() {
    }

    public AsyncResult(T data, RTCErrorCode errorCode) {
        this.data = data;
        this.errorCode = errorCode;
    }

    public static TemporaryResult create(Thread thread) {
        return new TemporaryResult(thread, null);
    }

    /**
     * initialError is what getResult returns before any set, but it does not mark the holder done,
     * so waitForGetResult still blocks until a real set.
     */
    public static TemporaryResult create(Thread thread, RTCErrorCode initialError) {
        return new TemporaryResult(thread, initialError);
    }

    public static <T> TemporaryResult<T> create() {
        return new TemporaryResult<T>(null, null);
    }

    public static TemporaryResult create(RTCErrorCode errorCode) {
        TemporaryResult result = new TemporaryResult(null, null);
        // A null code would complete the holder as a success, so UnknownError replaces it and this
        // factory always yields a failed result.
        result.setAndNotify(errorCode == null ? RTCErrorCode.UnknownError : errorCode);
        return result;
    }

    public static <T> TemporaryResult<T> create(T data) {
        TemporaryResult<T> result = new TemporaryResult<T>(null, null);
        result.setAndNotify(data);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> AsyncResult<T> convert(AsyncResult<?> result) {
        // The cast is unchecked and the data is not inspected, so a mismatched T only shows up
        // where the caller later reads it as T.
        return new AsyncResult<T>((T) result.data, result.errorCode);
    }

    public boolean isFailed() {
        // Success depends only on the code, so null data with a null code still counts as success.
        return errorCode != null;
    }

    public T getData() {
        return data;
    }

    public RTCErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AsyncResult{data=" + data + ", errorCode=" + errorCode + '}';
    }

    public static class TemporaryResult<T> {
        private final Thread waiter;
        private boolean done;
        /**
         * Becomes true once the bound thread enters waitForGetResult; from then on set relies on
         * notifyAll instead of unpark.
         */
        private boolean waiting;
        /**
         * Records that set issued an unpark to the bound thread, so waitForGetResult knows a
         * leftover permit may exist.
         */
        private boolean permitGiven;
        /**
         * Volatile so that getResult, which takes no lock, sees the value last written by set.
         */
        private volatile AsyncResult<T> result;

        private TemporaryResult(Thread waiter, RTCErrorCode initialError) {
            this.waiter = waiter;
            this.result = new AsyncResult<T>(null, initialError);
        }

        public void setAndNotify(T data) {
            set(new AsyncResult<T>(data, null));
        }

        /**
         * A null code means success without data.
         */
        public void setAndNotify(RTCErrorCode errorCode) {
            set(new AsyncResult<T>(null, errorCode));
        }

        /**
         * Wakes the registered thread: through the monitor when it waits in waitForGetResult,
         * otherwise with LockSupport.unpark, for a thread that parks itself.
         */
        private synchronized void set(AsyncResult<T> value) {
            result = value;
            done = true;
            if (waiter != null && !waiting) {
                LockSupport.unpark(waiter);
                permitGiven = true;
            }
            notifyAll();
        }

        public AsyncResult<T> getResult() {
            return result;
        }

        /**
         * Blocks until a value or an error is set.
         */
        public synchronized AsyncResult<T> waitForGetResult() {
            // Only the thread given at construction gets the permit bookkeeping; any other caller
            // just waits on the monitor.
            boolean registered = waiter == Thread.currentThread();
            if (registered) {
                waiting = true;
            }
            boolean interrupted = false;
            // Looping on done covers spurious wakeups, and an interrupt is only recorded before
            // waiting resumes, so this call returns only after a set.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (registered && permitGiven) {
                // The result was set before this thread started waiting: drop the unpark permit
                // so that it cannot end a later park of this thread.
                permitGiven = false;
                // parkNanos uses up the pending permit and returns at once; if no permit is left,
                // it returns after at most one microsecond.
                LockSupport.parkNanos(this, 1000L);
            }
            if (interrupted) {
                // Restores the interrupt status that was swallowed while waiting.
                Thread.currentThread().interrupt();
            }
            return result;
        }
    }
}
