/*
 * Names the request metrics of a client: "<prefix>.requests" and the like, tagged by method,
 * status and the remote service, as Armeria's default naming does under the given prefix.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.metric.MeterIdPrefixFunction;

final class ClientMetricNaming {

    private ClientMetricNaming() {
    }

    static MeterIdPrefixFunction prefixFunction(String name) {
        return MeterIdPrefixFunction.ofDefault(name).withTags("client", name.substring(name.lastIndexOf('.') + 1));
    }
}
