/*
 * Defers subscription to a Ratpack stream until a subscriber arrives, then resumes the suspended
 * continuation and subscribes inside it; streamEntry creates one for each manifest response it
 * streams.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpData;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import ratpack.exec.internal.Continuation;
import ratpack.stream.TransformablePublisher;

class ResumablePublisher implements Publisher<HttpData> {

    final Continuation continuation;

    final TransformablePublisher publisher;

    ResumablePublisher(Continuation continuation, TransformablePublisher publisher) {
        this.continuation = continuation;
        this.publisher = publisher;
    }

    @Override
    public void subscribe(Subscriber<? super HttpData> s) {
        continuation.resume(() -> publisher.subscribe(s));
    }
}
