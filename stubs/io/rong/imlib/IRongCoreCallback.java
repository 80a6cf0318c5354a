// Stand-in for the IM client SDK's callbacks (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class IRongCoreCallback {

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(IRongCoreEnum.CoreErrorCode e);
    }

    public abstract static class SyncCallback<T> extends ResultCallback<T> {
    }

    public interface ISendMessageCallback {
        default void onAttached(Message message) {}

        void onSuccess(Message message);

        void onError(Message message, IRongCoreEnum.CoreErrorCode errorCode);
    }
}
