/*
 * Turns a failed request into short labels: an error code from the HTTP status and exception, a
 * screen name and an operation kind from the target, plus a retry delay by attempt count. screen
 * and operation both reduce the target through path first, and each picks the first rule that
 * matches.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Hatalar için teşhis kodu, ekran ve işlem adları üretir. */
final class DiagnosticPolicy {
    /**
     * Status is checked before the exception, so any 4xx or 5xx wins. Exact codes come before
     * ranges: 404 gives VALIDATION and 503 gives SERVER_UNAVAILABLE. TLS and TIMEOUT must precede
     * the IOException catch-all, since SSLException and SocketTimeoutException are both
     * IOExceptions.
     */
    static String code(Throwable error, int status) {
        if (status == 401) return "UNAUTHORIZED";
        if (status == 403) return "FORBIDDEN";
        if (status == 423) return "PIN_REQUIRED";
        if (status == 409) return "CONFLICT";
        if (status == 429) return "RATE_LIMIT";
        if (status >= 500) return "SERVER_UNAVAILABLE";
        if (status >= 400) return "VALIDATION";
        if (error instanceof SSLException) return "TLS";
        if (error instanceof SocketTimeoutException) return "TIMEOUT";
        if (error instanceof ConnectException || error instanceof NoRouteToHostException ||
                error instanceof UnknownHostException || error instanceof SocketException) return "OFFLINE";
        if (error instanceof IOException) return "IO";
        if (error instanceof IllegalArgumentException) return "VALIDATION";
        return "UNEXPECTED";
    }

    static String screen(String target) {
        String path = path(target);
        // Rule order decides overlaps, for example "document-scan" yields document, not barcode.
        // An empty path from a null target falls through to connection.
        if (path.contains("document") || path.equals("invoice-record")) return "document";
        if (path.startsWith("maintenance/")) return "maintenance";
        if (path.startsWith("guard/")) return "guard";
        if (path.startsWith("employee")) return "personnel";
        if (path.equals("order") || path.equals("orders")) return "work_order";
        if (path.equals("scan") || path.contains("barcode")) return "barcode";
        if (path.equals("products") || path.equals("preview") ||
                path.equals("movement") || path.startsWith("offline/")) return "stock";
        if (path.equals("bootstrap")) return "home";
        return "connection";
    }

    static String operation(String target, boolean post) {
        String path = path(target);
        if (path.startsWith("offline/")) return "sync";
        // The offline prefix is tested first, so "offline/preview" counts as sync.
        if (path.contains("preview") || path.endsWith("prepare")) return "preview";
        return post ? "submit" : "read";
    }

    private static String path(String target) {
        // Drops the query string, then strips "/terminal/" (10 characters) or a single leading
        // slash. For example, "/terminal/orders?page=2" becomes "orders".
        String path = target == null ? "" : target.split("\\?", 2)[0];
        if (path.startsWith("/terminal/")) return path.substring(10);
        return path.startsWith("/") ? path.substring(1) : path;
    }

    static long delay(int attempts) {
        // Doubles per attempt from one minute, capped at 15: attempts of 1 or less give 1 minute,
        // 3 give 4 minutes, and 5 or more give 16, clipped to 15. The result is in milliseconds.
        long minutes = 1L << Math.min(4, Math.max(0, attempts - 1));
        return Math.min(15L, minutes) * 60_000L;
    }
}
