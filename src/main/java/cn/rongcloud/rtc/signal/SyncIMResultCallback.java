/*
 * Turns an IM core reply, which arrives by callback, into a result a caller can block for.
 * onSuccess and onError each record the outcome through finish and then pass it on to the optional
 * RTC callback, while getResult waits on a one-count latch for that outcome. finish lets only the
 * first outcome through, so a second or late reply neither overwrites the stored result nor
 * reaches the callback again.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class SyncIMResultCallback<T> extends IRongCoreCallback.ResultCallback<byte[]> {
    private static final long TIMEOUT_SECONDS = 30;

    private final IRCRTCResultCallback mCallback;
    private final AsyncResult.TemporaryResult mResult = AsyncResult.create();
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private boolean mFinished;

    SyncIMResultCallback(IRCRTCResultCallback callback, boolean isLocalEcho) {
        mCallback = callback;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        if (!finish(null)) {
            return;
        }
        if (mCallback != null) {
            mCallback.onSuccess();
        }
    }

    @Override
    public void onError(IRongCoreEnum.CoreErrorCode code) {
        RTCErrorCode errorCode = RTCErrorCode.valueOf(code.getValue());
        if (!finish(errorCode)) {
            return;
        }
        if (mCallback != null) {
            mCallback.onFailed(errorCode);
        }
    }

    /**
     * Waits for the IM reply. A reply that never comes (the request was not sent) ends as a
     * parameter error after the timeout.
     */
    public AsyncResult getResult() {
        try {
            mLatch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs after every wait, whether it timed out or not. When a reply has already finished,
        // this call returns false and changes nothing, so the stored reply wins.
        finish(RTCErrorCode.RongRTCCodeParameterError);
        return mResult.getResult();
    }

    private boolean finish(RTCErrorCode errorCode) {
        synchronized (this) {
            if (mFinished) {
                return false;
            }
            mFinished = true;
            if (errorCode == null) {
                mResult.setAndNotify((Object) null);
            } else {
                mResult.setAndNotify(errorCode);
            }
        }
        // Counted down outside the lock. The latch starts at one, so the first finish is the one
        // that releases the waiter.
        mLatch.countDown();
        return true;
    }
}
