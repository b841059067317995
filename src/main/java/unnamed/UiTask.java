/*
 * Bundles a target, a payload and a kind so that work can be posted to the UI thread as one
 * Runnable. Kind 0 replaces the activity's app list and refilters it. Kind 1 shows a failure
 * reason and kind 2 shows the count of approved scopes, both from ScopeRequestListener. Any other
 * kind passes a Bundle to RemotePreferences.Editor.applyChanges.
 */
package unnamed;

import android.os.Bundle;

import com.cyleria.playing.MainActivity;

import io.github.libxposed.service.RemotePreferences;

import java.util.ArrayList;
import java.util.List;

public final class UiTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final byte kind;

    public UiTask(Object target, Object payload, byte kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The casts in each case assume the target and payload types that match the kind; a
        // mismatch throws ClassCastException when the task runs.
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                ArrayList apps = (ArrayList) this.payload;
                ArrayList allApps = activity.allApps;
                // Clearing and refilling keeps the same list object that the activity already
                // holds, so the app list is replaced in place.
                allApps.clear();
                allApps.addAll(apps);
                activity.statusLabel.setText("共 " + apps.size() + " 个可启动应用");
                // Filtering runs after the refill, so the visible list reflects the new apps and
                // the current search query.
                activity.filterApps();
                break;
            }
            case 1:
                ScopeRequestListener listener1 = (ScopeRequestListener) this.target;
                listener1.activity.statusLabel.setText((String) this.payload);
                break;
            case 2:
                ScopeRequestListener listener2 = (ScopeRequestListener) this.target;
                List scopes = (List) this.payload;
                // The label shows how many entries the approved scope list contains.
                listener2.activity.statusLabel.setText("作用域已同步：" + scopes.size() + " 个应用。");
                break;
            default:
                RemotePreferences.Editor.applyChanges((RemotePreferences.Editor) this.target, (Bundle) this.payload);
                break;
        }
    }
}
