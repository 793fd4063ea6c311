/*
 * Bounds one network operation with a deadline: the scheduler calls cancel when it fires, and
 * check fails once the deadline has passed or after cancel. It is meant for try-with-resources.
 */
package net.alriro.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Owns one transfer deadline and disconnects the attached connection when it passes. */
final class NetworkTransfer implements AutoCloseable {
    private final long deadlineNanos;
    private final ScheduledFuture<?> deadline;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    NetworkTransfer(ScheduledExecutorService scheduler, long timeoutMillis) {
        // nanoTime is not affected by wall-clock changes.
        deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        deadline = scheduler.schedule(this::cancel, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    void attach(HttpURLConnection attached) throws IOException {
        connection = attached;
        // Rechecked after storing, because a cancel that ran first found no connection to
        // disconnect.
        if (cancelled) {
            attached.disconnect();
            throw new IOException("network_error");
        }
        check();
    }

    void check() throws IOException {
        if (cancelled || System.nanoTime() >= deadlineNanos) throw new IOException("network_error");
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    @Override
    public void close() {
        // Stops the timer, then cancel disconnects, so close only after finishing with the
        // connection.
        deadline.cancel(false);
        cancel();
    }
}
