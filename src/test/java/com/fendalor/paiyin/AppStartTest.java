/*
 * Smoke tests of app start-up: the method channel exists, calls on it are answered, MainService is
 * bound, and a failing call does not stop the next one from being served.
 */
package com.fendalor.paiyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import client.AiuiServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchSetsUpChannelAndBindsService() {
        AppHost host = new AppHost();
        assertNotNull(AiuiFlutterUtil.getInstance().channel);
        // callApp returns true here even though openAiui has not been called.
        assertTrue(host.dart.callApp(AppHost.CHANNEL, "voiceWeakUp", 0));
        assertNotNull(AiuiServiceClient.getInstance().getService());
        host.stop();
    }

    @Test
    public void failingCallIsAnsweredAndTheNextOneServed() throws Exception {
        AppHost host = new AppHost();
        host.call("weakUp", null);
        // weakUp before openAiui fails; the app reports it as an "error" call whose argument
        // begins with the method name and a space.
        assertTrue(host.next("error").arguments.toString().startsWith("weakUp "));
        host.call("openAiui", "dev-1");
        assertEquals(Boolean.TRUE, host.next("aiuiCanUse").arguments);
        host.stop();
    }
}
