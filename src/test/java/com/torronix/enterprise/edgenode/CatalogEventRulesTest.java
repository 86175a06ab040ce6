/*
 * Unit-tests CatalogReplicator's handling of catalog event batches without a running node. The
 * replicator is built directly over a ParentCatalog with a fresh Prometheus registry, with most
 * collaborators null. Streams are attached by hand through the currentStream, resumeToken and
 * catalogSynced fields, and events are built as protobuf CatalogEvents.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.buildcache.common.replication.Node2NodeReplicationConfig;
import com.torronix.edge.edge2controller.v1.CatalogEvent;
import com.torronix.edge.edge2controller.v1.CatalogEventType;
import com.torronix.edge.edge2controller.v1.CatalogEvents;
import com.torronix.edge.edge2controller.v1.Entry;

import io.grpc.Status;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Clock;

import org.junit.jupiter.api.Test;

class CatalogEventRulesTest {

    final ParentCatalog parentCatalog = new ParentCatalog(new EntryConverter(), new PrometheusMeterRegistry(PrometheusConfig.DEFAULT));
    final CatalogReplicator replicator = replicator();

    CatalogReplicator replicator() {
        // the node's settings at their defaults: replication off, no direct entry loading
        var config = (EdgeNodeAppContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EdgeNodeAppContext.class},
            (proxy, method, args) -> InvocationHandler.invokeDefault(proxy, method, args));
        return new CatalogReplicator(null, Clock.systemUTC(), parentCatalog, null, new EntryConverter(), config, null, null, null,
            new ReadThroughMode(config), new Node2NodeReplicationConfig(), new EdgeConfigHolder());
    }

    static CatalogEvents events(String token, CatalogEventType type, String... keys) {
        // Every key becomes one event of the given type with only its store key set, and all share
        // the batch's resume token.
        var events = CatalogEvents.newBuilder().setResumeToken(token);
        for (String key : keys) {
            events.addCatalogEvents(CatalogEvent.newBuilder().setCatalogEventType(type).setEntry(Entry.newBuilder().setStoreKey(key)));
        }
        return events.build();
    }

    CatalogReplicator.CatalogEventStream attach() {
        // Opens a stream from the replicator's current token and makes it current, as a live
        // subscription would, so its events are applied.
        return replicator.currentStream = replicator.new CatalogEventStream(replicator.resumeToken);
    }

    @Test
    void appliesTheAddsOfABatchBeforeItsRemoves() {
        // Merging the two messages joins their event lists: REMOVE img/a, then ADD img/a and
        // img/b. Because adds are applied first, img/a ends removed and only img/b remains.
        var batch = events("t1", CatalogEventType.REMOVE, "img/a").toBuilder()
            .mergeFrom(events("t1", CatalogEventType.ADD, "img/a", "img/b")).build();

        attach().onNext(batch);

        assertEquals(1, parentCatalog.size.sum());
        assertTrue(parentCatalog.contains(CatalogEntry.of("img/b", "", false)));
    }

    @Test
    void keepsTheTokenOfTheCurrentStreamAcrossAnErrorThatIsNoRefusal() {
        var stream = attach();
        stream.onNext(events("t1", CatalogEventType.ADD, "img/a"));
        replicator.catalogSynced = true;

        // a superseded stream changes neither the catalog nor the token
        replicator.new CatalogEventStream(null).onNext(events("t2", CatalogEventType.ADD, "img/b"));
        assertEquals(1, parentCatalog.size.sum());

        // UNAVAILABLE is not a refusal, so the stream is dropped but the synced flag stays, and
        // the next stream resumes from t1.
        stream.onError(Status.UNAVAILABLE.asRuntimeException());
        assertNull(replicator.currentStream);
        assertTrue(replicator.catalogSynced);
        assertEquals("t1", attach().openedFrom);
    }
}
