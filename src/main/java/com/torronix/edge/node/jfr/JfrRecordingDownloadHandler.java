/*
 * Registers two routes on a Ratpack chain: a GET download-jfr that sends a time slice of the
 * running JFR recording, and a POST jfr-mark that publishes a mark. Both answer 404 when the
 * feature is off or nothing is recording. Both answer 400 with the parser's message when the query
 * parameters fail validation. execute is the entry point through which the chain is handed in.
 */
package com.torronix.edge.node.jfr;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.edgenode.ChainContributor;
import com.torronix.enterprise.edgenode.JfrDownloadParams;
import com.torronix.enterprise.edgenode.JfrRecordings;
import com.torronix.enterprise.edgenode.MarkRequestParser;
import com.torronix.enterprise.edgenode.Result;
import com.torronix.obfuscation.KeepName;

import java.io.InputStream;

import ratpack.exec.Blocking;
import ratpack.handling.Chain;
import ratpack.http.Response;

/**
 * Serves the download and mark endpoints of the active JFR recording.
 */
@KeepName
@Singleton
public class JfrRecordingDownloadHandler implements ChainContributor {

    private final JfrRecordingFeature feature;

    @Inject
    JfrRecordingDownloadHandler(JfrRecordingFeature feature) {
        this.feature = feature;
    }

    public void registerRoutes(Chain chain) throws Exception {
        chain.get("download-jfr", ctx -> {
            Response response = ctx.getResponse();

            // Checked on every request rather than at registration, so turning the feature off or
            // stopping the recording takes effect without registering the routes again.
            if (feature.isDisabled() || !JfrRecordings.isActive()) {
                response.status(404).send("No active JFR recording found");
                return;
            }

            // The parser reads parameters by name through the query map's get, so a missing
            // parameter reaches it as null.
            Result<JfrDownloadParams.TimeRange, String> parsed = JfrDownloadParams.parseTimeRange(ctx.getRequest().getQueryParams()::get);
            if (parsed.isFailure()) {
                response.status(400).send(parsed.error());
                return;
            }
            JfrDownloadParams.TimeRange timeRange = parsed.value();
            // An empty Optional means nothing was recorded in the requested range, which is
            // answered with 404 rather than an empty file.
            JfrRecordings.dump(timeRange.start(), timeRange.end()).ifPresentOrElse(
                    inputStream -> {
                        response.contentType("application/octet-stream");
                        response.getHeaders().set("Content-Disposition", JfrDownloadParams.contentDisposition());
                        // The body is produced by gzipBytes, so Ratpack's own response compression
                        // is switched off for it.
                        response.noCompress();
                        // Reading the recording blocks, so it runs off the request thread
                        Blocking.exec(() -> {
                            try (InputStream is = inputStream) {
                                response.send(JfrDownloadParams.gzipBytes(is));
                            }
                        });

                        // Also closes the stream when the request's connection closes, in addition
                        // to the try-with-resources in the blocking task.
                        ctx.onClose(it -> inputStream.close());
                    },
                    () -> response.status(404).send("No data available for the specified time range")
            );
        });

        chain.post("jfr-mark", ctx -> {
            Response response = ctx.getResponse();
            if (feature.isDisabled() || !JfrRecordings.isActive()) {
                response.status(404).send("No active JFR recording found");
                return;
            }

            Result<MarkRequestParser.MarkRequest, String> parsed = MarkRequestParser.parseMarkRequest(ctx.getRequest().getQueryParams()::get);
            if (parsed.isFailure()) {
                response.status(400).send(parsed.error());
                return;
            }
            parsed.value().publish();
            response.send("Marked");
        });
    }

    @Override
    public void execute(Chain chain) throws Exception {
        registerRoutes(chain);
    }
}
