/*
 * Serves check-in requests by issuing a JWT signed with an RSA key from SessionStateStore. Both
 * endpoints go through respond, which picks the JWK generation from the CLI version attribute set
 * by the filter and asks signedToken for a token. It then passes the token to an endpoint-specific
 * function, or builds a 403 rejection when no key exists. The token's roles follow the features
 * enabled in SessionStateStore, and its lifetime, subject and issuer come from
 * UniversalCacheConfig. The v2 endpoint adds a handshake derived from the static edge config and
 * the client header.
 */
package com.torronix.enterprise.edgenode;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.universalcache.UniversalCacheConfig;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.annotation.Nullable;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.linecorp.armeria.server.annotation.ExceptionHandler;
import com.linecorp.armeria.server.annotation.Get;
import com.linecorp.armeria.server.annotation.Header;
import com.linecorp.armeria.server.annotation.Path;

import java.io.UncheckedIOException;
import java.security.interfaces.RSAPrivateKey;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issues signed JWTs to Artifact Cache CLIs checking in with this Edge node.
 * {@link #checkIn} returns the bare token; {@link #checkInV2} returns a {@link CheckInBody}
 * carrying the token and the handshake description.
 *
 * <p>The JWK generation used for signing depends on the calling CLI's version, which is
 * populated by {@link ArtifactCacheCliFilter}.
 */
@Singleton
@ExceptionHandler(HttpExceptionHandler.class)
public class CheckInController implements CacheHttpService {

    private static final Logger log = LoggerFactory.getLogger(CheckInController.class);
    private static final DateTimeFormatter instantFormat = DateTimeFormatter.ISO_INSTANT;
    private static final String PRIVATE_KEY_MISSING_MESSAGE = "Private key is not available";
    /**
     * Sent when a CLI needs the newer key generation while only the older key is present.
     */
    static final String ENTITLEMENT_MISSING_MESSAGE =
        "This Edge node has not received the entitlement key required by this CLI version."
        + " Upgrade the Develocity server to 2026.3 or later.";

    /**
     * Static version configuration shared with EdgeConfig and read once at class initialisation.
     */
    private static final VersionConfig edgeConfig = EdgeConfig.config;

    /**
     * A single mapper serves all requests and is used only to serialise CheckInBody.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final SessionStateStore state;
    private final UniversalCacheConfig cacheConfig;
    private final Clock clock;

    @Inject
    public CheckInController(SessionStateStore state, UniversalCacheConfig cacheConfig, Clock clock) {
        this.state = state;
        this.cacheConfig = cacheConfig;
        this.clock = clock;
    }

    @Get
    @Path("/artifact-cache/check-in")
    public HttpResponse checkIn(ServiceRequestContext ctx) {
        // The first endpoint sends the token string alone as the response body.
        return respond(ctx, HttpResponse::of);
    }

    @Get
    @Path("/artifact-cache/check-in/v2")
    public HttpResponse checkInV2(
        ServiceRequestContext ctx,
        @Header("X-Develocity-Client") @Nullable String clientHeader
    ) {
        // The handshake is built only after a token has been issued, so a rejected check-in never
        // parses the client header.
        return respond(ctx, token -> toResponse(buildBody(token, clientHeader)));
    }

    private HttpResponse respond(ServiceRequestContext ctx, Function<String, HttpResponse> onIssued) {
        // The attribute is absent when the filter has not run, which maps to GE_JWK.
        var generation = generationFor(ctx.attr(ArtifactCacheCliFilter.cliVersionKey));
        return signedToken(generation)
            .map(onIssued)
            .orElseGet(() -> rejection(generation));
    }

    /**
     * Builds, signs, and logs a signed JWT for the given {@link JwkGeneration}, or empty
     * when the matching RSA key is unavailable in {@link SessionStateStore}.
     */
    private Optional<String> signedToken(JwkGeneration generation) {
        // Roles for the features available to this node
        var providedRole = Stream.of(
                isFeatureEnabled(FeatureFlags.SETUP_CACHE) ? FeatureFlags.SETUP_CACHE.name() : null,
                isFeatureEnabled(FeatureFlags.ARTIFACT_CACHE) ? FeatureFlags.ARTIFACT_CACHE.name() : null)
                .filter(Objects::nonNull)
                .toArray(String[]::new);

        var maybePrivateKey = state.privateKey(generation);
        // Without a key for this generation no token is made, and respond falls back to rejection.
        if (maybePrivateKey.isEmpty()) {
            return Optional.empty();
        }

        var issuedAt = clock.instant();
        // Both instants come from the injected clock; for example, a one-hour token lifetime puts
        // the expiry exactly one hour after issuance.
        var expiresAt = issuedAt.plus(cacheConfig.tokenLifetime());

        var signedJwt = signJwt(providedRole, maybePrivateKey.get(), issuedAt, expiresAt);

        // Logged only after signing has succeeded.
        logIssuance(providedRole, issuedAt, expiresAt);

        return Optional.of(signedJwt);
    }

    /**
     * Response when no signed JWT could be produced. A CLI that requires the
     * {@link JwkGeneration#DV_JWK_2026_3} key while only the {@link JwkGeneration#GE_JWK} key is
     * available is told to upgrade Develocity; otherwise the generic message is returned.
     */
    private HttpResponse rejection(JwkGeneration generation) {
        // The older key is checked only to choose the message; both paths answer 403 with the same
        // media type.
        if (generation == JwkGeneration.DV_JWK_2026_3 && state.privateKey(JwkGeneration.GE_JWK).isPresent()) {
            log.warn("Check-in rejected because the connected Develocity server did not provide the {} entitlement JWK generation this CLI version requires", generation);
            return rejectWithReason(ENTITLEMENT_MISSING_MESSAGE);
        }
        log.warn("Check-in to Edge node failed because the private key is not available");
        return rejectWithReason(PRIVATE_KEY_MISSING_MESSAGE);
    }

    private static CheckInBody buildBody(String signedJwt, @Nullable String clientHeader) {
        var parsed = ClientHeader.parse(clientHeader);
        // The header may be null and is passed to ClientHeader.parse as is.
        var derived = HandshakeDerivation.derive(edgeConfig, parsed);

        var handshake = new HandshakeDescriptor(
            edgeConfig.asString(),
            null,
            derived.websocketUrl(),
            derived.heartbeatTimeoutSeconds()
        );
        return new CheckInBody(signedJwt, handshake);
    }

    private HttpResponse toResponse(CheckInBody body) {
        try {
            // A serialisation failure is rethrown unchecked from the handler.
            return HttpResponse.of(HttpStatus.OK, MediaType.JSON_UTF_8, mapper.writeValueAsBytes(body));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void logIssuance(String[] providedRole, Instant issuedAt, Instant expiresAt) {
        // A token with no roles is logged at warn level; one with roles is logged only at debug.
        if (providedRole.length > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Returning JWT with roles {}, issued at {}, expiring at {}", providedRole, instantFormat.format(issuedAt), instantFormat.format(expiresAt));
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Returning JWT with no roles, issued at {}, expiring at {}", instantFormat.format(issuedAt), instantFormat.format(expiresAt));
            }
        }
    }

    /**
     * Feeds the role list in signedToken, where OK and HISTORICALLY_OK count as enabled. Example:
     * SETUP_CACHE enabled and ARTIFACT_CACHE not gives roles ["SETUP_CACHE"]; with neither
     * enabled, the array is empty and a token is still issued.
     */
    private boolean isFeatureEnabled(FeatureFlags featureFlag) {
        return switch (state.featureStatus(featureFlag)) {
            case OK, HISTORICALLY_OK -> true;
            default -> false;
        };
    }

    /**
     * Maps the calling CLI's version to the {@link JwkGeneration} used for JWT signing: versions
     * at or above {@link CliVersions#DV_JWK_2026_3_MINIMUM} use {@link JwkGeneration#DV_JWK_2026_3};
     * older or missing versions use {@link JwkGeneration#GE_JWK}.
     */
    private static JwkGeneration generationFor(@MaybeNull SemanticVersion cliVersion) {
        // The threshold is inclusive, so a CLI exactly at DV_JWK_2026_3_MINIMUM uses the newer
        // generation.
        if (cliVersion != null && !cliVersion.isLowerThan(CliVersions.DV_JWK_2026_3_MINIMUM)) {
            return JwkGeneration.DV_JWK_2026_3;
        }
        return JwkGeneration.GE_JWK;
    }

    private String signJwt(String[] providedRole, RSAPrivateKey rsaPrivateKey, Instant issuedAt, Instant expiresAt) {
        // Only the private key is given to the algorithm, which is all that signing needs.
        return JWT.create()
            .withSubject(cacheConfig.jwtSubject())
            .withIssuer(cacheConfig.jwtIssuer())
            .withIssuedAt(issuedAt)
            .withExpiresAt(expiresAt)
            .withArrayClaim("roles", providedRole)
            .sign(Algorithm.RSA256(null, rsaPrivateKey));
    }

    private static HttpResponse rejectWithReason(String reason) {
        // Rejections use a custom media type rather than plain text, with the reason as the body.
        return HttpResponse.of(
            HttpStatus.FORBIDDEN,
            MediaType.parse("text/vnd.gradle.client-not-accepted-reason"),
            reason
        );
    }
}
