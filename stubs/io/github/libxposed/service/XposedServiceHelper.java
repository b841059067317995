/*
 * Stand-in for the libxposed service's XposedServiceHelper. The LSPosed manager is played in this
 * process: registerListener binds one service at once, and its death reaches every listener.
 */
package io.github.libxposed.service;

import java.util.ArrayList;
import java.util.List;

import unnamed.ServiceDeathRecipient;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> listeners = new ArrayList<>();
    private static XposedService bound;

    public static synchronized void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        if (bound == null) {
            bound = new XposedService();
            bound.deathRecipients.add(new ServiceDeathRecipient(bound, (byte) 0));
        }
        listener.onServiceBind(bound);
    }

    /** The bound service died: it is unbound and every listener hears of it. */
    public static synchronized void serviceDied(XposedService service) {
        if (bound == service) bound = null;
        for (OnServiceListener listener : new ArrayList<>(listeners)) {
            listener.onServiceDied(service);
        }
    }

    /** The second death path; here it ends the same way as the first. */
    public static void secondServiceDied(XposedService service) {
        serviceDied(service);
    }
}
