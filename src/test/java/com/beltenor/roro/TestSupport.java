/*
 * Helpers for Robolectric tests: reaching the application, clearing the local broadcast singleton,
 * driving the main looper until a condition holds, recording local broadcasts, running
 * IntentServices, making repeatable byte arrays, and serving them over HTTP on the loopback
 * address. await underlies finish, which runStartedServices calls for each IntentService the app
 * started, so a whole chain of started services runs to its end. Server keeps a map of bodies and
 * a request counter, shared between the test thread and the server's handler threads.
 */
package com.beltenor.roro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Local broadcasts, the services the app starts, and files served from 127.0.0.1, for the tests.
 */
final class TestSupport {
    /**
     * Size of the prefix a held body sends before waiting: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    static final int HELD_BYTES = 2 * 1024 * 1024;

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh LocalBroadcastManager for each test, so no receiver of an earlier test hears this
     * one's broadcasts.
     */
    static void resetBroadcasts() throws Exception {
        // Clearing the static field makes the next getInstance build a new manager, dropping every
        // receiver that record registered earlier; a missing field throws NoSuchFieldException.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 5 ms, with the looper idled before each check, and the
        // assertion fails with "timed out" once 10 seconds have passed.
        long deadline = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            idle();
        }
    }

    static List<Intent> record(String... actions) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered on the main looper, so read it after idle or
        // await.
        return intents;
    }

    static <T extends IntentService> ServiceController<T> start(Class<T> type, Intent intent) {
        // Flags 0 and start id 1; IntentService hands the intent to its worker thread, which stops
        // the service when done.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Waits until the service has stopped itself, then destroys it as Android would.
     */
    static void finish(ServiceController<? extends IntentService> controller) throws Exception {
        // stopSelf comes from the worker thread, hence polling; destroy then quits that worker,
        // and idle runs whatever it posted.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        idle();
    }

    /**
     * Runs each IntentService that the app has started, one after another, until none is left.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        idle();
        // Services started while an earlier one runs are queued and picked up by later passes;
        // components that are not IntentServices are taken off the queue without running.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                finish(start((Class<IntentService>) type, intent));
            }
        }
    }

    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // Seeding with the length gives the same bytes for the same length on every call.
        new Random(length).nextBytes(data);
        return data;
    }

    /**
     * Serves bodies from memory, counting requests; an unknown path answers 404. A held body
     * sends its first HELD_BYTES, then the rest once its latch is counted down.
     */
    static final class Server implements AutoCloseable {
        /**
         * Counts every request, including those answered 404.
         */
        final AtomicInteger requests = new AtomicInteger();
        /**
         * Each value holds the content type, the data and the latch, which is null for a body sent
         * at once.
         */
        private final Map<String, Object[]> bodies = new ConcurrentHashMap<>();
        private final HttpServer server;

        Server() throws IOException {
            // Port 0 lets the system pick a free port; url reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool keeps a held response from blocking other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                Object[] body = bodies.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] data = (byte[]) body[1];
                CountDownLatch hold = (CountDownLatch) body[2];
                exchange.getResponseHeaders().set("Content-Type", (String) body[0]);
                // The full length is announced up front, so a client sees a complete-length
                // response that stalls partway.
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int split = hold != null ? HELD_BYTES : data.length;
                    out.write(data, 0, split);
                    out.flush();
                    if (hold != null) {
                        // Waits at most 10 seconds; on timeout the rest is sent anyway.
                        hold.await(10, TimeUnit.SECONDS);
                    }
                    out.write(data, split, data.length - split);
                } catch (InterruptedException ex) {
                    // Wrapped because the handler may only throw IOException.
                    throw new IOException(ex);
                }
            });
            server.start();
        }

        String serve(String path, String type, byte[] data, CountDownLatch hold) {
            // A later call for the same path replaces the earlier body.
            bodies.put(path, new Object[] {type, data, hold});
            return url(path);
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Delay 0 stops without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
