/*
 * Replication settings read from the "/node2NodeReplication" section: whether manifest entries of
 * a catalog snapshot are copied ahead of demand, and how many preemptive copies run at once.
 */
package com.torronix.buildcache.common.replication;

public class Node2NodeReplicationConfig {

    public boolean catalogSnapshotManifestBackfill;

    public int maxConcurrentPreemptiveCopies = 4;
}
