/*
 * Pairs a FocusController with a kind byte that tells HookInterceptor which hooked audio-focus
 * call it is handling.
 */
package unnamed;

public final class FocusTarget {
    public final byte kind;
    public final FocusController controller;

    public FocusTarget(FocusController controller, byte kind) {
        this.kind = kind;
        this.controller = controller;
    }
}
