/*
 * Stand-in for the libxposed service's XposedService, the settings app's side of the LSPosed
 * manager. Remote preferences and files are shared with the module (XposedModule) in this
 * process; remote files lie in the folder that the system property libxposed.remote.dir names.
 */
package io.github.libxposed.service;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ServiceCallAdapter;

public final class XposedService {
    public interface OnScopeEventListener {
        void onScopeRequestApproved(List scopes);

        void onScopeRequestFailed(String reason);

        /** The callback through which the service answers a listener; in one process, itself. */
        static OnScopeEventListener callbackFor(OnScopeEventListener target, OnScopeEventListener key) {
            return target;
        }
    }

    /** The module's scope, as the framework keeps it. */
    public static final Set<String> scope = new LinkedHashSet<>();

    final List<IBinder.DeathRecipient> deathRecipients = new ArrayList<>();
    private final Map<Object, Object> remotePreferences = new HashMap<>();
    private final Map<Object, Object> scopeCallbacks = new HashMap<>();

    public static File remoteFile(String name) {
        File folder = new File(System.getProperty("libxposed.remote.dir", "target/libxposed-remote"));
        folder.mkdirs();
        return new File(folder, name);
    }

    public static RemotePreferences loadRemotePreferences(XposedService service, String group) {
        return RemotePreferences.group(group);
    }

    public synchronized RemotePreferences getRemotePreferences(String group) {
        return (RemotePreferences) remotePreferences.computeIfAbsent(group, new ServiceCallAdapter(this, (byte) 0));
    }

    /** Opens a remote file for writing, creating it when it is missing. */
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return ParcelFileDescriptor.open(remoteFile(name),
            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /** Adds the packages to the module's scope and answers with them. */
    public void requestScope(List packages, OnScopeEventListener listener) {
        OnScopeEventListener callback;
        synchronized (this) {
            callback = (OnScopeEventListener) scopeCallbacks.computeIfAbsent(listener, new ServiceCallAdapter(listener, (byte) 1));
        }
        synchronized (scope) {
            scope.addAll(packages);
        }
        callback.onScopeRequestApproved(new ArrayList<>(packages));
    }

    /** The host's call: ends this service, which runs its death recipients. */
    public void die() {
        for (IBinder.DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
    }
}
