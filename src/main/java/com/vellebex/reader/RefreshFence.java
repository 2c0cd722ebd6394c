package com.vellebex.reader;

/** Tracks the newest observed refresh marker ("scope:version") and the one last applied. */
final class RefreshFence {
    private String newest;
    private String applied;

    /**
     * The marker must not be null, because observe and pending call methods on newest.
     */
    RefreshFence(String initialMarker) {
        newest = initialMarker;
        applied = initialMarker;
    }

    /**
     * Parses the text after the last colon, or the whole marker if it has no colon; a non-numeric
     * tail gives -1.
     */
    static long version(String marker) {
        try {
            return Long.parseLong(marker.substring(marker.lastIndexOf(':') + 1));
        } catch (Exception missing) {
            return -1L;
        }
    }

    /**
     * A marker without a colon has an empty scope, so observe ignores it.
     */
    static String scope(String marker) {
        int index = marker.lastIndexOf(':');
        return index < 0 ? "" : marker.substring(0, index);
    }

    synchronized void observe(String marker) {
        if (scope(marker).isEmpty() || version(marker) < 0) return; // not a scope:version marker
        // A marker from another scope replaces the newest one; within one scope an
        // older version never rewinds it.
        if (!scope(marker).equals(scope(newest)) || version(marker) >= version(newest)) {
            newest = marker;
        }
    }

    synchronized String pending(boolean clear) {
        // Returns an empty string when a clear is requested or when nothing newer than the applied
        // marker has been seen.
        return !clear && !newest.equals(applied) ? newest : "";
    }

    synchronized boolean needsClear(String marker) {
        // With nothing applied yet, only a marker with a positive version needs a clear.
        return !marker.equals(applied) && (!applied.isEmpty() || version(marker) > 0);
    }

    /**
     * Only this method moves applied; observe changes newest alone.
     */
    synchronized void acknowledge(String marker) {
        applied = marker;
    }
}
