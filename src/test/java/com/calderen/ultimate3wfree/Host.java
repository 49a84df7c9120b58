package com.calderen.ultimate3wfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, for the tests and the example: launches ActivityPlay and runs its main thread. */
final class Host {
    private Host() {
    }

    /** Launches the activity as the launcher does and waits for the first-run unpack. */
    static ActivityController<ActivityPlay> launch() throws InterruptedException {
        Engine.calls.clear();
        ActivityController<ActivityPlay> play = Robolectric.buildActivity(ActivityPlay.class).setup();
        // Returns only once the unpack has cleared bWaitOnCreate, and times out if it never does.
        waitFor(() -> !ActivityPlay.bWaitOnCreate);
        return play;
    }

    static MyRenderer renderer(ActivityPlay activity) {
        // myRenderer is private, so it is read by reflection.
        return ReflectionHelpers.getField(activity, "myRenderer");
    }

    /** The GL thread's part once the surface is there: the renderer, ready, with no result pending. */
    static MyRenderer drawing(ActivityPlay activity) {
        MyRenderer renderer = renderer(activity);
        // Runs the first change and frame so that init and any pending results are used up.
        // Clearing afterwards leaves each test only its own calls.
        renderer.onSurfaceChanged(NoGL.GL, 320, 240);
        renderer.onDrawFrame(NoGL.GL);
        Engine.calls.clear();
        return renderer;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's messages until done holds, for 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // counted in sleeps, since this package's clock is Robolectric's and stands still
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A server on 127.0.0.1 that answers each path with its own text ("/42" with "42") once answer opens. */
    static HttpServer serve(final CountDownLatch answer) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            try {
                // Each request blocks until answer reaches zero, so a latch of 0 answers at once.
                answer.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the request is still answered.
                Thread.currentThread().interrupt();
            }
            // The path without its leading slash becomes the body.
            byte[] body = exchange.getRequestURI().getPath().substring(1).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}
