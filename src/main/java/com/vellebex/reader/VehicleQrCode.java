/*
 * Accepts only the exact vehicle URI form ending in 48 lowercase hex characters, since matches
 * checks the whole string.
 */
package com.vellebex.reader;

final class VehicleQrCode {
    static boolean valid(String scanned) {
        return scanned != null &&
                scanned.matches("vellebex://vehicle/v1/[0-9a-f]{48}");
    }
}
