/*
 * Keeps ServiceHolder.service pointing at the bound XposedService. On death it clears the field
 * only when the dead service is the one stored, so a newer binding is not wiped.
 */
package unnamed;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

public final class ServiceBindListener
        implements XposedServiceHelper.OnServiceListener {
    @Override
    public final void onServiceBind(XposedService xposedService) {
        ServiceHolder.service = xposedService;
    }

    @Override
    public final void onServiceDied(XposedService xposedService) {
        if (ServiceHolder.service == xposedService) {
            ServiceHolder.service = null;
        }
    }
}
