/*
 * The trust of a request, from the requestTrust section of the configuration file (followed as
 * it changes): the settings apply when addresses are listed, and a request is trusted when its
 * connection comes from one of them. Without settings a request is untrusted and not
 * trusted-only.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.linecorp.armeria.common.util.InetAddressPredicates;
import com.linecorp.armeria.server.ServiceRequestContext;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public final class RequestTrust {

    record Settings(Predicate<InetAddress> trustedAddresses, boolean trustedOnly) {
    }

    private static volatile Holders<Optional<Settings>> settings;

    private RequestTrust() {
    }

    @Inject
    static void configure(ConfigurationService configurationService) {
        settings = Holders.of(configurationService, RequestTrustConfig.class, RequestTrust::settingsOf);
    }

    static Optional<Settings> settingsOf(RequestTrustConfig config) {
        List<String> addresses = config.trustedAddresses();
        if (addresses.isEmpty()) {
            return Optional.empty();
        }
        Predicate<InetAddress> trusted = addresses.stream()
            .map(address -> address.contains("/") ? InetAddressPredicates.ofCidr(address) : InetAddressPredicates.ofExact(address))
            .reduce(Predicate::or)
            .orElseThrow();
        return Optional.of(new Settings(trusted, config.trustedOnly()));
    }

    public static Optional<Settings> settings(ServiceRequestContext requestContext) {
        Holders<Optional<Settings>> holder = settings;
        return holder == null ? Optional.empty() : holder.get();
    }

    public static boolean isTrusted(ServiceRequestContext requestContext) {
        return settings(requestContext).filter(s -> s.trustedAddresses().test(requestContext.remoteAddress().getAddress())).isPresent();
    }

    public static boolean isTrustedOnly(ServiceRequestContext requestContext) {
        return isTrusted(requestContext) && settings(requestContext).orElseThrow().trustedOnly();
    }
}
