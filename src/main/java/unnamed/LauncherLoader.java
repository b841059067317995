/*
 * Runnable with two jobs chosen by kind. Kind 0 runs on a FocusController's main-thread handler
 * after a preference change and drops active playback and recovery focus once the package is
 * disabled. Any other kind queries launcher activities for a MainActivity, builds a sorted list of
 * the other installed apps, and passes it to the UI thread through a UiTask.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cyleria.playing.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class LauncherLoader implements Runnable {
    public final byte kind;
    public final Object target;

    public LauncherLoader(Object target, byte kind) { this.kind = kind; this.target = target; }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FocusController ctrl = (FocusController) target;
                if (!ctrl.settings.isPackageEnabled(ctrl.packageName)) {
                    ctrl.focusActive = false;
                    ctrl.releaseRecoveryFocus();
                }
                break;
            default:
                MainActivity activity = (MainActivity) target;
                PackageManager pm = activity.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Collect launchable apps other than this one, one entry per package
                ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
                HashSet<String> seen = new HashSet<String>();
                for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
                    // Entries with no activity info or package name are skipped. The first
                    // activity seen for a package wins, so an app with several launcher icons
                    // appears only once.
                    if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    if (pkg.equals(activity.getPackageName())) continue;
                    if (!seen.add(pkg)) continue;
                    CharSequence label = ri.loadLabel(pm);
                    // An empty or missing label falls back to the package name, so no row is
                    // blank.
                    if (label == null || label.length() == 0) label = pkg;
                    entries.add(new AppEntry(pkg, label));
                }
                Collections.sort(entries, new AppLabelComparator());
                // Sorting by AppLabelComparator is finished before the list is passed on, and this
                // task does not touch the list after the hand-off.
                activity.runOnUiThread(new UiTask(activity, entries, (byte) 0));
                break;
        }
    }
}
