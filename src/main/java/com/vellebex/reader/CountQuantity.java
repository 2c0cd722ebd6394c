/*
 * Parses a count entered with a dot or a comma and up to six decimals, and rejects values above
 * 10^12. For example, "12,5" gives 12.5, while "-1" or "1e3" throws.
 */
package com.vellebex.reader;

import java.math.BigDecimal;

/** Canonical sayim input; locale decimal separators do not change units. */
final class CountQuantity {
    static double parse(String text) {
        String clean = text.trim();
        if (!clean.matches("[0-9]+([.,][0-9]{1,6})?"))
            throw new IllegalArgumentException(
                    "Sayılan toplam miktarı girin. Stok yoksa 0 yazın.");
        var value = new BigDecimal(clean.replace(',', '.'));
        if (value.compareTo(new BigDecimal("1000000000000")) > 0)
            throw new IllegalArgumentException("Miktar izin verilen sınırı aşıyor.");
        return value.doubleValue();
    }
}
