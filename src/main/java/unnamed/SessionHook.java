/*
 * Chain interceptor for system audio service calls, with kind selecting the call. Kind 0 rewrites
 * focus requests. A request from the package mapped to the calling uid is upgraded; in modes 1 and
 * 2, other apps' media requests may be refused while something is playing. Kinds 1 and 2 force
 * TRUE or FALSE for mapped clients while the audio mode is normal.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Process;

import io.github.libxposed.api.XposedInterface;

public final class SessionHook implements ChainInterceptor {
    public final byte kind;
    public final AudioMuteController service;

    public SessionHook(AudioMuteController service, byte kind) { this.kind = kind; this.service = service; }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        Object result;
        switch (kind) {
            case 0:
                if (!service.settings.enabled) {
                    result = chain.proceed();
                    break;
                }
                Object[] args = chain.getArgs().toArray();
                // Binder.getCallingUid identifies the requesting app. The request counts as the
                // configured app's only if the package mapped to that uid equals the package
                // string in argument 5.
                int uid = Binder.getCallingUid();
                String calling = (String) args[5];
                String original;
                synchronized (service.lock) {
                    original = (String) service.uidToPackage.get(uid);
                }
                if (original != null && original.equals(calling)) {
                    // Argument 1, the requested gain, is forced to 3 (may-duck).
                    if (((Integer) args[1]).intValue() != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                        args[1] = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                    }
                    if (service.settings.mode == 1 || service.settings.mode == 2) {
                        // Modes 1 and 2 set bit 4 in the flags argument. Other modes instead set
                        // the multi-focus field on the receiving object and record that it was
                        // enabled.
                        args[7] = ((Integer) args[7]).intValue() | 4;
                    } else if (service.multiFocusField != null) {
                        try {
                            service.multiFocusField.setBoolean(chain.getThisObject(), true);
                            service.multiFocusEnabled = true;
                        } catch (Throwable e) {
                            service.logMessage("Unable to enable multi-focus: " + e);
                        }
                    }
                } else if (service.settings.mode == 1 || service.settings.mode == 2) {
                    if (service.hasActivePlayback()) {
                        AudioAttributes attrs = (AudioAttributes) args[0];
                        int usage = attrs == null ? 0 : attrs.getUsage();
                        // Deny focus to other apps' media/game/unknown-usage requests while playing
                        if (usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME || usage == AudioAttributes.USAGE_UNKNOWN) {
                            // Uids below 10000 belong to the system, so only app requests can be
                            // refused. Returning 0 (AUDIOFOCUS_REQUEST_FAILED) skips the real
                            // call.
                            if (uid >= Process.FIRST_APPLICATION_UID && !AudioMuteController.isExemptUsage(attrs)) {
                                return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
                            }
                        }
                    }
                }
                // The copied array is passed on whether or not any element was changed.
                result = chain.proceed(args);
                break;
            case 1:
                // The hooked call is skipped only when the audio mode is normal, so during calls
                // it still reaches the original code.
                if (service.isClientMapped(chain.getArg(1)) && service.isAudioModeNormal()) {
                    return Boolean.TRUE;
                }
                return chain.proceed();
            default:
                if (service.isClientMapped(chain.getArg(1)) && service.isAudioModeNormal()) {
                    return Boolean.FALSE;
                }
                return chain.proceed();
        }
        return result;
    }
}
