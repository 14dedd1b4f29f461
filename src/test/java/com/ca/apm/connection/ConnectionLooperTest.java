/*
 * These tests run a ConnectionLooper subclass whose hooks record each call and whose connect
 * outcome is scripted per attempt. Each test starts the worker, polls until it reports a live
 * connection, then checks the recorded call order and the exact log lines. JUnit builds a fresh
 * looper per test with a zero-delay strategy and a logging count of 3, so retries follow at once.
 * The @After step stops any looper still running, so no worker thread outlives its test.
 */
package com.ca.apm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.apm.connection.location.ServerLocationProvider;
import com.ca.apm.connection.location.SingleLocationProvider;

import feign.Request;
import feign.RetryableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.junit.After;
import org.junit.Test;

public class ConnectionLooperTest {

    /**
     * The caller's part: records each call, and connects as the test says for the n-th attempt
     * (counted from 1); its onConnectionReady() throws on the one attempt the test names.
     */
    static class TestLooper extends ConnectionLooper<String> {
        /**
         * Written on the worker thread and read by the test thread, so it needs a list that is
         * safe for concurrent use.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * One timestamp per connect(); its size is the current attempt number, and the retry-after
         * test subtracts consecutive entries to measure the wait.
         */
        final List<Long> connectMillis = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test thread sets it and the worker thread reads it; the default
         * connects on every attempt.
         */
        volatile IntFunction<Boolean> connectAs = attempt -> true;
        /**
         * Zero means the handshake never fails, since attempts are counted from 1.
         */
        volatile int readyFailsOnAttempt = 0;
        /**
         * Captured in initialize() so tests can check the worker's name and see that a restart
         * uses a new thread.
         */
        volatile Thread thread;

        TestLooper(String name, LogWrapper logger, ServerLocationProvider<String> locationProvider, DelayStrategy delayStrategy) {
            super(name, logger, locationProvider, delayStrategy);
        }

        TestLooper(RecordingLog log) {
            this("agent", log, new SingleLocationProvider<String>("localhost"), new ExponentialAndRetryAfterMaxDelayStrategy(0, 0, 3));
        }

        @Override
        public void initialize() {
            thread = Thread.currentThread();
            calls.add("initialize");
        }

        @Override
        public boolean connect() {
            calls.add("connect");
            connectMillis.add(System.currentTimeMillis());
            // The timestamp is added before apply, so the first call passes 1, the second 2, and
            // so on.
            return connectAs.apply(connectMillis.size());
        }

        @Override
        public void disconnect() {
            calls.add("disconnect");
        }

        @Override
        public void onConnectionReady() throws Exception {
            calls.add("ready");
            // Compares with the attempt whose connect() came just before this call.
            if (connectMillis.size() == readyFailsOnAttempt) {
                throw new Exception("handshake failed");
            }
        }
    }

    static class RecordingLog implements LogWrapper {
        final List<String> lines = new CopyOnWriteArrayList<>();

        private void add(String level, String message, Throwable throwable) {
            lines.add(level + " " + message + (throwable == null ? "" : " / " + throwable.getMessage()));
        }

        long count(String line) {
            return lines.stream().filter(line::equals).count();
        }

        public void info(String message) { add("INFO", message, null); }
        public void debug(String message) { add("DEBUG", message, null); }
        public void warn(String message) { add("WARN", message, null); }
        public void error(String message) { add("ERROR", message, null); }
        public void info(String message, Throwable throwable) { add("INFO", message, throwable); }
        public void debug(String message, Throwable throwable) { add("DEBUG", message, throwable); }
        public void warn(String message, Throwable throwable) { add("WARN", message, throwable); }
        public void error(String message, Throwable throwable) { add("ERROR", message, throwable); }
    }

    /**
     * Tests append " / " and the throwable's message, matching how RecordingLog formats a line.
     */
    private static final String FAILED = "Exception during connection activity. Connection not successful.";

    private final RecordingLog log = new RecordingLog();
    private final TestLooper looper = new TestLooper(log);

    @After
    public void stopLooper() {
        // stop() on a looper that is not running throws IllegalStateException, as
        // stopEndsWorkerAndLooperStartsAgain asserts.
        if (looper.isRunning()) {
            looper.stop();
        }
    }

    /**
     * Polls every 5 ms and fails the test once 5 seconds pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * A null retryAfter gives a retryable failure without a retry-after; otherwise callers pass an
     * absolute time in epoch milliseconds.
     */
    private static RetryableException retryable(String message, Long retryAfter) {
        Request request = Request.create(Request.HttpMethod.GET, "http://localhost/", Map.of(), null, null, null);
        return new RetryableException(503, message, Request.HttpMethod.GET, retryAfter, request);
    }

    @Test
    public void startRunsWorkerThatConnectsOnce() throws Exception {
        // A single successful attempt must give exactly one pass through initialize, connect and
        // ready, and one INFO success line.
        looper.start();
        await(looper::isConnectionAlive);

        assertEquals("agent connection thread", looper.thread.getName());
        assertEquals(Arrays.asList("initialize", "connect", "ready"), looper.calls);
        assertEquals(1, log.count("INFO Connection succeeded."));
        try {
            looper.start();
            fail("second start() accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void failedAttemptIsLoggedAndTriedAgain() throws Exception {
        // connect() returning false, then a throwing onConnectionReady().
        looper.connectAs = attempt -> attempt > 1;
        looper.readyFailsOnAttempt = 2;
        looper.start();
        await(looper::isConnectionAlive);
        // Attempt 1's false result is followed directly by another connect with no disconnect.
        // Attempt 2's throwing handshake is followed by a disconnect and one ERROR line, and
        // attempt 3 succeeds.
        assertEquals(Arrays.asList("initialize", "connect", "connect", "ready", "disconnect", "connect", "ready"), looper.calls);
        assertTrue(log.lines.contains("INFO Connection was not successful. Will wait for 0 ms before next attempt"));
        assertEquals(1, log.count("ERROR " + FAILED + " / handshake failed"));

        // A throwing connect(), and one without a retry-after.
        TestLooper throwing = new TestLooper(log);
        throwing.connectAs = attempt -> {
            if (attempt == 1) {
                throw new IllegalStateException("refused");
            }
            if (attempt == 2) {
                throw retryable("connection refused", null);
            }
            return true;
        };
        throwing.start();
        await(() -> throwing.isConnectionAlive());
        throwing.stop();

        // Each thrown exception is followed by a disconnect; the final disconnect comes from
        // stop().
        assertEquals(Arrays.asList("initialize", "connect", "disconnect", "connect", "disconnect",
                "connect", "ready", "disconnect"), throwing.calls);
        assertEquals(1, log.count("ERROR " + FAILED + " / refused"));
        assertEquals(1, log.count("ERROR " + FAILED + " / connection refused"));
    }

    @Test
    public void retryAfterSetsTheNextWait() throws Exception {
        looper.connectAs = attempt -> {
            if (attempt == 1) {
                throw retryable("busy", System.currentTimeMillis() + 500);
            }
            return true;
        };
        looper.start();
        await(looper::isConnectionAlive);

        // Other delays are zero here, so this gap comes from the 500 ms retry-after; the bounds
        // allow for timer and scheduling slack.
        long waited = looper.connectMillis.get(1) - looper.connectMillis.get(0);
        assertTrue("waited " + waited + " ms", waited >= 450 && waited < 1500);
    }

    @Test
    public void interruptedConnectionIsReconnected() throws Exception {
        looper.start();
        await(looper::isConnectionAlive);

        looper.onConnectionInterrupted();
        // Requiring six calls keeps the wait from ending on the connection that was already alive
        // before the interruption.
        await(() -> looper.calls.size() == 6 && looper.isConnectionAlive());

        assertEquals(Arrays.asList("initialize", "connect", "ready", "disconnect", "connect", "ready"), looper.calls);
    }

    @Test
    public void stopEndsWorkerAndLooperStartsAgain() throws Exception {
        try {
            looper.stop();
            fail("stop() before start() accepted");
        } catch (IllegalStateException expected) {
        }
        looper.start();
        await(looper::isConnectionAlive);
        Thread first = looper.thread;

        long stopStart = System.currentTimeMillis();
        looper.stop();

        // The worker is already dead when stop() returns, so stop() waits for it, and within 1.5
        // seconds.
        assertFalse(first.isAlive());
        assertTrue(System.currentTimeMillis() - stopStart < 1500);
        assertFalse(looper.isRunning());
        assertEquals("disconnect", looper.calls.get(looper.calls.size() - 1));

        looper.start();
        // A restart must run on a new worker thread, not the stopped one.
        await(() -> looper.thread != first && looper.isConnectionAlive());
        assertTrue(looper.isRunning());
    }

    @Test
    public void nullArgumentsAreRefused() {
        ServerLocationProvider<String> location = new SingleLocationProvider<String>("localhost");
        DelayStrategy delay = new ExponentialAndRetryAfterMaxDelayStrategy(0, 0, 3);
        // Each row holds the expected parameter name, then the constructor arguments, with that
        // one argument set to null.
        Object[][] cases = {
            {"name", null, log, location, delay},
            {"logger", "agent", null, location, delay},
            {"locationProvider", "agent", log, null, delay},
            {"delayStrategy", "agent", log, location, null},
        };
        for (Object[] c : cases) {
            try {
                new TestLooper((String) c[1], (LogWrapper) c[2], (ServerLocationProvider<String>) c[3], (DelayStrategy) c[4]);
                fail(c[0] + " accepted as null");
            } catch (IllegalArgumentException expected) {
                assertEquals(c[0] + " cannot be null", expected.getMessage());
            }
        }
    }

    @Test
    public void repeatedFailuresAreMuted() throws Exception {
        looper.connectAs = attempt -> {
            if (attempt <= 6) {
                throw new IllegalStateException("refused");
            }
            return true;
        };
        looper.start();
        await(looper::isConnectionAlive);

        // With a logging count of 3, the first two of six failures are logged at ERROR, the mute
        // notice appears once, and the other four are logged at DEBUG. The later success is logged
        // at DEBUG, not INFO.
        assertEquals(2, log.count("ERROR " + FAILED + " / refused"));
        assertEquals(4, log.count("DEBUG " + FAILED + " / refused"));
        assertEquals(1, log.count("INFO Too many exceptions - connection will be muted."));
        assertEquals(1, log.count("DEBUG Connection succeeded."));
    }
}
