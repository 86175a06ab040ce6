package com.torronix.enterprise.edgenode;

import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * A body containing a list of keys.
 */
@KeepRecord
public record KeyListBody(List<String> keys) {}
