/*
 * Flutter host activity that wires native services around the Flutter UI. onCreate registers the
 * custom PYCmdMsg message type with the IM client and binds the Aiui service client.
 * configureFlutterEngine initialises the Flutter bridge. onDestroy unbinds before the activity
 * goes away, pairing each bind with an unbind.
 */
package com.fendalor.paiyin;

import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.rong.imlib.RongCoreClient;

import client.AiuiServiceClient;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, so the type is known whenever this activity is alive to receive
        // messages.
        RongCoreClient.getInstance().registerMessageType(PYCmdMsg.class);
        AiuiServiceClient.getInstance().bind(this);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Needs the FlutterEngine, so it runs here rather than in onCreate.
        AiuiFlutterUtil.getInstance().init(this, flutterEngine);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, matching the bind in onCreate.
        AiuiServiceClient.getInstance().unbind(this);
        super.onDestroy();
    }
}
