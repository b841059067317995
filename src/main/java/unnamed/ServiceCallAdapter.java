/*
 * Function that forwards to one of two static methods, chosen by mode. Mode 0 passes the target
 * XposedService and the input as a String to loadRemotePreferences. Any other mode passes the
 * target listener and the input as an OnScopeEventListener to callbackFor.
 */
package unnamed;

import io.github.libxposed.service.XposedService;

import java.util.function.Function;

public final class ServiceCallAdapter
        implements Function {
    public final byte mode;
    public final Object target;

    public ServiceCallAdapter(Object target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object apply(Object o) {
        switch (mode) {
            case 0:
                return XposedService.loadRemotePreferences((XposedService) target, (String) o);
            default:
                return XposedService.OnScopeEventListener.callbackFor((XposedService.OnScopeEventListener) target,
                        (XposedService.OnScopeEventListener) o);
        }
    }
}
