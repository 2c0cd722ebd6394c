/*
 * Checks which update offers UpdateAvailability.newer accepts: only a higher code for this
 * package, with a lowercase hash, a size in range and a non-blank version.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateAvailabilityTest {
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test public void offersOnlyANewerWellFormedPackageOfThisApp() {
        assertTrue(UpdateAvailability.newer(141, 142, "0.4.130", "com.vellebex.reader", 1024, HASH));
        assertFalse(UpdateAvailability.newer(141, 141, "0.4.129", "com.vellebex.reader", 1024, HASH));
        assertFalse(UpdateAvailability.newer(141, 142, "0.4.130", "com.example.other", 1024, HASH));
        // The same hash digits in uppercase are refused.
        assertFalse(UpdateAvailability.newer(141, 142, "0.4.130", "com.vellebex.reader", 1024, HASH.toUpperCase()));
        assertFalse(UpdateAvailability.newer(141, 142, "0.4.130", "com.vellebex.reader", 0, HASH));
        // A size of 0 is refused, as is one byte over 128 MiB (134217729).
        assertFalse(UpdateAvailability.newer(141, 142, "0.4.130", "com.vellebex.reader", 128L * 1024 * 1024 + 1, HASH));
        assertFalse(UpdateAvailability.newer(141, 142, " ", "com.vellebex.reader", 1024, HASH));
    }
}
