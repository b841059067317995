/*
 * Preference change callback that moves the work onto the target's handler instead of doing it
 * inline. Kind 0 posts a LauncherLoader for a FocusController, and any other kind posts a
 * DelayedTask that reloads configuration on an AudioMuteController.
 */
package unnamed;

import android.content.SharedPreferences;

public final class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final byte kind;
    public final Object target;

    public PrefsListener(Object target, byte kind) { this.kind = kind; this.target = target; }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The key is ignored, so every changed preference triggers the same re-check.
        switch (kind) {
            case 0:
                FocusController ctrl = (FocusController) target;
                ctrl.handler.post(new LauncherLoader(ctrl, (byte) 0));
                break;
            default:
                AudioMuteController svc = (AudioMuteController) target;
                svc.handler.post(new DelayedTask(svc, (byte) 1));
                break;
        }
    }
}
