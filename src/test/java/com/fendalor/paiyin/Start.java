/*
 * A command-line driver that runs one Robolectric session around the app. Standard input lines
 * become Dart calls, and the app's replies are printed. main runs the nested Session test through
 * JUnitCore, so the Robolectric runner builds the Android environment before AppHost is created.
 */
package com.fendalor.paiyin;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity under Robolectric with the Flutter stand-in as the Dart side: each line of standard input
 * is a Dart method call ("openAiui dev-1", "weakUp", "voiceWeakUp 1", "voiceSpeak 你好", "closeAiui"), and each
 * call the app makes back to Dart is printed, until the input ends.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(Session.class));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 0 only if the session finished without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void run() throws Exception {
            AppHost host = new AppHost();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Splits at the first space: "voiceSpeak 你好" calls voiceSpeak with the string
                // argument "你好", and a line with no space passes null.
                int space = line.indexOf(' ');
                host.call(space < 0 ? line : line.substring(0, space), space < 0 ? null : line.substring(space + 1));
                // Prints the app's calls until one second passes with none.
                print(host, 1000);
            }
            // Once input ends, waits up to two quiet seconds for late replies before stopping.
            print(host, 2000);
            host.stop();
        }

        private static void print(AppHost host, long quietMillis) throws InterruptedException {
            MethodCall call;
            while ((call = host.next(quietMillis)) != null) {
                // A null argument prints as "null"; trim only removes the trailing space left when
                // the argument prints as empty.
                System.out.println((call.method + " " + call.arguments).trim());
            }
        }
    }
}
