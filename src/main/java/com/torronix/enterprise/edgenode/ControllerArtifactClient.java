/*
 * Downloads and uploads store entries over HTTP through clients from EdgeWebClientRegistry.
 * Requests named by a StoreKey go to fixed controller paths on the internal client and accept a
 * caller hook for extra headers. Requests named by a full URI go to the external client, with
 * scheme, authority and path taken from the URI. Uploads stream the entry's file as an
 * octet-stream body through RedirectFollower, which receives a supplier so that a new body stream
 * can be built for each send.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.common.RequestHeadersBuilder;
import com.linecorp.armeria.common.RequestTarget;
import com.linecorp.armeria.common.stream.StreamMessage;

import io.netty.buffer.ByteBufAllocator;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import ratpack.exec.ExecController;

@Singleton
public class ControllerArtifactClient implements ArtifactClient
{
    private static final String DOWNLOAD_PATH_PREFIX = "/edge/controller-api/download/";
    private static final String UPLOAD_PATH_PREFIX = "/edge/controller-api/upload/";
    /**
     * Each request carries a service name attribute that tells downloads apart from uploads.
     */
    private static final RequestOptions DOWNLOAD_OPTIONS =
            RequestOptions.builder().attr(EdgeNodeClientFactory.serviceNameAttr, "FsDl").build();
    private static final RequestOptions UPLOAD_OPTIONS =
            RequestOptions.builder().attr(EdgeNodeClientFactory.serviceNameAttr, "FsUl").build();

    private final EdgeWebClientRegistry webClientRegistry;
    private final ByteBufAllocator alloc;
    private final ExecutorService blockingExecutor;

    @Inject
    public ControllerArtifactClient(EdgeWebClientRegistry webClientRegistry, ByteBufAllocator alloc,
            ExecController execController)
    {
        this.webClientRegistry = webClientRegistry;
        this.alloc = alloc;
        // The blocking executor drives the file reads for upload bodies in toStreamMessage.
        this.blockingExecutor = execController.getBlockingExecutor();
    }

    @Override
    public HttpResponse download(StoreKey storeKey, Consumer<? super RequestHeadersBuilder> headersSpec)
    {
        String path = DOWNLOAD_PATH_PREFIX + storeKey.asString();
        RequestHeadersBuilder builder = RequestHeaders.builder()
                .method(HttpMethod.GET)
                .path(path);
        // The caller's hook runs after method and path are set, so it can add headers or replace
        // those defaults.
        headersSpec.accept(builder);
        HttpRequest request = HttpRequest.of(builder.build());
        return webClientRegistry.internalClient().execute(request, DOWNLOAD_OPTIONS);
    }

    @Override
    public HttpResponse download(URI location)
    {
        RequestTarget target = RequestTarget.forClient(location.toString());
        // RequestTarget.forClient returns null for a location it cannot parse, which is reported
        // as IllegalStateException before any request is sent.
        if (target == null) {
            throw new IllegalStateException("Invalid location: " + location);
        }
        HttpRequest request = HttpRequest.of(RequestHeaders.builder()
                .method(HttpMethod.GET)
                .scheme(location.getScheme())
                .authority(location.getAuthority())
                .path(target.toString())
                .build());
        return webClientRegistry.externalClient()
                .execute(request, DOWNLOAD_OPTIONS);
    }

    @Override
    public HttpResponse upload(StoreKey storeKey, StoreEntry storeEntry, Consumer<? super RequestHeadersBuilder> headersSpec)
    {
        String path = UPLOAD_PATH_PREFIX + storeKey.asString();
        RequestHeadersBuilder builder = RequestHeaders.builder()
                .method(HttpMethod.PUT)
                .path(path)
                .contentType(MediaType.OCTET_STREAM)
                .contentLength(storeEntry.size());
        // The declared content length comes from the entry's size, not from the file that
        // toStreamMessage opens.
        headersSpec.accept(builder);
        // Key uploads use RedirectFollower.send on the internal streaming client, while URI
        // uploads use sendFollowingRedirects on the external one.
        return RedirectFollower.send(
                webClientRegistry.internalClientForMode(TransferMode.STREAMING),
                builder.build(),
                () -> toStreamMessage(storeEntry),
                RedirectFollower.ResendPolicy.defaultPolicy(),
                UPLOAD_OPTIONS);
    }

    @Override
    public HttpResponse upload(URI location, StoreEntry storeEntry)
    {
        RequestTarget target = RequestTarget.forClient(location.toString());
        if (target == null) {
            throw new IllegalStateException("Invalid location: " + location);
        }
        RequestHeadersBuilder builder = RequestHeaders.builder()
                .method(HttpMethod.PUT)
                .scheme(location.getScheme())
                .authority(location.getAuthority())
                .path(target.toString())
                .contentType(MediaType.OCTET_STREAM)
                .contentLength(storeEntry.size());
        return RedirectFollower.sendFollowingRedirects(
                webClientRegistry.externalClientForMode(TransferMode.STREAMING),
                builder.build(),
                () -> toStreamMessage(storeEntry),
                RedirectFollower.ResendPolicy.defaultPolicy(),
                UPLOAD_OPTIONS);
    }

    /**
     * An entry without a file fails with IllegalStateException only when the body is built, that
     * is, when a send calls the supplier rather than when upload is called.
     */
    private StreamMessage<HttpData> toStreamMessage(StoreEntry storeEntry)
    {
        return StreamMessage
                .builder(storeEntry.file()
                        .orElseThrow(() -> new IllegalStateException(
                                "Store entry " + storeEntry.key().asString() + " to upload has no file")))
                .alloc(alloc)
                .executor(blockingExecutor)
                .build();
    }
}
