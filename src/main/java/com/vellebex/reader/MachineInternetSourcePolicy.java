/*
 * Accepts a source string only if it parses as an absolute https URI whose host, compared
 * case-insensitively, is one of five fixed names, with no user info, explicit port, query or
 * fragment. Anything else, including a parse error, returns false.
 */
package com.vellebex.reader;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class MachineInternetSourcePolicy {
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "www.otolub.com.tr",
            "www.lubegross.com",
            "www.pazarama.com",
            "www.n11.com",
            "www.avansas.com"));

    static boolean allowed(String source) {
        if (source == null || source.length() > 2048 || source.isEmpty()
                || source.chars().anyMatch(character -> character <= 0x20 || character == 0x7f)
                || source.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(source);
            String host = uri.getHost();
            return !uri.isOpaque()
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && host != null
                    && HOSTS.contains(host.toLowerCase(Locale.ROOT))
                    && uri.getRawUserInfo() == null
                    && uri.getPort() == -1
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private MachineInternetSourcePolicy() {
        // Utility
    }
}
