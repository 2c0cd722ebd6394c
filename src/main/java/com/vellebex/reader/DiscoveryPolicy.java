/*
 * Builds the list of broadcast addresses for local discovery from interface networks given as
 * "address/prefix", and validates a discovery reply against the expected instance, fingerprint,
 * ports and a local address. remaining caps how long one wait may block before a deadline.
 */
package com.vellebex.reader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Sınırlı yerel keşif hedefleri ve keşif yanıtı doğrulaması. */
final class DiscoveryPolicy {
    private DiscoveryPolicy() {}

    static List<String> targets(List<String> networks) {
        Set<String> targets = new LinkedHashSet<>();
        for (String network : networks) {
            if (targets.size() >= 8) break;
            if (network == null) continue;
            String[] parts = network.split("/", -1);
            if (parts.length != 2 || !parts[1].matches("[0-9]{1,2}")) continue;
            int prefix = Integer.parseInt(parts[1]);
            // Yalnızca /1–/30 önekli yerel ağlar için yayın adresi hesaplanır.
            if (prefix < 1 || prefix > 30 || !EndpointPolicy.valid(parts[0]) ||
                    EndpointPolicy.remote(parts[0])) continue;
            long address = 0;
            for (int octet : EndpointPolicy.octets(parts[0])) address = (address << 8) | octet;
            long mask = (0xFFFF_FFFFL << (32 - prefix)) & 0xFFFF_FFFFL;
            long broadcastBits = (address & mask) | (~mask & 0xFFFF_FFFFL);
            String broadcast = ((broadcastBits >>> 24) & 0xFF) + "." + ((broadcastBits >>> 16) & 0xFF) + "." +
                    ((broadcastBits >>> 8) & 0xFF) + "." + (broadcastBits & 0xFF);
            if (EndpointPolicy.valid(broadcast) && !EndpointPolicy.remote(broadcast)) {
                targets.add(broadcast);
            }
        }
        targets.add("255.255.255.255");
        return new ArrayList<>(targets);
    }

    static boolean accepts(String instance, String fingerprint,
                           String expectedInstance, String expectedFingerprint,
                           int tcp, int udp, String address) {
        // The fingerprint must be exactly 32 lowercase hex characters, and the ports must equal
        // fixed values.
        return instance != null && !instance.isEmpty() && instance.length() <= 128 &&
                instance.equals(expectedInstance) &&
                fingerprint != null && fingerprint.matches("[a-f0-9]{32}") &&
                fingerprint.equals(expectedFingerprint) &&
                tcp == BuildConfig.READER_PORT &&
                udp == 4791 &&
                EndpointPolicy.valid(address) && !EndpointPolicy.remote(address);
    }

    static int remaining(long deadline, long now) {
        // Clamps the time left to 0–1500 ms before the int cast: a 4000 ms gap gives 1500, and a
        // past deadline gives 0.
        return (int) Math.min(1_500, Math.max(0, deadline - now));
    }
}
