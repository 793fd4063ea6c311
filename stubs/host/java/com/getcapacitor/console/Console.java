/*
 * Part of the Capacitor stand-in (see README.md): a console that plays the web layer. It starts
 * MainActivity under Robolectric (WebLayer), prints the plugins that the bridge loaded, then reads
 * lines from a file or standard input:
 *
 *   Plugin.method {json}     send a call and wait until it settles or the app waits on the device
 *   &Plugin.method {json}    send a call without waiting
 *   @result cancel | @result ok FILE        answer the oldest activity started for a result
 *   @permission grant [NAME...] | @permission deny    answer the oldest permission request
 *   @gallery FILE            add FILE as an image to the device's media store and print its id
 *   # comment
 *
 * Each settlement prints "Plugin.method resolve {json}" or "Plugin.method reject {json}"; a call
 * unsettled after 30 s prints "Plugin.method timeout". Started activities and permission requests
 * print as they happen. At the end it waits for running calls (30 s at most), then destroys the
 * activity.
 */
package com.getcapacitor.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

public final class Console {
    private static final long WAIT_MILLIS = 30_000;

    /** Usage: Console [FILE]; without FILE, or with -, it reads standard input. */
    public static void main(String[] args) {
        // Real images are decoded only in Robolectric's native graphics mode.
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        System.setProperty("console.calls", args.length > 0 ? args[0] : "-");
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric leaves a non-daemon thread behind, so the exit is explicit.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric sandbox that the console runs in. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void play() throws Exception {
            String source = System.getProperty("console.calls", "-");
            try (BufferedReader input = new BufferedReader(source.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(source))) {
                new Console().play(input);
            }
        }
    }

    private final WebLayer web = new WebLayer();
    private final ShadowActivity device = shadowOf(web.activity);
    /** Every call sent, and the calls sent to be waited for that have not settled yet. */
    private final List<WebLayer.Call> sent = new ArrayList<>();
    private final List<WebLayer.Call> waiting = new ArrayList<>();
    private final Deque<ShadowActivity.IntentForResult> results = new ArrayDeque<>();
    private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Deque<ShadowActivity.PermissionsRequest> permissions = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest lastPermission;
    /** Counts what the app has asked of the device, so a wait can stop when it asks again. */
    private int deviceRequests;

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void play(BufferedReader input) throws Exception {
        print("loaded " + String.join(" ", web.activity.getBridge().getPlugins().keySet()));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int asked = deviceRequests;
            // A call line waits for its own call; a device answer for the calls that it may unblock.
            List<WebLayer.Call> awaited = new ArrayList<>();
            try {
                if (line.startsWith("@")) {
                    answer(line.split("\\s+", 3));
                    awaited.addAll(waiting);
                } else {
                    send(line, awaited);
                }
            } catch (Exception error) {
                print("console error " + error);
            }
            settle(awaited, () -> deviceRequests > asked);
        }
        settle(sent, () -> false);
        web.destroy();
    }

    private void send(String line, List<WebLayer.Call> awaited) throws Exception {
        boolean wait = !line.startsWith("&");
        if (!wait) line = line.substring(1).trim();
        String[] parts = line.split("\\s+", 2);
        int dot = parts[0].indexOf('.');
        if (dot < 0) throw new IllegalArgumentException("Expected Plugin.method {json}: " + line);
        JSObject options = new JSObject(parts.length > 1 ? parts[1] : "{}");
        WebLayer.Call call = web.send(parts[0].substring(0, dot), parts[0].substring(dot + 1), options,
            (settled, resolved, data) -> print(settled.name + (resolved ? " resolve " : " reject ") + data));
        sent.add(call);
        if (wait) {
            waiting.add(call);
            awaited.add(call);
        }
    }

    /**
     * Runs the app, printing what it starts or asks for, until the awaited calls settle or
     * interrupted holds (the app waits on the device); past 30 s they print as timed out.
     */
    private void settle(List<WebLayer.Call> awaited, BooleanSupplier interrupted) {
        boolean finished = web.idleUntil(() -> {
            observe();
            return awaited.stream().allMatch(WebLayer.Call::settled) || interrupted.getAsBoolean();
        }, WAIT_MILLIS);
        if (!finished) {
            for (WebLayer.Call call : awaited) if (!call.settled()) print(call.name + " timeout");
            waiting.removeAll(awaited);
        }
        waiting.removeIf(WebLayer.Call::settled);
    }

    private void observe() {
        for (ShadowActivity.IntentForResult started; (started = web.nextStartedForResult()) != null; ) {
            results.add(started);
            forResult.add(started.intent);
            print("activity " + describe(started.intent));
            deviceRequests++;
        }
        for (Intent started; (started = web.nextStarted()) != null; ) {
            if (!forResult.remove(started)) print("activity " + describe(started));
        }
        ShadowActivity.PermissionsRequest request = device.getLastRequestedPermission();
        if (request != null && request != lastPermission) {
            lastPermission = request;
            permissions.add(request);
            print("permissions " + String.join(" ", request.requestedPermissions));
            deviceRequests++;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()))
            .append(" type=").append(intent.getType())
            .append(" data=").append(intent.getData());
        if (intent.getFlags() != 0) text.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }
        }
        return text.toString();
    }

    private void answer(String[] words) throws Exception {
        switch (words[0]) {
            case "@result": {
                ShadowActivity.IntentForResult started = results.poll();
                if (started == null) throw new IllegalStateException("No activity waits for a result");
                web.answerActivity(started, words[1].equals("cancel") ? null : new File(words[2]).getAbsoluteFile());
                return;
            }
            case "@permission": {
                ShadowActivity.PermissionsRequest request = permissions.poll();
                if (request == null) throw new IllegalStateException("No permission request waits");
                List<String> granted = !words[1].equals("grant") ? Collections.emptyList()
                    : words.length > 2 ? Arrays.asList(words[2].split("\\s+")) : Arrays.asList(request.requestedPermissions);
                web.answerPermissions(request, granted);
                return;
            }
            case "@gallery":
                print("gallery " + web.addToGallery(new File(words[1]).getAbsoluteFile()));
                return;
            default:
                throw new IllegalArgumentException("Unknown device answer " + words[0]);
        }
    }
}
