/*
 * Static slots shared across the app for the connected Xposed service and a ready flag.
 */
package unnamed;

import io.github.libxposed.service.XposedService;

public abstract class ServiceHolder {
   public static boolean ready;
   /**
    * Null here makes ButtonClickListener report a failed scope request instead of calling the
    * service.
    */
   public static XposedService service;
}
