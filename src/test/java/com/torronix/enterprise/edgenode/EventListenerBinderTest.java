/*
 * Tests that EventListenerBinder registers a listener for one event type, so that EventPublisher
 * delivers events of that type to it. A publish of an event type with no bound listener is chained
 * before the real one. The whole chain runs inside a Ratpack execution that counts down a latch
 * when it completes.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Singleton;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ratpack.exec.ExecController;
import ratpack.exec.Operation;
import ratpack.exec.internal.DefaultExecController;

class EventListenerBinderTest {

    record TestEvent(String value) {
        interface Listener {
            Operation onTest(TestEvent event);
        }
    }

    record OtherEvent() {
    }

    @Singleton
    static class TestListener implements TestEvent.Listener {
        /**
         * volatile because the event is written on the execution thread and read on the test
         * thread.
         */
        volatile TestEvent received;

        @Override
        public Operation onTest(TestEvent event) {
            return Operation.of(() -> received = event);
        }
    }

    @Test
    void deliversAPublishedEventToTheListenerBoundForItsType() throws Exception {
        var injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                EventListenerBinder.bind(binder(), TestEvent.class, TestListener.class);
            }
        });
        var publisher = injector.getInstance(EventPublisher.class);
        var event = new TestEvent("peers");
        var done = new CountDownLatch(1);
        try (ExecController controller = new DefaultExecController(1)) {
            // OtherEvent has no bound listener. Publishing it first shows such a publish completes
            // without failing the chain, so the TestEvent publish still runs.
            controller.fork().onComplete(e -> done.countDown())
                .start(publisher.publish(new OtherEvent()).next(publisher.publish(event)));
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        assertSame(event, injector.getInstance(TestListener.class).received);
    }
}
