/*
 * Grants stock access from the contact's flag when contactServerApi is set; otherwise both
 * directStockApi and deviceAllowsStock must hold.
 */
package com.vellebex.reader;

final class DepotStockAccess {
    static boolean allowed(boolean contactServerApi, boolean contactAllowsStock,
                           boolean directStockApi, boolean deviceAllowsStock) {
        return contactServerApi ? contactAllowsStock : directStockApi && deviceAllowsStock;
    }
}
