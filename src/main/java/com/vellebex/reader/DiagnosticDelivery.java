/*
 * A single order-independent check deciding whether a batch of sent ids counts as confirmed.
 */
package com.vellebex.reader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Gönderilen ve onaylanan kimlik listelerinin birebir eşleştiğini denetler. */
final class DiagnosticDelivery {
    static boolean confirmed(List<String> sentIds, List<String> confirmedIds) {
        // A batch must hold 1 to 10 ids, and both lists must be the same length.
        if (sentIds == null || confirmedIds == null ||
                sentIds.isEmpty() || sentIds.size() > 10 ||
                sentIds.size() != confirmedIds.size()) return false;
        Set<String> sent = new HashSet<>(sentIds);
        Set<String> confirmed = new HashSet<>(confirmedIds);
        // Comparing set sizes with list sizes rejects duplicates in either list. For example, sent
        // [a, b] with confirmed [b, a] passes, but confirmed [a, a] fails.
        return !sent.contains(null) &&
                sent.size() == sentIds.size() &&
                confirmed.size() == confirmedIds.size() &&
                sent.equals(confirmed);
    }
}
