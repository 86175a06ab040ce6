/*
 * Registers Netty metrics with the Prometheus registry entirely in its constructor, which is why
 * it is bound eagerly. It adds allocator metrics for the injected ByteBufAllocator, and
 * event-executor metrics for the event loop group of the Ratpack exec controller.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.binder.netty4.NettyAllocatorMetrics;
import io.micrometer.core.instrument.binder.netty4.NettyEventExecutorMetrics;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;

import ratpack.exec.ExecController;

@Singleton
public class NettyMetricsBinder {

    @Inject
    public NettyMetricsBinder(
            ByteBufAllocator byteBufAllocator,
            PrometheusMeterRegistry meterRegistry,
            Provider<ExecController> execControllerProvider) {
        (switch (byteBufAllocator) {
            // NettyAllocatorMetrics needs an allocator that exposes metrics, and the pooled and
            // unpooled allocators both do. Any other allocator type throws here, which fails
            // injector creation because the binder is eager.
            case PooledByteBufAllocator pooled -> new NettyAllocatorMetrics(pooled);
            case UnpooledByteBufAllocator unpooled -> new NettyAllocatorMetrics(unpooled);
            default -> throw new UnsupportedOperationException(
                    String.format("Unknown type of byte buf allocator (%s)", byteBufAllocator.getClass())
            );
        }).bindTo(meterRegistry);

        // The Provider delays resolving the ExecController until this line runs.
        new NettyEventExecutorMetrics(execControllerProvider.get().getEventLoopGroup()).bindTo(meterRegistry);
    }
}
