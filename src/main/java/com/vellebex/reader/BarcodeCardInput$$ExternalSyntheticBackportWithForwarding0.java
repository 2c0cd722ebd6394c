/*
 * Declares a public final class with no fields or methods, so it carries no state and no
 * behaviour.
 */
package com.vellebex.reader;

public final class BarcodeCardInput$$ExternalSyntheticBackportWithForwarding0 {
}
