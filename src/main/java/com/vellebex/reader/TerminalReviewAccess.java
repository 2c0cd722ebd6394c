/*
 * Boolean rules deciding whether a terminal user may review records and whether they see only a
 * section list. Review needs workspace membership and the global switch; departmental users then
 * pass by their department, others by either vehicle or payroll access.
 */
package com.vellebex.reader;

final class TerminalReviewAccess {
    static boolean canReview(boolean workspaceMember, boolean allEnabled, boolean byVehicle,
            boolean payrollEnabled, boolean departmental, String department, boolean departmentEnabled) {
        if (!workspaceMember || !allEnabled) return false;
        if (departmental) {
            if ("vehicle".equals(department)) return byVehicle && departmentEnabled;
            if ("employee".equals(department)) return payrollEnabled;
            return false;
        }
        return byVehicle || payrollEnabled;
    }

    static boolean sectionsOnly(boolean reviewer, boolean all, boolean departmental,
            String department, boolean hasAllowedItems, boolean orderReviewFulfilled) {
        if (!reviewer) return false;
        if (!all && !departmental) return true;
        if ("orderReview".equals(department)) return !orderReviewFulfilled;
        // department must be non-null here. An empty department gives false; a named one shows
        // sections only when it has no allowed items.
        return !department.isEmpty() && !hasAllowedItems;
    }
}
