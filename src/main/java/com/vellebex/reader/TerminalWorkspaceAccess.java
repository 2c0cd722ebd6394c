/*
 * Decides whether a workspace may start: never when unauthenticated, always when not a sketch, and
 * for a sketch only for the vehicle or employee flow with the matching permission.
 */
package com.vellebex.reader;

final class TerminalWorkspaceAccess {
    static boolean canStart(boolean sketch, String flow, boolean authenticated, boolean allowedCars, boolean allowedEmployees) {
        if (!authenticated) return false;
        if (!sketch) return true;
        if ("vehicle".equals(flow)) return allowedCars;
        if ("employee".equals(flow)) return allowedEmployees;
        return false;
    }
}
