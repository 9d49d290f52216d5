// Stand-in for the Adjoe SDK (an ad/offer SDK, not available here): it runs no process of its own,
// so the app never runs inside one.
package io.adjoe.sdk;

public class Adjoe {
    public static boolean isAdjoeProcess() {
        return false;
    }
}
