/*
 * A request body as a stream of buffers. A buffer that arrives after the subscriber cancelled is
 * released, so an abandoned store leaks none.
 */
package com.torronix.enterprise.edgenode;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

final class ByteBufPublisher implements Publisher<ByteBuf> {

    private final Publisher<ByteBuf> delegate;

    ByteBufPublisher(Publisher<ByteBuf> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void subscribe(Subscriber<? super ByteBuf> subscriber) {
        delegate.subscribe(new Subscriber<ByteBuf>() {
            // Set by the wrapped subscription's cancel and read in onNext, which may run on
            // another thread, so the field is volatile.
            private volatile boolean cancelled;

            @Override
            public void onSubscribe(Subscription subscription) {
                // The subscriber gets a wrapper subscription whose cancel also raises the flag,
                // while demand passes straight through.
                subscriber.onSubscribe(new Subscription() {
                    @Override
                    public void request(long n) {
                        subscription.request(n);
                    }

                    @Override
                    public void cancel() {
                        // The flag is raised before the upstream cancel, so a buffer still in
                        // flight after cancel is released rather than delivered.
                        cancelled = true;
                        subscription.cancel();
                    }
                });
            }

            @Override
            public void onNext(ByteBuf buffer) {
                if (cancelled) {
                    // After cancel no subscriber takes ownership, so the buffer is released here;
                    // otherwise its reference count would never reach zero.
                    buffer.release();
                } else {
                    subscriber.onNext(buffer);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Errors and completion pass through even after cancel.
                subscriber.onError(t);
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }
        });
    }
}
