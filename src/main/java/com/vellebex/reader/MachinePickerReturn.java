/*
 * Holds the outcome of a picker started for one scope, draft and ticket, and decides what to do
 * with it once that outcome and the picker's state are known.
 */
package com.vellebex.reader;

final class MachinePickerReturn {
    enum Decision { WAIT, DELIVER, CANCEL, DROP }

    private boolean completed, success;
    final String scope, draft, ticket;

    MachinePickerReturn(String scope, String draft, String ticket) {
        // Scope must be 64 lowercase hex digits, draft 1 to 100 word characters or hyphens, and
        // ticket 36 hex digits or hyphens.
        if (scope == null || !scope.matches("[a-f0-9]{64}") || draft == null || !draft.matches("[\\w-]{1,100}") || ticket == null || !ticket.matches("[a-f0-9-]{36}"))
            throw new IllegalArgumentException("Invalid picker return");
        this.scope = scope; this.draft = draft; this.ticket = ticket;
    }

    void complete(boolean success) { completed = true; this.success = success; }
    boolean completed() { return completed; }
    boolean succeeded() { return success; }

    /**
     * Order matters: an unfinished picker waits even if the ids changed, and mismatched ids are
     * dropped before the picker's closed state is considered.
     */
    Decision decide(String activeScope, String activeDraft, String activeTicket, boolean pickerClosed) {
        if (!completed) return Decision.WAIT;
        if (!scope.equals(activeScope) || !draft.equals(activeDraft) || !ticket.equals(activeTicket)) return Decision.DROP;
        if (!pickerClosed) return Decision.WAIT;
        return success ? Decision.DELIVER : Decision.CANCEL;
    }
}
