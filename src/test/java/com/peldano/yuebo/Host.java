package com.peldano.yuebo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The host's part in tests: a loopback server behind the JVM's HTTP proxy, and the main looper's
 * clock moved while the app's background work lands.
 */
public final class Host {
    /**
     * Has only static helpers.
     */
    private Host() {
    }

    /** Serves each body by its path after the host ("/api/x.php?key=1"); anything else is a 404. */
    public static MockWebServer serve(Map<String, MockResponse> responses) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The map is looked up on every request, so entries put after start() still apply.
                MockResponse response = responses.get(target(request));
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // These JVM-wide properties send plain HTTP through the loopback server, so requests to
        // backend.example reach it for the rest of the run.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Holds every reply until the latch opens. */
    public static void holdReplies(MockWebServer server, CountDownLatch open) {
        Dispatcher byPath = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Waits at most 10 s and then answers anyway; the result of await is not checked.
                open.await(10, TimeUnit.SECONDS);
                return byPath.dispatch(request);
            }
        });
    }

    public static String target(RecordedRequest request) {
        return request.getRequestLine().split(" ")[1].replace("http://backend.example", "");
    }

    /** Runs the main looper until the condition holds, failing after about ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 100 ms and sleeps 30 ms of real time so OkHttp threads
        // can deliver; 300 rounds is 9 s of sleep.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // Checks once more, so running out of rounds fails the test with an assertion.
        assertTrue(condition.getAsBoolean());
    }

    public static void idle(Duration duration) {
        // Moves the paused main looper's clock forward, running every task that falls due.
        shadowOf(getMainLooper()).idleFor(duration);
    }
}
