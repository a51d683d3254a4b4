/*
 * Tests DisruptorMessagingService against a freshly scanned Spring context in each test, with or
 * without a SimpleMeterRegistry bean. Messages are "key:..." strings keyed by the text before the
 * first ':'. A Recorder consumer collects them per key and flags any moment when two messages of
 * one key were being consumed at once. The tests check per-key order and exactly-once delivery,
 * gauge values around a blocked consumer, many concurrent submitters, and delivery that continues
 * after the consumer throws.
 */
package com.syratec.foundation.rmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertIterableEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DisruptorMessagingServiceTest {

    private static final Function<String, String> KEY = message -> message.split(":", 2)[0];

    private AnnotationConfigApplicationContext context;

    /** Records each key's messages and whether two of one key were ever consumed at once. */
    private static class Recorder implements Consumer<String> {
        /**
         * Lists are synchronized so that concurrent adds to one key, which would also set overlap,
         * still keep every message.
         */
        final Map<String, List<String>> received = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> busy = new ConcurrentHashMap<>();
        final AtomicBoolean overlap = new AtomicBoolean();
        final CountDownLatch failed = new CountDownLatch(1);

        @Override
        public void accept(String message) {
            // Failing messages count down the latch and throw before they are counted or recorded,
            // so they never appear in received.
            if (message.endsWith(":boom")) {
                failed.countDown();
                throw new IllegalStateException(message);
            }
            AtomicInteger running = busy.computeIfAbsent(KEY.apply(message), key -> new AtomicInteger());
            // Counts consumers currently inside this key, so a value above 1 means another thread
            // holds the same key. The compare-and-set only moves false to true, so a detected
            // overlap stays recorded.
            overlap.compareAndSet(false, running.incrementAndGet() > 1);
            received.computeIfAbsent(KEY.apply(message), key -> Collections.synchronizedList(new ArrayList<>())).add(message);
            running.decrementAndGet();
        }

        /** Messages are "key:submitter:index": each submitter's messages of each key arrived once, in order. */
        void assertDelivered(List<String> keys, int submitters, int count) {
            assertFalse(overlap.get());
            List<Integer> expected = IntStream.range(0, count).boxed().collect(Collectors.toList());
            for (String key : keys) {
                for (int s = 0; s < submitters; s++) {
                    String prefix = key + ":" + s + ":";
                    // Collects, in arrival order, the indices of this submitter's messages for the
                    // key. With count 3 they must be exactly [0, 1, 2], so any loss, duplicate or
                    // reordering fails.
                    assertIterableEquals(expected, received.get(key).stream().filter(m -> m.startsWith(prefix))
                            .map(m -> Integer.valueOf(m.substring(prefix.length()))).collect(Collectors.toList()));
                }
            }
        }
    }

    private MeterRegistry startContext(boolean withRegistry) {
        context = new AnnotationConfigApplicationContext();
        if (withRegistry) {
            context.registerBean(SimpleMeterRegistry.class);
        }
        context.scan("com.syratec.foundation");
        context.refresh();
        // Returns null when no registry bean was registered; every test calls this before
        // constructing a service.
        return withRegistry ? context.getBean(MeterRegistry.class) : null;
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    @Test
    void deliversEachKeysMessagesOnceInOrderOneAtATime() {
        startContext(true);
        Recorder recorder = new Recorder();
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(KEY, 8, 3, recorder);
        service.initialize();
        // Sends 1500 interleaved messages for three keys, far more than the capacity of 8 the
        // service is built with.
        for (int i = 0; i < 500; i++) {
            for (String key : List.of("a", "b", "c")) {
                service.submit(key + ":0:" + i);
            }
        }
        // Destroy comes before the check because the assertions expect every submitted message to
        // have been consumed.
        service.destroy();
        recorder.assertDelivered(List.of("a", "b", "c"), 1, 500);
    }

    @Test
    void gaugesTrackCapacityAndActiveWorkers() throws Exception {
        MeterRegistry registry = startContext(true);
        CountDownLatch entered = new CountDownLatch(1);
        Semaphore release = new Semaphore(0);
        // The consumer signals that it has entered and then blocks on the semaphore, so the worker
        // stays busy until the test releases it.
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(KEY, 4, 1, message -> {
            entered.countDown();
            release.acquireUninterruptibly();
        });
        // Before initialize, max and remaining capacity both read 4, while active workers and
        // computed remaining capacity read 0.
        assertEquals(List.of(4.0, 4.0, 0.0, 0.0), gauges(registry));
        service.initialize();
        service.submit("a:1");
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        service.submit("b:1");
        // With "a:1" held in the consumer and "b:1" submitted behind it, one worker is active and
        // the computed remaining capacity is 4 minus 2.
        assertEquals(1.0, gauges(registry).get(2));
        assertEquals(2.0, gauges(registry).get(3));
        // Two permits, one for each submitted message, so neither consumption stays blocked and
        // both gauges fall back to 0.
        release.release(2);
        service.destroy();
        assertEquals(List.of(0.0, 0.0), gauges(registry).subList(2, 4));
    }

    private static List<Double> gauges(MeterRegistry registry) {
        return List.of("queue.rmq.ringbuffer.maxcapacity", "queue.rmq.ringbuffer.remainingcapacity",
                        "queue.rmq.disruptor.activeWorkerCount", "queue.rmq.ringbuffer.computedremainingcapacity")
                .stream().map(name -> registry.get(name).gauge().value()).collect(Collectors.toList());
    }

    @Test
    void deliversWithoutMeterRegistry() {
        startContext(false);
        Recorder recorder = new Recorder();
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(KEY, 4, 2, recorder);
        service.initialize();
        service.submit("a:0:0");
        service.submit("a:0:1");
        service.destroy();
        recorder.assertDelivered(List.of("a"), 1, 2);
    }

    @Test
    void racingSubmittersLoseNoMessage() throws Exception {
        startContext(true);
        List<String> keys = List.of("a", "b", "c", "d", "e", "f", "g", "h");
        // The race is rare: a few rounds make a lost message near certain on a faulty submit.
        for (int round = 0; round < 5; round++) {
            Recorder recorder = new Recorder();
            DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(KEY, 16, 4, recorder);
            service.initialize();
            // Submitter s sends 25000 messages that cycle through the eight keys. Message i goes
            // to keys[i % 8] with index i / 8; for example, i = 9 yields "b:s:1". Each key
            // therefore gets indices 0 to 3124 from each submitter.
            List<Thread> submitters = IntStream.range(0, 8).mapToObj(s -> new Thread(() -> {
                for (int i = 0; i < 25_000; i++) {
                    service.submit(keys.get(i % keys.size()) + ":" + s + ":" + i / keys.size());
                }
            })).collect(Collectors.toList());
            submitters.forEach(Thread::start);
            // Joining every submitter before destroy ensures all submits have finished before
            // shutdown.
            for (Thread submitter : submitters) {
                submitter.join();
            }
            service.destroy();
            recorder.assertDelivered(keys, 8, 25_000 / keys.size());
        }
    }

    @Test
    void consumerFailureDoesNotStrandTheKey() throws Exception {
        startContext(true);
        Recorder recorder = new Recorder();
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(KEY, 8, 2, recorder);
        service.initialize();
        // "a:boom" throws in the consumer after a:0:0 and a:0:1 and before a:0:2.
        List.of("a:0:0", "b:0:0", "a:0:1", "a:boom", "a:0:2", "b:0:1").forEach(service::submit);
        // Waiting on the latch ensures the next submit comes after the throw.
        assertTrue(recorder.failed.await(5, TimeUnit.SECONDS));
        service.submit("a:0:3");
        service.destroy();
        // Key a must still receive indices 0 to 3, including a:0:2, which was queued behind the
        // failure, and a:0:3, which was sent after it. Key b is checked separately because it
        // received only two messages.
        recorder.assertDelivered(List.of("a"), 1, 4);
        recorder.assertDelivered(List.of("b"), 1, 2);
    }
}
