/*
 * Runs one of three repeating jobs on a target's handler, chosen by mode. Mode 0 applies player
 * volumes and competitor muting on an AudioMuteController. Mode 1 reloads remote settings and
 * config for an AudioMuteController every 2000 ms. Any other mode reloads settings and recovers
 * focus on a FocusController every 2000 ms. Each job catches every Throwable from its work and
 * only logs it, so a failed pass does not stop the reposting.
 */
package unnamed;

public final class LoopTask
        implements Runnable {
    public final byte mode;
    public final Object target;

    public LoopTask(Object target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must be the class its mode expects, or the casts throw ClassCastException.
        switch (mode) {
            case 0: {
                try {
                    ((AudioMuteController) target).applyPlayerVolumes();
                    ((AudioMuteController) target).muteCompetitors();
                } catch (Throwable t) {
                    ((AudioMuteController) target).logMessage("Poll failed: " + t);
                }
                // reloadConfig clears pollScheduled to end this loop at its next pass. The same
                // instance is reposted, so handler.removeCallbacks(pollTask) can also cancel a
                // pending run.
                if (((AudioMuteController) target).pollScheduled) {
                    ((AudioMuteController) target).handler.postDelayed(this, 1000);
                }
                break;
            }
            case 1: {
                AudioMuteController controller = (AudioMuteController) target;
                try {
                    controller.settings.loadFromRemote(controller.module);
                    controller.reloadConfig();
                } catch (Throwable t) {
                    controller.logMessage("Config refresh failed: " + t);
                }
                // Reposted every time with no stop flag, so this watchdog keeps running for as
                // long as the handler's looper runs.
                controller.handler.postDelayed(this, 2000);
                break;
            }
            default: {
                FocusController focusController = (FocusController) target;
                try {
                    focusController.settings.loadFromRemote(focusController.module);
                    focusController.recoverFocus();
                } catch (Throwable t) {
                    focusController.logMessage("Watchdog error: " + t);
                }
                focusController.handler.postDelayed(this, 2000);
            }
        }
    }
}
