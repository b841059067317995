/*
 * Xposed hook body whose behavior depends on kind. Kind 0 wraps MediaSession playback-state
 * updates and records on the FocusController whether playback is active, which session to recover,
 * and when it last played. Kind 1 takes a FocusTarget, whose own kind picks how focus calls are
 * rewritten: requests become may-duck, listeners are routed through proxies, and wrappers are
 * linked to built objects. All substitutions are cached in the controller's identity maps. Any
 * other kind hands the call to a ChainInterceptor.
 */
package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;

public final class HookInterceptor implements XposedInterface.Hooker {
    public final byte kind;
    public final Object target;

    public HookInterceptor(Object target, byte kind) { this.kind = kind; this.target = target; }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        Object result;
        switch (kind) {
            case 0:
                FocusController ctrl = (FocusController) target;
                // The original call runs first, so the session applies its own state before the
                // controller updates its bookkeeping.
                result = chain.proceed();
                PlaybackState ps = (PlaybackState) chain.getArg(0);
                MediaSession session = (MediaSession) chain.getThisObject();
                // A null state counts as stopped: playback is marked inactive and any recovery
                // focus is given up.
                if (ps == null) {
                    ctrl.focusActive = false;
                    ctrl.releaseRecoveryFocus();
                    break;
                }
                int st = ps.getState();
                // States 0, 1 and 2 (none, stopped, paused) fall through to the release path
                // below. State 3 (playing) marks playback active, remembers this session and
                // resets attempts. Any other state, such as buffering, only refreshes the session
                // reference.
                if (st != PlaybackState.STATE_NONE && st != PlaybackState.STATE_STOPPED && st != PlaybackState.STATE_PAUSED) {
                    if (st == PlaybackState.STATE_PLAYING) {
                        ctrl.focusActive = true;
                        ctrl.mediaSession = session;
                        ctrl.lastPlayingTime = SystemClock.uptimeMillis();
                        ctrl.recoveryAttempts = 0;
                    } else if (session != null) {
                        ctrl.mediaSession = session;
                    }
                    break;
                }
                // A stop/pause shortly after a focus loss is left alone so recovery can resume playback
                long now = SystemClock.uptimeMillis();
                // Example: a loss at 10000 ms followed by a pause at 12500 ms gives 2500 ≤ 3000,
                // so focusActive stays true. A pause at 13500 ms gives 3500 and releases. A
                // lastLossTime of 0 means no loss has been seen.
                if (ctrl.lastLossTime > 0 && now - ctrl.lastLossTime <= 3000L) {
                    break;
                }
                ctrl.focusActive = false;
                ctrl.releaseRecoveryFocus();
                break;
            case 1:
                FocusTarget ft = (FocusTarget) target;
                FocusController fctrl = ft.controller;
                switch (ft.kind) {
                    case 0:
                        // Rewriting is skipped while recoverFocus is making its own request, so
                        // that request reaches the system unchanged. It is also skipped for
                        // packages disabled in settings.
                        if (!fctrl.recovering && fctrl.settings.isPackageEnabled(fctrl.packageName)) {
                            // The arguments are copied into a new array. The copy is passed to
                            // proceed only if something changed; otherwise the untouched call
                            // runs.
                            Object[] args = chain.getArgs().toArray();
                            boolean modified = false;
                            for (int i = 0; i < args.length; i++) {
                                Object arg = args[i];
                                if (arg instanceof AudioFocusRequest) {
                                    AudioFocusRequest request = (AudioFocusRequest) arg;
                                    AudioFocusRequest upgraded;
                                    // upgradedRequests is keyed by identity, so each request
                                    // object is rebuilt once and later calls reuse the same
                                    // upgraded instance.
                                    synchronized (fctrl.upgradedRequests) {
                                        upgraded = (AudioFocusRequest) fctrl.upgradedRequests.get(request);
                                    }
                                    if (upgraded == null) {
                                        // Rebuild the request as a may-duck gain that never pauses or waits
                                        try {
                                            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(request);
                                            if (request.getFocusGain() != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                                                builder.setFocusGain(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                                            }
                                            builder.setWillPauseWhenDucked(false);
                                            builder.setAcceptsDelayedFocusGain(false);
                                            // proxies maps a built request to the proxy of the
                                            // listener it was built with. When such an entry
                                            // exists, the proxy is reinstalled with callbacks
                                            // delivered on the main-thread handler.
                                            Object listener = fctrl.proxies.get(request);
                                            if (listener instanceof AudioManager.OnAudioFocusChangeListener) {
                                                builder.setOnAudioFocusChangeListener(
                                                    (AudioManager.OnAudioFocusChangeListener) listener, fctrl.handler);
                                            }
                                            upgraded = builder.build();
                                            synchronized (fctrl.upgradedRequests) {
                                                fctrl.upgradedRequests.put(request, upgraded);
                                            }
                                        } catch (Throwable e) {
                                            fctrl.logMessage("Unable to upgrade focus request: " + e);
                                            // On failure the original request is kept. Nothing is
                                            // cached, so the upgrade is tried again on the next
                                            // call.
                                            upgraded = request;
                                        }
                                    }
                                    // This is an identity check: after a failed build, upgraded is
                                    // the request itself, and the argument stays as it was.
                                    if (upgraded != request) {
                                        args[i] = upgraded;
                                        modified = true;
                                    }
                                } else if (arg instanceof AudioManager.OnAudioFocusChangeListener) {
                                    // A listener passed directly is swapped for its cached proxy,
                                    // so its focus losses pass through FocusProxyHandler.
                                    args[i] = fctrl.wrapListener(arg);
                                    modified = true;
                                }
                            }
                            // A third Integer argument, after the listener and the stream
                            // type or attributes, is the requested gain and is forced to 3. For
                            // example, gain 1 becomes 3 and marks the call as modified.
                            if (args.length > 2) {
                                Object arg2 = args[2];
                                if (arg2 instanceof Integer) {
                                    int intVal = (Integer) arg2;
                                    if (intVal != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                                        args[2] = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                                        modified = true;
                                    }
                                }
                            }
                            if (modified) {
                                result = chain.proceed(args);
                                break;
                            }
                            result = chain.proceed();
                            break;
                        }
                        result = chain.proceed();
                        break;
                    case 1:
                        // For disabled packages the call runs unchanged.
                        if (!fctrl.settings.isPackageEnabled(fctrl.packageName)) {
                            result = chain.proceed();
                            break;
                        }
                        // While playback is active, the underlying call is skipped and 1
                        // (AUDIOFOCUS_REQUEST_GRANTED) is returned, so the caller sees success and
                        // the app keeps its focus.
                        if (fctrl.focusActive) {
                            result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                            break;
                        }
                        Object[] compatArgs = chain.getArgs().toArray();
                        boolean compatModified = false;
                        for (int i = 0; i < compatArgs.length; i++) {
                            // Each argument is replaced first by its upgraded request, otherwise
                            // by its proxy, so the system receives the same objects that were
                            // substituted when focus was requested.
                            Object replacement = fctrl.upgradedRequests.get(compatArgs[i]);
                            if (replacement == null) {
                                replacement = fctrl.proxies.get(compatArgs[i]);
                            }
                            if (replacement != null) {
                                compatArgs[i] = replacement;
                                compatModified = true;
                            }
                        }
                        if (compatModified) {
                            result = chain.proceed(compatArgs);
                            break;
                        }
                        result = chain.proceed();
                        break;
                    case 2:
                        Object listener = chain.getArg(0);
                        if (listener == null) {
                            result = chain.proceed();
                            break;
                        }
                        Object wrapper = fctrl.wrapListener(listener);
                        // The wrapper is stored under the receiving object until the default-kind
                        // call on that same object pairs it with that call's result.
                        fctrl.wrappedListeners.put(chain.getThisObject(), wrapper);
                        Object[] wrappedArgs = chain.getArgs().toArray();
                        wrappedArgs[0] = wrapper;
                        result = chain.proceed(wrappedArgs);
                        break;
                    default:
                        result = chain.proceed();
                        // The stored wrapper is removed even if the result is null, so each
                        // wrapper is paired with at most one result.
                        Object pendingWrapper = fctrl.wrappedListeners.remove(chain.getThisObject());
                        if (result != null && pendingWrapper != null) {
                            // Mapping the result to the wrapper lets the request branch above find
                            // the proxy later, when this result is passed in as a focus request.
                            fctrl.proxies.put(result, pendingWrapper);
                        }
                        break;
                }
                break;
            default:
                // The delegate's result is returned directly, without going through the shared
                // return below.
                return ((ChainInterceptor) target).intercept(chain);
        }
        return result;
    }
}
