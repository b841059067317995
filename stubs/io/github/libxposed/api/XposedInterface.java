/*
 * Stand-in for the libxposed api's XposedInterface, which no registry here serves: the members that
 * this project calls, for hooking methods and writing to the framework log.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    enum ExceptionMode { PROTECTIVE }

    /** One hooked call as a Hooker sees it; proceed runs the next Hooker, in the end the original. */
    interface Chain {
        Object proceed();

        Object proceed(Object[] args);

        List<Object> getArgs();

        Object getArg(int index);

        Object getThisObject();
    }

    interface Hooker {
        Object intercept(Chain chain);
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method method);

    void log(int priority, String tag, String message);
}
