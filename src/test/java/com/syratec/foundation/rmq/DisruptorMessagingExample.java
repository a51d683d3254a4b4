/*
 * Starts a Spring context with an in-memory meter registry and pushes each command-line argument
 * through a DisruptorMessagingService whose consumer prints the handling thread and the message.
 * After the service is destroyed, it prints the first measured value of every registered meter.
 */
package com.syratec.foundation.rmq;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Runs the service as a Spring application would: one message per command-line argument, keyed by the text before ':'. */
public class DisruptorMessagingExample {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(SimpleMeterRegistry.class);
        context.scan("com.syratec.foundation");
        context.refresh();

        // The key is the text before the first ':', or the whole message when it has none, because
        // split with limit 2 then returns the string unchanged.
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(
                message -> message.split(":", 2)[0], 1024, 4,
                message -> System.out.println(Thread.currentThread().getName() + " " + message));
        service.initialize();
        for (String message : args) {
            service.submit(message);
        }
        service.destroy();

        context.getBean(SimpleMeterRegistry.class).getMeters().forEach(meter ->
                System.out.println(meter.getId().getName() + " = " + meter.measure().iterator().next().getValue()));
        context.close();
    }
}
