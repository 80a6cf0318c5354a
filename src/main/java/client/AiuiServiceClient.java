/*
 * Keeps one process-wide connection to the voice service. bind creates the service and binds to
 * it. The connection callback casts the binder to ServiceApi and routes recorded frames back into
 * that service's writeAudio. getService then returns it until a disconnect or unbind clears it,
 * and it returns null before the connection completes, so callers must check the result.
 */
package client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.fendalor.paiyin.service.MainService;

import api.ServiceApi;
import record.RecordListener;

/**
 * Binds MainService in this process and holds its binder; the recorder's frames go on to the voice service.
 */
public class AiuiServiceClient {
    private static final String TAG = "AiuiServiceClient";
    private static final AiuiServiceClient mInstance = new AiuiServiceClient();
    private ServiceApi service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            // The plain cast works only because the service runs in this process. A binder proxy
            // from another process would throw ClassCastException here.
            final ServiceApi api = (ServiceApi) binder;
            api.setRecordListener(new RecordListener() {
                @Override
                public void onRecord(byte[] data) {
                    api.writeAudio(data);
                }
            });
            // The field is assigned only after the record listener is in place, so any caller that
            // sees the service also has its frames forwarded.
            service = api;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            service = null;
        }
    };

    private AiuiServiceClient() {
    }

    public static AiuiServiceClient getInstance() {
        return mInstance;
    }

    public boolean bind(Context context) {
        return context.bindService(new Intent(context, MainService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        context.unbindService(connection);
        // The field is cleared here because the framework does not call onServiceDisconnected for
        // an explicit unbindService.
        service = null;
    }

    public ServiceApi getService() {
        return service;
    }
}
