package com.vellebex.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** Address validation and ordering for device connections. */
final class EndpointPolicy {
    /** Returns the four canonical octets or null for anything else. */
    static int[] octets(String value) {
        if (value == null || !value.matches(
                "(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return null;
        String[] parts = value.split("\\.");
        int[] result = new int[4];
        for (int i = 0; i < 4; i++) {
            result[i] = Integer.parseInt(parts[i]);
            if (result[i] > 255) return null;
        }
        return result;
    }

    static boolean remote(String value) {
        int[] ip = octets(value);
        return ip != null && ip[0] == 100 && ip[1] >= 64 && ip[1] <= 127;
    }

    static boolean valid(String value) {
        int[] ip = octets(value);
        // Accepts 10/8, 172.16/12, 192.168/16, 169.254/16 and the remote range.
        return ip != null && (remote(value) ||
            ip[0] == 10 || (ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31)
            || (ip[0] == 192 && ip[1] == 168) || (ip[0] == 169 && ip[1] == 254));
    }

    /**
     * Build a deterministic candidate order: private addresses first, then
     * remote ones, each in first-seen order without duplicates.
     */
    static List<String> candidates(String current, List<String> previous,
            boolean includePrivate, boolean includeRemote) {
        // LinkedHashSet preserves first-seen order and rejects duplicates.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // current goes first, so it leads its group. Invalid hosts are dropped by the valid and
        // remote checks.
        List<String> all = new ArrayList<>();
        all.add(current);
        all.addAll(previous);
        if (includePrivate) {
            for (String host : all) if (valid(host) && ! remote(host)) result.add(host);
        }
        if (includeRemote) {
            for (String host : all) if (remote(host)) result.add(host);
        }
        return new ArrayList<>(result);
    }

    /** Client behavior supplied by each caller. */
    interface Attempt<T> {
        T request(String host) throws Exception;
        String discover() throws Exception;
        boolean fatal(IOException cause);
        void connected(String host);
    }

    /**
     * Try private candidates, run discovery, then use a remote
     * candidate only when every private route failed.
     */
    static <T> T connect(List<String> candidates, Attempt<T> attempt,
            Supplier<IOException> none) throws Exception {
        return connect(candidates, attempt, none, false);
    }

    /**
     * @param allowDiscoveredRetry true to request a discovered address even
     *        when it was already tried from the candidate list.
     */
    static <T> T connect(List<String> candidates, Attempt<T> attempt,
            Supplier<IOException> none, boolean allowDiscoveredRetry) throws Exception {
        Set<String> failed = new HashSet<>();
        IOException last = null;
        // The list is re-run through candidates so that only valid, deduplicated hosts are tried.
        // Remote hosts wait until after discovery.
        for (String host : candidates(
                "", candidates, true, true)) {
            if (remote(host)) continue;
            // The host is recorded before the request, so a discovered address equal to it is
            // skipped unless allowDiscoveredRetry is set.
            failed.add(host);
            try {
                T result = attempt.request(host);
                attempt.connected(host);
                return result;
            } catch (IOException e) {
                last = e;
                // A fatal IOException ends the whole sequence. Non-IO exceptions are not caught
                // and propagate immediately.
                if (attempt.fatal(e)) throw e;
            }
        }

        String discovered = null;
        try {
            discovered = attempt.discover();
        } catch (IOException e) {
            last = e;
            if (attempt.fatal(e)) throw e;
        }
        // valid(null) is false, so a null discovery goes straight to the remote candidates.
        if (valid(discovered) && ! remote(discovered)
                && (! failed.contains(discovered) || allowDiscoveredRetry)) {
            try {
                T result = attempt.request(discovered);
                attempt.connected(discovered);
                return result;
            } catch (IOException e) {
                last = e;
                if (attempt.fatal(e)) throw e;
            }
        }

        for (String host : candidates(
                "", candidates, true, true)) {
            if (! remote(host)) continue;
            try {
                T result = attempt.request(host);
                attempt.connected(host);
                return result;
            } catch (IOException e) {
                if (attempt.fatal(e)) throw e;
                last = e;
            }
        }

        // The last non-fatal failure becomes the cause of the caller-supplied exception.
        IOException fallback = none.get();
        if (last != null) fallback.initCause(last);
        throw fallback;
    }

    /** Decide whether a network may be used for a device request. */
    static boolean acceptsNetwork(boolean tailscale, boolean wifi,
            boolean vpn, boolean notVpn) {
        // A Tailscale request accepts only a VPN network. Otherwise the network must be Wi-Fi
        // and not a VPN.
        return tailscale ? vpn
                : wifi && ! vpn && notVpn;
    }
}
