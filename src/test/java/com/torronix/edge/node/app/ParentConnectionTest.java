package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.buildcache.common.node.controller.client.ControllerConnectionStatus;
import com.torronix.enterprise.edgenode.ControllerClient;
import com.torronix.enterprise.edgenode.PeerDiscoveryEndpointGroup;
import com.torronix.enterprise.edgenode.SignInFailureReason;
import com.torronix.stubs.controller.ControllerStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParentConnectionTest {

    @TempDir
    Path dir;

    @Test
    void nodesSignInAndDiscoverEachOtherAndAWrongSecretIsRefused() throws Exception {
        var parent = new ControllerStandIn(0, "s3cret", Set.of("a", "b"), Duration.ofSeconds(15)).start();
        String address = "http://127.0.0.1:" + parent.port();
        EdgeNode a = EdgeNodeMainTest.startNode(dir.resolve("a"), "--node-id", "a", "--parent-address", address, "--access-key", "s3cret", "--advertised-address", "http://127.0.0.1:25901");
        EdgeNode b = EdgeNodeMainTest.startNode(dir.resolve("b"), "--node-id", "b", "--parent-address", address, "--access-key", "s3cret", "--advertised-address", "http://127.0.0.1:25902");
        EdgeNode wrong = EdgeNodeMainTest.startNode(dir.resolve("c"), "--node-id", "a", "--parent-address", address, "--access-key", "wrong");
        try {
            var peersOfA = a.injector().getInstance(PeerDiscoveryEndpointGroup.class);
            await(() -> peersOfA.endpoints().size() == 1);
            assertEquals(25902, peersOfA.endpoints().getFirst().port());
            var signedIn = assertInstanceOf(ControllerConnectionStatus.SignedIn.class, a.injector().getInstance(ControllerClient.class).connectionStatus());
            assertEquals("stand-in", signedIn.details.gradleEnterpriseVersion);
            var session = a.injector().getInstance(ControllerClient.class).session().orElseThrow();
            assertTrue(session.getJwkKeysList().isEmpty() && session.getFeaturesMap().isEmpty());

            var wrongClient = wrong.injector().getInstance(ControllerClient.class);
            await(() -> wrongClient.connectionStatus() instanceof ControllerConnectionStatus.SignInFailure);
            assertEquals(SignInFailureReason.INCORRECT_SECRET, ((ControllerConnectionStatus.SignInFailure) wrongClient.connectionStatus()).reason);
        } finally {
            a.stop();
            b.stop();
            wrong.stop();
            parent.stop();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
