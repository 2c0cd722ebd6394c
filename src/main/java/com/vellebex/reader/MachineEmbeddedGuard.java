/*
 * Returns true only when all three flags are set, the current user, workspace and credential are
 * each non-null and non-empty, and each equals its captured counterpart. Any false flag, empty
 * current value or mismatch gives false. A null captured value fails the equals check.
 */
package com.vellebex.reader;

final class MachineEmbeddedGuard {

    static boolean mayReveal(
            boolean managedProfile,
            boolean fullPasswordVerified,
            boolean serverGranted,
            String currentUser,
            String currentWorkspace,
            String currentCredential,
            String capturedUser,
            String capturedWorkspace,
            String capturedCredential) {
        return managedProfile
                && fullPasswordVerified
                && serverGranted
                && nonempty(currentUser)
                && nonempty(currentWorkspace)
                && nonempty(currentCredential)
                && currentUser.equals(capturedUser)
                && currentWorkspace.equals(capturedWorkspace)
                && currentCredential.equals(capturedCredential);
    }

    private static boolean nonempty(String value) {
        return value != null && !value.isEmpty();
    }

    private MachineEmbeddedGuard() {
        // Utility
    }
}
