/*
 * Runs messages through a pool of worker threads so that messages with the same key are processed
 * one at a time and in order, while different keys are processed in parallel. submit maps each
 * message to a key and appends it to that key's queue in a shared concurrent map. Only the
 * submitter that registers a queue publishes the key to the Disruptor ring buffer, so the ring
 * buffer carries keys, not messages. The worker that receives a key drains its queue through the
 * consumer and unregisters the queue once it finds it empty, under the same lock that submit
 * holds. initialize starts the workers, destroy shuts the Disruptor down, and gauges report ring
 * buffer and worker state.
 */
package com.syratec.foundation.rmq;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.rmq.disruptor.MessageEvent;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisruptorMessagingService<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorMessagingService.class);

    private final Disruptor<MessageEvent<K>> disruptor;
    private final Function<V, K> keyMapper;
    /**
     * A queue stays registered from the submit that publishes its key until a worker finds it
     * empty. Each queue object is also the lock for its adds, its polls and its removal.
     */
    private final Map<K, Queue<V>> messageQueues;
    private final int workerCount;
    private final Consumer<V> consumer;

    private MeterRegistry meterRegistry;
    private AtomicLong activeWorkerCount = new AtomicLong();
    /**
     * Despite its name, this is incremented on each publish and decremented when a worker finishes
     * an event, so it counts events published but not yet fully processed.
     */
    private AtomicLong computedRemainingCapacity = new AtomicLong();

    public DisruptorMessagingService(Function<V, K> keyMapper, int bufferSize, int workerCount, Consumer<V> consumer) {
        this.keyMapper = keyMapper;
        this.workerCount = workerCount;
        // MULTI lets any thread call submit, and BlockingWaitStrategy makes idle workers wait on a
        // lock rather than spin.
        this.disruptor = new Disruptor<>(MessageEvent::new, bufferSize,
                DaemonThreadFactory.INSTANCE,
                ProducerType.MULTI, new BlockingWaitStrategy());
        // This runs before messageQueues and consumer are assigned, so it must touch only the ring
        // buffer and the counters.
        initDisruptorMetric(disruptor.getRingBuffer());
        // The initial capacity and the concurrency level are both sized to the worker count.
        messageQueues = new ConcurrentHashMap<>(workerCount, 0.75f, workerCount);
        this.consumer = consumer;
    }

    public void initDisruptorMetric(RingBuffer<?> ringbuffer) {
        // If the registry lookup or a gauge registration fails, the error is logged and ignored,
        // and the service keeps working; gauges registered before the failure remain.
        try {
            // init the meter registry stuff
            this.meterRegistry = SccAppContextUtil.getService(MeterRegistry.class);
            Gauge.builder("queue.rmq.ringbuffer.remainingcapacity", ringbuffer, RingBuffer::remainingCapacity)
                    .description("The current available buffer size of the disruptor Buffer ring")
                    .register(meterRegistry);
            Gauge.builder("queue.rmq.ringbuffer.maxcapacity", ringbuffer, RingBuffer::getBufferSize)
                    .description("The max buffer size of the disruptor Buffer ring")
                    .register(meterRegistry);

            Gauge.builder("queue.rmq.disruptor.activeWorkerCount", activeWorkerCount, AtomicLong::get)
                .description("The number of worker threads actively processing messages in the ringbuffer.")
                .register(meterRegistry);

            Gauge.builder("queue.rmq.ringbuffer.computedremainingcapacity", computedRemainingCapacity, AtomicLong::get)
                .description("True remaining ringbuffer capacity; potentially more accurate than 'remainingcapacity' metric")
                .register(meterRegistry);
        } catch (Exception ex) {
            LOGGER.error("Foundation ring buffer metric initialization exception", ex);
        }
    }

    public void initialize() {
        // A worker pool hands each event to exactly one handler, so up to workerCount keys are
        // drained at once.
        disruptor.handleEventsWithWorkerPool(getMessageEventWorkers());
        disruptor.start();
    }

    public void destroy() {
        disruptor.shutdown();
    }

    private void enqueue(K key) {
        RingBuffer<MessageEvent<K>> ringBuffer = disruptor.getRingBuffer();
        // next() waits while the ring buffer is full, so submit blocks its caller when the workers
        // fall behind.
        long sequence = ringBuffer.next();
        try {
            MessageEvent<K> messageEvent = ringBuffer.get(sequence);
            messageEvent.setKey(key);
        } finally {
            // Publishing in finally keeps a claimed sequence from stalling the ring buffer if
            // setting the key throws.
            ringBuffer.publish(sequence);
            this.computedRemainingCapacity.incrementAndGet();
        }
    }

    private WorkHandler<MessageEvent<K>>[] getMessageEventWorkers() {
        // Every handler shares processMessages, and a workerCount of zero yields an empty pool.
        return IntStream.range(0, workerCount)
                .mapToObj(i -> (WorkHandler<MessageEvent<K>>) this::processMessages)
                .toArray(WorkHandler[]::new);
    }

    private void processMessages(MessageEvent<K> messageEvent) {
        K key = messageEvent.getKey();
        LOGGER.debug("Disruptor worker processing begins {}", key);
        this.activeWorkerCount.incrementAndGet();
        try {
            Queue<V> messages = messageQueues.get(key);
            if (null != messages) {
                V message;
                for (;;) {
                    message = null;
                    // Because the emptiness check and the removal share the lock that submit
                    // takes, a racing submit either adds before the removal, so this loop takes
                    // its message, or finds the key gone and publishes it again.
                    synchronized (messages) {
                        if (messages.isEmpty()) {
                            messageQueues.remove(key);
                            break;
                        } else {
                            message = messages.poll();
                        }
                    }
                    // A failure on one message is logged and the key's next message is processed.
                    try {
                        // The consumer runs outside the lock, so submitters for this key are not
                        // blocked while a message is processed.
                        consumer.accept(message);
                    } catch (Exception e) {
                        LOGGER.error("Disruptor worker processing error {}: {}", key, e);
                    }
                }
            }
            LOGGER.debug("Disruptor worker processing ends {}", key);
        } catch (Exception e) {
            LOGGER.error("Disruptor worker processing error {}: {}", key, e);
        }
        // Both exceptions are caught above, so the counters are always restored.
        this.activeWorkerCount.decrementAndGet();
        this.computedRemainingCapacity.decrementAndGet();
    }

    public void submit(V message) {
        K key = keyMapper.apply(message);
        boolean hasToEnqueue = false;
        Queue<V> messages = messageQueues.get(key);
        if (null == messages) {
            messages = new LinkedList<>();
            Queue<V> existing = messageQueues.putIfAbsent(key, messages);
            if (null != existing) {
                messages = existing;
            } else {
                // first place the message to the collection and then
                // go and enqueue this to the ring buffer
                hasToEnqueue = true;
            }
        }
        Queue<V> current;
        synchronized (messages) {
            // If a worker removed this queue after it was fetched, putIfAbsent registers it again
            // and returns null, so the message is added and the key is published anew.
            current = messageQueues.putIfAbsent(key, messages);
            if (null == current || current == messages) {
                messages.add(message);
                // For example, the first submit of A1 for key A registers a new queue, adds A1 and
                // keeps hasToEnqueue true. A following A2 finds that queue still registered, adds
                // A2 with hasToEnqueue false, and relies on the event already pending.
                hasToEnqueue = hasToEnqueue || null == current;
            }
        }
        if (null != current && current != messages) {
            // Another submitter put a new queue for the key after a worker removed this one: the
            // message goes to the key's current queue.
            submit(message);
        } else if (hasToEnqueue) {
            enqueue(key);
            LOGGER.debug("Disruptor publish to ring buffer successful {}", key);
        } else {
            LOGGER.debug("Disruptor publish to collection successful {}", key);
        }
    }
}
