package com.torronix.enterprise.edgenode;

import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * A body containing a list of key prefixes.
 */
@KeepRecord
public record PrefixListBody(List<String> prefixes) {}
