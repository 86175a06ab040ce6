package com.torronix.enterprise.edgenode;

import com.torronix.obfuscation.KeepRecord;

/**
 * The body returned by {@code GET /artifact-cache/check-in/v2}: the signed JWT and the
 * handshake description.
 */
@KeepRecord
public record CheckInBody(String token, HandshakeDescriptor handshake) {}
