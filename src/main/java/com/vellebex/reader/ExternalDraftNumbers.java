/*
 * Turns a typed number in comma-decimal style into dot-decimal text, or null when blank.
 */
package com.vellebex.reader;

import java.io.IOException;

final class ExternalDraftNumbers {
    static String normalize(String text, int decimals) throws IOException {
        if (text == null || text.trim().isEmpty()) return null;
        String out = text.trim();
        // Examples: "1.234,5" becomes "1234.5" and "12,50" becomes "12.50". "1.234" is rejected as
        // ambiguous, and "12.5" passes through unchanged.
        if (out.matches("[0-9]{1,3}(\\.[0-9]{3})+,\\d+")) {
            out = out.replace(".", "").replace(',', '.');
        } else if (out.matches("[0-9]+,\\d+")) {
            out = out.replace(',', '.');
        } else if (out.matches("[0-9]{1,3}(\\.[0-9]{3})+")) {
            throw new IOException("Sayıdaki nokta belirsiz. Binlik ayraç kullanmadan tekrar girin.");
        }
        if (!out.matches("[0-9]{1,10}(\\.[0-9]{1," + decimals + "})?")
                || Double.parseDouble(out) > 1_000_000_000d) {
            throw new IOException("Sayı geçersiz.");
        }
        return out;
    }
}
