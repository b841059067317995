/*
 * Receives the outcome of a scope request and posts a UiTask to the activity's UI thread, using
 * kind 2 for an approved list and kind 1 for a failure reason. The task updates the status label
 * there.
 */
package unnamed;

import com.cyleria.playing.MainActivity;

import io.github.libxposed.service.XposedService;

import java.util.List;

public final class ScopeRequestListener implements XposedService.OnScopeEventListener {
    public final MainActivity activity;

    public ScopeRequestListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScopeRequestApproved(List scopes) {
        // The approved list is passed on unchanged, and kind 2 shows its size.
        this.activity.runOnUiThread(new UiTask(this, scopes, (byte) 2));
    }

    @Override
    public final void onScopeRequestFailed(String reason) {
        this.activity.runOnUiThread(new UiTask(this, reason, (byte) 1));
    }
}
