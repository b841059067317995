/*
 * Chain interceptor that runs the hooked call unchanged and returns its result.
 */
package unnamed;

import io.github.libxposed.api.XposedInterface;

public final class PassthroughHook implements ChainInterceptor {
    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        return chain.proceed();
    }
}
