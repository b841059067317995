/*
 * Xposed hook for system audio service calls that report player changes. Every kind runs the
 * original call first. Kind 0 then, under call policy 2, applies the stored volume scale at once
 * to players whose client uid is mapped. All other kinds post a DelayedTask of kind 0, so volumes
 * and muting are reapplied on the handler.
 */
package unnamed;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayList;
import java.util.HashSet;

public final class ServiceHook implements XposedInterface.Hooker {
    public final byte kind;
    public final AudioMuteController service;

    public ServiceHook(AudioMuteController service, byte kind) { this.kind = kind; this.service = service; }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 0: {
                Object result = chain.proceed();
                if (service.settings.callPolicy == 2) {
                    ArrayList players = service.snapshotPlayers(chain.getThisObject());
                    if (players != null) {
                        HashSet set;
                        synchronized (service.lock) {
                            // The uid set is copied under the lock, so the loop below runs without
                            // holding it.
                            set = new HashSet(service.uidToPackage.keySet());
                        }
                        int count = players.size();
                        for (int attempt = 0; attempt < count; attempt++) {
                            Object player = players.get(attempt);
                            // Each player's uid is read through the reflective int getter and
                            // compared with the mapped uids.
                            if (set.contains(AudioMuteController.callIntGetter("getClientUid", player))) {
                                service.setPlayerVolume(player, service.appliedVolumeScale);
                            }
                        }
                    }
                }
                return result;
            }
            case 1: {
                Object result = chain.proceed();
                service.handler.post(new DelayedTask(service, (byte) 0));
                return result;
            }
            case 2: {
                Object result = chain.proceed();
                Integer piid = (Integer) chain.getArg(0);
                // getClass throws on null, so a missing player id fails before the adjusted set is
                // touched.
                piid.getClass();
                synchronized (service.adjustedPiids) {
                    // The id is removed under the set's own lock before the reapply task is
                    // posted.
                    service.adjustedPiids.remove(piid);
                }
                service.handler.post(new DelayedTask(service, (byte) 0));
                return result;
            }
            default: {
                Object result = chain.proceed();
                service.handler.post(new DelayedTask(service, (byte) 0));
                return result;
            }
        }
    }
}
