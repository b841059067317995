/*
 * Copies seek bar progress into the attenuation setting and refreshes its label at every step. It
 * saves only when the user lifts their finger, so a drag causes one save rather than one per step.
 */
package unnamed;

import android.widget.SeekBar;

import com.cyleria.playing.MainActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public SeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code, where fromUser is false, also updates the setting and the label.
        this.activity.config.attenuation = progress;
        this.activity.updateAttenuationLabel();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.saveConfig();
    }
}
