/*
 * Checks how a node with no parent refuses entitlement requests, both check-in over HTTP and
 * client verification and challenge answers through the injected services. Each test starts a node
 * with EdgeNodeMainTest.startNode on its own temporary directory and stops it in finally.
 */
package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.edgenode.ChallengeResponder;
import com.torronix.enterprise.edgenode.ClientDescriptor;
import com.torronix.enterprise.edgenode.DescriptorVerifierPort;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.exec.ExecController;

class EntitlementJobsTest {

    @TempDir
    Path dir;

    @Test
    void checkInIsRefusedWithoutAPrivateKeyForOldAndNewClis() throws Exception {
        EdgeNode node = EdgeNodeMainTest.startNode(dir);
        try {
            // Both check-in paths crossed with two client versions in the User-Agent make four
            // requests, and every one must get the same 403 refusal: the reason content type, the
            // missing-key text and no Deprecation header.
            for (String path : new String[] {"check-in", "check-in/v2"}) {
                for (String cliVersion : new String[] {"1.4.0", "2.0.0"}) {
                    HttpResponse<String> response = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.apiPort() + "/artifact-cache/" + path))
                            .header("User-Agent", "develocity-artifact-cache/" + cliVersion).build(),
                        HttpResponse.BodyHandlers.ofString());
                    assertEquals(403, response.statusCode());
                    assertEquals("text/vnd.gradle.client-not-accepted-reason", response.headers().firstValue("content-type").orElseThrow());
                    assertEquals("Private key is not available", response.body());
                    assertTrue(response.headers().firstValue("Deprecation").isEmpty());
                }
            }
        } finally {
            node.stop();
        }
    }

    @Test
    void clientVerificationAndChallengesAreRefusedWithoutAParent() throws Exception {
        EdgeNode node = EdgeNodeMainTest.startNode(dir);
        try {
            DescriptorVerifierPort verifier = node.injector().getInstance(DescriptorVerifierPort.class);
            // Both extension clients get the no-parent reason, while the client named "gradle" is
            // answered as unsupported instead.
            assertEquals("This Edge node is not connected to a parent server.",
                verifier.accept(new ClientDescriptor("maven-extension", "1.2.0")).rejectionReason());
            assertEquals("This Edge node is not connected to a parent server.",
                verifier.accept(new ClientDescriptor("sbt-plugin", "1.2.0")).rejectionReason());
            assertEquals("This client is unsupported.", verifier.accept(new ClientDescriptor("gradle", "1.2.0")).rejectionReason());

            ChallengeResponder responder = node.injector().getInstance(ChallengeResponder.class);
            CompletableFuture<ChallengeResponder.Response> response = new CompletableFuture<>();
            // respondTo returns a promise that needs a Ratpack execution, so it is forked on the
            // node's ExecController and its result handed to a CompletableFuture; errors complete
            // the future exceptionally, so get rethrows them rather than waiting out the timeout.
            node.injector().getInstance(ExecController.class).fork().onError(response::completeExceptionally)
                .start(execution -> responder.respondTo("challenge", new ClientDescriptor("maven-extension", "1.2.0")).then(response::complete));
            // With no parent the challenge is still answered, but the response carries no
            // signature.
            assertNull(response.get(10, TimeUnit.SECONDS).signature());
        } finally {
            node.stop();
        }
    }
}
