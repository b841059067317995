/*
 * Writes a switch's new state into the activity's settings, choosing the field from the kind held
 * in the shared ActivityBinding, and then saves at once. Kind 0 sets enabled, 3 sets lowerPlayback
 * and 4 sets lowerRecording. Every other kind, including 1 and 2, sets countProtected.
 */
package unnamed;

import android.widget.CompoundButton;

import com.cyleria.playing.MainActivity;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityBinding holder;

    public SwitchListener(ActivityBinding holder) {
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        MainActivity activity = this.holder.activity;
        // Kinds 1 and 2 reach the default case, so a binding with those kinds must not be given to
        // a switch, or it would change countProtected.
        switch (this.holder.kind) {
            case 0: {
                activity.config.enabled = isChecked;
                // Saving on every toggle keeps the stored configuration in step with the switch.
                activity.saveConfig();
                break;
            }
            case 3: {
                activity.config.lowerPlayback = isChecked;
                activity.saveConfig();
                break;
            }
            case 4: {
                activity.config.lowerRecording = isChecked;
                activity.saveConfig();
                break;
            }
            default: {
                activity.config.countProtected = isChecked;
                activity.saveConfig();
                break;
            }
        }
    }
}
