/*
 * Decorates an HTTP service so that every request is screened by its User-Agent before it reaches
 * the delegate. The version text after the fixed prefix is parsed and answered with 403 when it is
 * unparseable, unknown or below CliVersions.MINIMUM; otherwise it is stored on the request context
 * for later handlers. Each kind of rejection is logged through one shared ThrottledLogger under
 * its own key, which reports suppressed repeats as a count.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.server.DecoratingHttpServiceFunction;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AttributeKey;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that:
 * <ul>
 *   <li>only the Develocity Artifact Cache CLI can talk to this Edge node's HTTP endpoint</li>
 *   <li>only CLIs at or above the minimum accepted version are allowed</li>
 *   <li>the connecting CLI's version is available to downstream handlers via
 *       {@link #cliVersionKey}. See {@link CheckInController} for a handler that reads it.</li>
 * </ul>
 */
@Singleton
public class ArtifactCacheCliFilter implements DecoratingHttpServiceFunction {
    private static final Logger log = LoggerFactory.getLogger(ArtifactCacheCliFilter.class);

    /**
     * A User-Agent must start with exactly this text; the rest is taken as the version, so
     * "develocity-artifact-cache/1.4.0" yields "1.4.0".
     */
    static final String userAgentPrefix = "develocity-artifact-cache/";

    public static final AttributeKey<SemanticVersion> cliVersionKey =
        AttributeKey.valueOf("ARTIFACT_CACHE_CLI_VERSION");

    /**
     * Caps a client-supplied version before it is logged or echoed in a response.
     */
    private static final int maxVersionLength = 100;
    /**
     * Any character other than letters, digits, dot, underscore, plus and hyphen is replaced by
     * "?" in sanitizeVersion.
     */
    private static final Pattern unsafeCharPattern = Pattern.compile("[^A-Za-z0-9._+-]");

    /**
     * A longer User-Agent is truncated before it is logged.
     */
    private static final int maxHeaderLength = 200;
    /**
     * Shared by all requests because the filter is a singleton; the keys passed to log group
     * rejections so that repeats are counted rather than logged one by one.
     */
    private final ThrottledLogger throttledLog = ThrottledLogger.create();

    @Override
    public HttpResponse serve(HttpService delegate, ServiceRequestContext ctx, HttpRequest req) throws Exception {
        var userAgent = req.headers().get(HttpHeaderNames.USER_AGENT);

        // A missing header and a header without the prefix are handled the same way, and the
        // response text does not echo the header.
        if (userAgent == null || !userAgent.startsWith(userAgentPrefix)) {
            var truncatedUserAgent = userAgent == null ? null : TextUtils.truncate(userAgent, maxHeaderLength);

            throttledLog.log(
                "missing-user-agent",
                () -> log.warn("Rejecting request without Artifact Cache CLI User-Agent (received: {})", truncatedUserAgent),
                suppressed -> log.warn(
                    "Rejected {} more Artifact Cache CLI requests with a missing or unrecognized User-Agent since the last report",
                    suppressed));

            return HttpResponse.of(
                HttpStatus.FORBIDDEN,
                MediaType.PLAIN_TEXT,
                "Missing or unrecognized User-Agent. Only the Develocity Artifact Cache CLI is supported on this endpoint.");
        }

        // The prefix check above guarantees userAgent is non-null here.
        String rawVersion = userAgent.substring(userAgentPrefix.length());

        SemanticVersion version;
        try {
            // Only NumberFormatException becomes a 403 here; any other exception from parse
            // propagates out of serve.
            version = SemanticVersion.parse(rawVersion);
        } catch (NumberFormatException e) {
            return unparseableVersionResponse(rawVersion);
        }

        // A version the parser flags as unknown is rejected like an unparseable one.
        if (version.isUnknown()) {
            return unparseableVersionResponse(rawVersion);
        }

        if (version.isLowerThan(CliVersions.MINIMUM)) {
            return belowMinimumResponse(rawVersion);
        }

        // Set only after every check passes, so downstream handlers see the attribute only for
        // accepted CLIs.
        ctx.setAttr(cliVersionKey, version);

        return delegate.serve(ctx, req);
    }

    /**
     * Answers 403 with the sanitised version and the minimum; unlike belowMinimumResponse, it adds
     * no rejection-reason header.
     */
    private HttpResponse unparseableVersionResponse(String versionStr) {
        String safeVersionStr = sanitizeVersion(versionStr);

        throttledLog.log(
            "cli-version-unparseable",
            () -> log.warn("Rejecting unparseable Artifact Cache CLI version {} (minimum: {})", safeVersionStr, CliVersions.MINIMUM),
            suppressed -> log.warn(
                "Rejected {} more Artifact Cache CLI requests with an unparseable version since the last report",
                suppressed));

        return HttpResponse.of(HttpStatus.FORBIDDEN, MediaType.PLAIN_TEXT,
            "Artifact Cache CLI version %s is not compatible with this Edge node. Minimum required: %s."
                .formatted(safeVersionStr, CliVersions.MINIMUM.toVersionString()));
    }

    private HttpResponse belowMinimumResponse(String versionStr) {
        // Sanitized before logging and before the 403 body echoes it back to the sender.
        String safeVersionStr = sanitizeVersion(versionStr);

        throttledLog.log(
            "cli-version-below-minimum",
            () -> log.warn("Rejecting Artifact Cache CLI version {} (minimum: {})", safeVersionStr, CliVersions.MINIMUM),
            suppressed -> log.warn(
                "Rejected {} more Artifact Cache CLI requests below the minimum version since the last report",
                suppressed));

        // The extra header lets a client tell a too-old version apart from other 403 rejections
        // without parsing the body.
        return HttpResponse.of(
            ResponseHeaders.builder(HttpStatus.FORBIDDEN)
                .contentType(MediaType.PLAIN_TEXT)
                .add("X-Artifact-Cache-Cli-Rejection-Reason", "CLI-Version-Below-Minimum")
                .build(),
            HttpData.ofUtf8("Artifact Cache CLI version %s is not compatible with this Edge node. Minimum required: %s."
                .formatted(safeVersionStr, CliVersions.MINIMUM.toVersionString())));
    }

    /**
     * Truncates first, then replaces; for example, "1.0 beta" becomes "1.0?beta", and a
     * 150-character string keeps only its first 100 characters.
     */
    private static String sanitizeVersion(String raw) {
        var truncated = raw.length() <= maxVersionLength ? raw : raw.substring(0, maxVersionLength);
        return unsafeCharPattern.matcher(truncated).replaceAll("?");
    }
}
