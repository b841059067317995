/*
 * Hook callback: takes the Xposed call chain and returns the call's result.
 */
package unnamed;

import io.github.libxposed.api.XposedInterface;

public interface ChainInterceptor {
    Object intercept(XposedInterface.Chain chain);
}
