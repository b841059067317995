/*
 * Audio focus callback bound to a FocusController: when the focus change is 3
 * (AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK), it clears the controller's recovery attempt counter so
 * that recovery can start over.
 */
package unnamed;

import android.media.AudioManager;

public final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final FocusController controller;

    public FocusListener(FocusController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
            controller.recoveryAttempts = 0;
        }
    }
}
