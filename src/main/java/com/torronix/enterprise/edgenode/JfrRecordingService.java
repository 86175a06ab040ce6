/*
 * HTTP endpoint for the JFR recording: a GET returns a gzipped dump for a time range, and a POST
 * inserts a mark event. Both handlers first require the feature to be enabled and JfrRecordings to
 * report an active recording, and answer 404 otherwise. They then parse query parameters through
 * the static parsers and answer 400 with the parser's message on failure. Dumping and compression
 * run on the request's blocking executor, because the whole dump is read and gzipped in memory.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.jfr.JfrRecordingFeature;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.QueryParams;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.util.TimeoutMode;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.linecorp.armeria.server.annotation.Get;
import com.linecorp.armeria.server.annotation.Post;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

@Singleton
public final class JfrRecordingService implements WebEndpoint {

    /**
     * Bounds the entire download, including dumping and compressing.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(5);

    private final JfrRecordingFeature feature;

    @Inject
    JfrRecordingService(JfrRecordingFeature feature) {
        this.feature = feature;
    }

    @Get("/" + JfrDownloadParams.DOWNLOAD_PATH)
    public HttpResponse downloadJfr(ServiceRequestContext ctx, QueryParams queryParams) {
        // SET_FROM_START measures the five minutes from when the request began, not from this
        // call.
        ctx.setRequestTimeout(TimeoutMode.SET_FROM_START, TIMEOUT); // overrides the default request timeout

        if (feature.isDisabled() || !JfrRecordings.isActive()) {
            return HttpResponse.of(HttpStatus.NOT_FOUND, MediaType.PLAIN_TEXT_UTF_8, JfrDownloadParams.NO_RECORDING_MESSAGE);
        }

        // queryParams::get yields null for an absent parameter, which the parser treats as "not
        // given".
        var time = JfrDownloadParams.parseTimeRange(queryParams::get);
        if (time.isFailure()) {
            return HttpResponse.of(HttpStatus.BAD_REQUEST, MediaType.PLAIN_TEXT_UTF_8, time.error());
        }
        var timeRange = time.value();

        // Building the response from a future keeps the event loop free. The IOException is
        // rethrown unchecked because a Supplier cannot throw checked exceptions, and it fails the
        // future and with it the response.
        return HttpResponse.of(
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return buildRecordingResponse(timeRange);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }, ctx.blockingTaskExecutor())
        );
    }

    @Post("/" + MarkRequestParser.MARK_PATH)
    public HttpResponse markEvent(QueryParams queryParams) {
        // Uses the same gating as downloads, so marks are refused with 404 when no recording is
        // active to receive them.
        if (feature.isDisabled() || !JfrRecordings.isActive()) {
            return HttpResponse.of(HttpStatus.NOT_FOUND, MediaType.PLAIN_TEXT_UTF_8, JfrDownloadParams.NO_RECORDING_MESSAGE);
        }
        var request = MarkRequestParser.parseMarkRequest(queryParams::get);
        if (request.isFailure()) {
            return HttpResponse.of(HttpStatus.BAD_REQUEST, MediaType.PLAIN_TEXT_UTF_8, request.error());
        }
        // The event is committed on this thread before the OK response is returned.
        request.value().publish();
        return HttpResponse.of(HttpStatus.OK, MediaType.PLAIN_TEXT_UTF_8, MarkRequestParser.MARKED_MESSAGE);
    }

    private static HttpResponse buildRecordingResponse(JfrDownloadParams.TimeRange timeRange) throws IOException {
        // Either bound may be null and is passed through as is. An empty Optional means nothing to
        // dump and maps to 404.
        var streamOpt = JfrRecordings.dump(timeRange.start(), timeRange.end());
        if (streamOpt.isEmpty()) {
            return HttpResponse.of(HttpStatus.NOT_FOUND, MediaType.PLAIN_TEXT_UTF_8, JfrDownloadParams.NO_DATA_MESSAGE);
        }

        final byte[] compressedRecording;
        // The try block closes the dump stream even if gzipBytes throws. The whole dump is
        // compressed into memory before the response is built.
        try (var stream = streamOpt.get()) { // it's important to close the stream right away, or we'll have a resource leak
            compressedRecording = JfrDownloadParams.gzipBytes(stream);
        }

        var headers = ResponseHeaders.builder(HttpStatus.OK)
                .contentType(MediaType.OCTET_STREAM)
                .set(HttpHeaderNames.CONTENT_DISPOSITION, JfrDownloadParams.contentDisposition())
                .build();
        return HttpResponse.of(headers, HttpData.wrap(compressedRecording));
    }
}
