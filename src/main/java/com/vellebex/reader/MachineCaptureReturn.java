/*
 * Holds the identifiers of one camera capture, checked against fixed formats at construction,
 * together with its later outcome. decide tells the caller to wait, deliver the image, cancel, or
 * drop a return that no longer matches the live scope, draft and ticket.
 */
package com.vellebex.reader;

final class MachineCaptureReturn {
    enum Decision {
        WAIT,
        DELIVER,
        CANCEL,
        DROP
    }

    final String scope;
    final String draft;
    final String ticket;
    final String name;
    private boolean completed;
    private boolean success;

    MachineCaptureReturn(String scope, String draft, String ticket, String name) {
        // Any null or malformed value throws, so every built instance holds well-formed
        // identifiers.
        if (scope == null || !scope.matches("[a-f0-9]{64}")
                || draft == null || !draft.matches("[\\w-]{1,100}")
                || ticket == null || !ticket.matches("[a-f0-9-]{36}")
                || name == null || !name.matches("machine-[a-f0-9-]{36}\\.jpg")) {
            throw new IllegalArgumentException("Invalid camera return");
        }
        this.scope = scope;
        this.draft = draft;
        this.ticket = ticket;
        this.name = name;
    }

    void complete(boolean imageSaved) {
        completed = true;
        success = imageSaved;
    }

    boolean completed() {
        return completed;
    }

    boolean succeeded() {
        return success;
    }

    Decision decide(String liveScope, String liveDraft, String liveTicket, boolean ready) {
        if (!completed) return Decision.WAIT;
        // A return for another scope, draft or ticket is stale.
        if (!scope.equals(liveScope) || !draft.equals(liveDraft) || !ticket.equals(liveTicket)) {
            return Decision.DROP;
        }
        // ready is checked only after the identifiers match, so a stale return is dropped even
        // while the caller is not ready.
        if (!ready) return Decision.WAIT;
        return success ? Decision.DELIVER : Decision.CANCEL;
    }
}
