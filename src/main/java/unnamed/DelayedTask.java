/*
 * Runnable posted to an AudioMuteController's handler. Kind 0 reapplies player volumes, mutes
 * competing players and disables multi-focus, in that order; any other kind reloads configuration.
 * Failures are logged instead of propagated, so an error never escapes into the handler's looper.
 */
package unnamed;

public final class DelayedTask implements Runnable {
    public final byte kind;
    public final AudioMuteController service;

    public DelayedTask(AudioMuteController service, byte kind) { this.kind = kind; this.service = service; }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    service.applyPlayerVolumes();
                    service.muteCompetitors();
                    service.disableMultiFocus();
                } catch (Throwable e) {
                    service.logMessage("Audio event handling failed: " + e);
                }
                break;
            default:
                try {
                    service.reloadConfig();
                } catch (Throwable e) {
                    service.logMessage("Config apply failed: " + e);
                }
                break;
        }
    }
}
