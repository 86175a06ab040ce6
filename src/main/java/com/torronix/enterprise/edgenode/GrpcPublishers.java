/*
 * Reactive Publishers over gRPC server streams. The call starts when the Publisher is subscribed;
 * it is subscribed within a Ratpack execution, which delivers its signals and lasts until it ends. The
 * demand is passed on as gRPC flow control, and cancelling the subscription cancels the call. A
 * stream that fails because the parent cannot be reached, or for a reason other than a gRPC status,
 * fails with EdgeStreamException; other statuses are passed on as they are.
 */
package com.torronix.enterprise.edgenode;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;
import io.grpc.stub.StreamObserver;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import ratpack.stream.Streams;

public final class GrpcPublishers {

    private GrpcPublishers() {
    }

    @FunctionalInterface
    public interface ServerStreamCall<S, Q, R> {
        void call(S stub, Q request, StreamObserver<R> responses);
    }

    public static <S, Q, R> Publisher<R> serverStream(S stub, Q request, ServerStreamCall<S, Q, R> call) {
        return Streams.bindExec(subscriber -> call.call(stub, request, new Observer<>(subscriber)));
    }

    private static final class Observer<Q, R> implements ClientResponseObserver<Q, R>, Subscription {

        private final Subscriber<? super R> subscriber;
        private volatile ClientCallStreamObserver<Q> requestStream;
        /** Demand signalled before the call started, asked for when it starts. */
        private long initialDemand;
        private volatile boolean started;

        Observer(Subscriber<? super R> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void beforeStart(ClientCallStreamObserver<Q> requestStream) {
            this.requestStream = requestStream;
            subscriber.onSubscribe(this);
            requestStream.disableAutoRequestWithInitial((int) Math.min(initialDemand, Integer.MAX_VALUE));
            started = true;
        }

        @Override
        public void request(long n) {
            if (started) {
                requestStream.request((int) Math.min(n, Integer.MAX_VALUE));
            } else {
                initialDemand = Math.min(Long.MAX_VALUE - n, initialDemand) + n;
            }
        }

        @Override
        public void cancel() {
            requestStream.cancel("Cancelled by the subscriber", null);
        }

        @Override
        public void onNext(R value) {
            subscriber.onNext(value);
        }

        @Override
        public void onError(Throwable t) {
            if (!(t instanceof StatusRuntimeException e) || e.getStatus().getCode() == Status.Code.UNAVAILABLE) {
                subscriber.onError(new EdgeStreamException("The stream from the parent broke off", t));
            } else {
                subscriber.onError(t);
            }
        }

        @Override
        public void onCompleted() {
            subscriber.onComplete();
        }
    }
}
