/*
 * Invocation handler behind the listener proxies built by FocusController.wrapListener. It
 * forwards every call to the wrapped listener. For onAudioFocusChange with a loss code, it first
 * records the loss time and, while playback is active, may drop the callback so the app never sees
 * the loss.
 */
package unnamed;

import android.media.AudioManager;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class FocusProxyHandler implements InvocationHandler {
    public final FocusController controller;
    public final Object target;

    public FocusProxyHandler(FocusController controller, Object target) {
        this.controller = controller;
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("onAudioFocusChange")) {
            if (args != null && args.length > 0) {
                Object arg0 = args[0];
                if (arg0 instanceof Integer) {
                    int focusChange = (Integer) arg0;
                    // Negative focus changes are the loss codes. The time is recorded even when
                    // the loss is forwarded, which opens the 3000 ms window checked by the
                    // playback-state hook.
                    if (focusChange < 0) {
                        controller.lastLossTime = SystemClock.uptimeMillis();
                        if (controller.focusActive) {
                            // Policy 2 drops every loss while playback is active, without checking
                            // the call state.
                            if (controller.settings.callPolicy == 2) {
                                return null;
                            }
                            boolean inCall = false;
                            try {
                                int mode = controller.audioManager.getMode();
                                // Modes 1, 2 and 3 are ringtone, in-call and in-communication. If
                                // getMode throws, inCall stays false and the loss is dropped.
                                inCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                                        || mode == AudioManager.MODE_RINGTONE;
                            } catch (Throwable ignored) {
                            }
                            // Swallow the loss unless policy 0 lets a call interrupt playback
                            if (controller.settings.callPolicy != 0 || !inCall) {
                                return null;
                            }
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                        // A may-duck gain resets the recovery attempts, just as FocusListener
                        // does.
                        controller.recoveryAttempts = 0;
                    }
                }
            }
        }
        try {
            // InvocationTargetException is unwrapped, so callers see the listener's own exception
            // just as they would without the proxy.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
