/*
 * The node's connection to its parent. Every interval it signs the node in with its id and secret
 * when it has no session, then reports the node's statuses and advertised address. From each
 * answer it publishes the parent-given peers (PeersDiscoveredEvent) and updates EdgeConfigHolder.
 * It keeps the session the parent granted, entitlement included, until the parent no longer knows
 * it. connectionStatus() is what the last exchange showed. Offline, it does nothing.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.client.grpc.GrpcClients;
import com.torronix.buildcache.common.node.controller.client.ControllerConnectionStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.edge.edge2controller.v1.ConnectionServiceGrpc;
import com.torronix.edge.edge2controller.v1.JwkKey;
import com.torronix.edge.edge2controller.v1.ReportRequest;
import com.torronix.edge.edge2controller.v1.ReportResponse;
import com.torronix.edge.edge2controller.v1.Session;
import com.torronix.edge.edge2controller.v1.SignInRequest;
import com.torronix.edge.edge2controller.v1.SignInResponse;
import com.torronix.edge.node.http.client.WebClientConfig;
import com.torronix.ratpack.exec.recurring.IntervalRecurringService;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.ExecController;

@Singleton
public class ControllerClient extends IntervalRecurringService {

    private static final Logger LOG = LoggerFactory.getLogger(ControllerClient.class);
    static final Duration REPORT_INTERVAL = Duration.ofSeconds(5);
    /**
     * One shared reader, used only to parse each granted key's JWK JSON into a tree.
     */
    private static final ObjectMapper JWK_READER = new ObjectMapper();

    private final RegistrationConfigService registrationConfig;
    private final EdgeNodeAppContext config;
    private final Set<NodeStatusProvider> statusProviders;
    private final EventPublisher eventPublisher;
    private final EdgeConfigHolder edgeConfigHolder;
    /**
     * Taken from the web client configuration once, and applied to the gRPC stub when that stub is
     * first built.
     */
    private final Duration responseTimeout;
    private final SessionStateStore sessionStateStore;

    /**
     * Volatile because exchange writes it on a blocking thread while connectionStatus() may read
     * it from another thread; it starts as Idle.
     */
    private volatile ControllerConnectionStatus status = new ControllerConnectionStatus.Idle();
    /**
     * Null means signed out: it is set from a successful sign-in and cleared when an exchange
     * fails with UNAUTHENTICATED.
     */
    @Nullable
    private volatile Session session;
    /**
     * Built on the first exchange and then reused; only the synchronized stub() method reads or
     * writes it.
     */
    @Nullable
    private ConnectionServiceGrpc.ConnectionServiceBlockingStub stub;

    @Inject
    public ControllerClient(ExecController execController, RegistrationConfigService registrationConfig, EdgeNodeAppContext config,
                            Set<NodeStatusProvider> statusProviders, EventPublisher eventPublisher, EdgeConfigHolder edgeConfigHolder,
                            WebClientConfig webClientConfig, SessionStateStore sessionStateStore) {
        super("controller-client", execController, REPORT_INTERVAL, Scheduling.INLINE);
        this.registrationConfig = registrationConfig;
        this.config = config;
        this.statusProviders = statusProviders;
        this.eventPublisher = eventPublisher;
        this.edgeConfigHolder = edgeConfigHolder;
        this.responseTimeout = webClientConfig.responseTimeout();
        this.sessionStateStore = sessionStateStore;
    }

    /**
     * Returns whatever setStatus last wrote, which is Idle until the first exchange changes it.
     */
    public ControllerConnectionStatus connectionStatus() {
        return status;
    }

    /** The session the parent granted, with the entitlement it carries; empty while signed out. */
    public Optional<Session> session() {
        return Optional.ofNullable(session);
    }

    @Override
    public void runIteration() {
        // When there are no connection settings, the iteration does nothing: no sign-in, no
        // report, and no status change.
        registrationConfig.connectionSettings().then(settings -> {
            if (settings.isPresent()) {
                // The gRPC calls block, so exchange runs through Blocking.get; an empty answer
                // (refusal or failure) skips apply, so the last config and peers stay in place.
                Blocking.get(() -> exchange(settings.get())).then(answer -> {
                    if (answer.isPresent()) {
                        apply(answer.get());
                    }
                });
            }
        });
    }

    private Optional<ReportResponse> exchange(RegistrationConfigService.ConnectionSettings settings) {
        try {
            // A sign-in happens only without a session, and status moves to Connecting only from
            // Idle, so a retry after a failure keeps showing that failure until the new outcome is
            // known.
            if (session == null) {
                if (status instanceof ControllerConnectionStatus.Idle) {
                    setStatus(new ControllerConnectionStatus.Connecting());
                }
                SignInResponse signIn = stub(settings.parentAddress()).signIn(
                    SignInRequest.newBuilder().setNodeId(settings.nodeId()).setSecret(settings.secret()).build());
                // An unspecified or unrecognised refusal becomes UnknownError; any other refusal
                // is mapped by constant name, so both enums must share names, or valueOf throws
                // and the RuntimeException branch sets UnknownError.
                if (!signIn.hasSession()) {
                    setStatus(signIn.getRefusal() == com.torronix.edge.edge2controller.v1.SignInRefusal.SIGN_IN_REFUSAL_UNSPECIFIED
                        || signIn.getRefusal() == com.torronix.edge.edge2controller.v1.SignInRefusal.UNRECOGNIZED
                        ? new ControllerConnectionStatus.UnknownError()
                        : new ControllerConnectionStatus.SignInFailure(SignInFailureReason.valueOf(signIn.getRefusal().name())));
                    return Optional.empty();
                }
                // Stored before the report is built, so the same iteration reports with the new
                // session's token.
                session = signIn.getSession();
                startSession(session);
            }
            var report = ReportRequest.newBuilder()
                .setSessionToken(session.getToken())
                .setAdvertisedAddress(config.advertisedServerAddress().uri().toString());
            // Statuses from every provider go into one report, in the Set's iteration order.
            statusProviders.forEach(provider -> report.addAllStatuses(provider.getNodeStatuses()));
            ReportResponse answer = stub(settings.parentAddress()).report(report.build());
            // SignedIn is set only once the report succeeds, and its version and page address come
            // from the session granted at sign-in, not from the report's answer.
            setStatus(new ControllerConnectionStatus.SignedIn(new ControllerConnectionStatus.SignedIn.Details(
                session.getParentVersion(), URI.create(session.getNodePageAddress()))));
            return Optional.of(answer);
        } catch (StatusRuntimeException e) {
            // hasSession is read before the session is cleared, so UNAUTHENTICATED from report
            // gives SignedOut, while from sign-in (no session yet) it gives NotController.
            setStatus(statusOf(e.getStatus(), session != null));
            // Dropping the session makes the next iteration sign in again, and the store is told
            // the session ended.
            if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                session = null;
                sessionStateStore.sessionEnded();
            }
            LOG.debug("Exchange with the parent at {} failed", settings.parentAddress(), e);
        } catch (RuntimeException e) {
            setStatus(new ControllerConnectionStatus.UnknownError());
            LOG.warn("Exchange with the parent at {} failed", settings.parentAddress(), e);
        }
        return Optional.empty();
    }

    /** Logs each change of the kind of status, so the log shows the connection's course. */
    private void setStatus(ControllerConnectionStatus next) {
        // Only the class is compared: SignedIn followed by SignedIn logs nothing, SignedIn
        // followed by ConnectionFailed logs "ConnectionFailed", and two ControllerErrors with
        // different descriptions log once.
        if (next.getClass() != status.getClass()) {
            LOG.info("Parent connection: {}", next.getClass().getSimpleName());
        }
        status = next;
    }

    /**
     * Nothing answering is a failed connection; an HTTP server without the parent's service (its
     * 404 becomes UNIMPLEMENTED) is no parent, nor is a server that asks a sign-in for HTTP
     * authentication (its 401 becomes UNAUTHENTICATED); an unknown session signs the node out.
     */
    static ControllerConnectionStatus statusOf(Status status, boolean hasSession) {
        // Example: DEADLINE_EXCEEDED with no description falls to the default and becomes
        // ControllerError("DEADLINE_EXCEEDED").
        return switch (status.getCode()) {
            case UNAVAILABLE -> new ControllerConnectionStatus.ConnectionFailed();
            case UNIMPLEMENTED -> new ControllerConnectionStatus.NotController();
            case UNAUTHENTICATED -> hasSession ? new ControllerConnectionStatus.SignedOut() : new ControllerConnectionStatus.NotController();
            case UNKNOWN -> new ControllerConnectionStatus.UnknownError();
            default -> new ControllerConnectionStatus.ControllerError(
                status.getDescription() != null ? status.getDescription() : status.getCode().name());
        };
    }

    private void apply(ReportResponse answer) throws Exception {
        // The keep-alive interval is empty when the answer leaves the field unset, which keeps
        // "unset" apart from an explicit 0 milliseconds.
        edgeConfigHolder.update(answer.getPartitioned(), answer.getReplicatesEntryTypes(),
            answer.hasKeepAliveIntervalMillis() ? Optional.of(Duration.ofMillis(answer.getKeepAliveIntervalMillis())) : Optional.empty(),
            answer.getKeepAliveCheckEnabled());
        eventPublisher.publish(new PeersDiscoveredEvent(answer.getPeerAddressesList())).then();
    }

    /**
     * Synchronized so that overlapping calls build only one stub; parentAddress is used only on
     * the first call, and later calls reuse that stub.
     */
    private synchronized ConnectionServiceGrpc.ConnectionServiceBlockingStub stub(URI parentAddress) {
        if (stub == null) {
            stub = GrpcClients.builder(parentAddress)
                .responseTimeout(responseTimeout)
                .build(ConnectionServiceGrpc.ConnectionServiceBlockingStub.class);
        }
        return stub;
    }

    // Hands the session's entitlement to the SessionStateStore: feature states and the private key
    // of each generation, also by its key id.
    private void startSession(Session granted) {
        // Feature names and status strings must equal the enum constants' names, or valueOf throws
        // IllegalArgumentException.
        Map<FeatureFlags, SessionStateStore.FeatureStatus> features = new EnumMap<>(FeatureFlags.class);
        granted.getFeaturesMap().forEach((feature, status) -> features.put(FeatureFlags.valueOf(feature), SessionStateStore.FeatureStatus.valueOf(status)));
        Map<JwkGeneration, RSAPrivateKey> keys = new EnumMap<>(JwkGeneration.class);
        Map<String, RSAPrivateKey> keysById = new HashMap<>();
        // Each key is parsed on its own: an unreadable one is logged and skipped while the rest
        // are kept, and a later key of the same generation or key id replaces an earlier one.
        for (JwkKey key : granted.getJwkKeysList()) {
            try {
                JsonNode jwk = JWK_READER.readTree(key.getJwk());
                // Only the modulus "n" and private exponent "d" are read, which is all an
                // RSAPrivateKeySpec needs.
                RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateKeySpec(base64UrlNumber(jwk, "n"), base64UrlNumber(jwk, "d")));
                keys.put(JwkGeneration.valueOf(key.getGeneration()), privateKey);
                keysById.put(jwk.path("kid").asText(), privateKey);
            } catch (IOException | GeneralSecurityException e) {
                LOG.warn("Ignoring an unreadable {} key from the parent", key.getGeneration(), e);
            }
        }
        sessionStateStore.sessionStarted(features, keys, keysById);
    }

    private static BigInteger base64UrlNumber(JsonNode jwk, String field) {
        // Signum 1 reads the decoded bytes as an unsigned big-endian magnitude, so a single byte
        // 0xFF gives 255, not -1.
        return new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path(field).asText()));
    }
}
