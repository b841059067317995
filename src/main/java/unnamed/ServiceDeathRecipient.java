/*
 * Runs when the binder it is registered on dies, passing the held service to
 * XposedServiceHelper.serviceDied when kind is 0 and to secondServiceDied for any other kind.
 */
package unnamed;

import android.os.IBinder;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

public final class ServiceDeathRecipient implements IBinder.DeathRecipient {
    public final XposedService service;
    public final byte kind;

    public ServiceDeathRecipient(XposedService service, byte kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void binderDied() {
        // Only the value 0 is matched exactly, so every non-zero kind takes the second path.
        switch (this.kind) {
            case 0:
                XposedServiceHelper.serviceDied(this.service);
                break;
            default:
                XposedServiceHelper.secondServiceDied(this.service);
                break;
        }
    }
}
