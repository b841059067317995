/*
 * Stand-in for the libxposed api's XposedModule, playing the LSPosed host in this process. hook()
 * records each Hooker in this module's hook table, and a host runs a hooked method through its
 * Hookers with runHooked. Remote preferences and files are the ones that the settings app reaches
 * through XposedService for the same group and name.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedService;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final Map<Method, List<Object[]>> hooks = new HashMap<>();

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Method method) {
        method.setAccessible(true);
        ExceptionMode[] mode = new ExceptionMode[1];
        return new HookBuilder() {
            @Override
            public HookBuilder setExceptionMode(ExceptionMode exceptionMode) {
                mode[0] = exceptionMode;
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                synchronized (hooks) {
                    hooks.computeIfAbsent(method, key -> new ArrayList<>()).add(new Object[]{hooker, mode[0]});
                }
            }
        };
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, "LSPosed-Bridge", tag + ": " + message);
    }

    public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.group(group);
    }

    /** Opens a remote file for reading; a file that the app never wrote is missing. */
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return ParcelFileDescriptor.open(XposedService.remoteFile(name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The host's call: runs the method through the Hookers recorded for it, then the original. */
    public Object runHooked(Method method, Object thisObject, Object... args) {
        List<Object[]> hookers;
        synchronized (hooks) {
            hookers = new ArrayList<>(hooks.getOrDefault(method, new ArrayList<>()));
        }
        return new HookChain(method, thisObject, args, hookers, 0).run();
    }

    private final class HookChain implements Chain {
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private final List<Object[]> hookers;
        private final int index;
        private boolean proceeded;

        HookChain(Method method, Object thisObject, Object[] args, List<Object[]> hookers, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        Object run() {
            if (index == hookers.size()) {
                try {
                    return method.invoke(thisObject, args);
                } catch (InvocationTargetException e) {
                    throw XposedModule.<RuntimeException>rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            Object[] entry = hookers.get(index);
            try {
                return ((Hooker) entry[0]).intercept(this);
            } catch (Throwable error) {
                // Under PROTECTIVE a Hooker's own failure is logged and the call goes on unhooked;
                // a failure of the original call itself reaches the caller.
                if (entry[1] != ExceptionMode.PROTECTIVE || proceeded) throw rethrow(error);
                log(Log.ERROR, "LSPosed-Bridge", "Hooker of " + method + " failed: " + error);
                return proceed();
            }
        }

        @Override
        public Object proceed() {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) {
            proceeded = true;
            return new HookChain(method, thisObject, newArgs, hookers, index + 1).run();
        }

        @Override
        public List<Object> getArgs() {
            return Arrays.asList(args);
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
