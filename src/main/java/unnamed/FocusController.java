/*
 * Per-app state and actions for keeping playback going across audio focus changes. Hooks feed
 * playback state, focus losses and focus requests into its volatile fields, which are read both
 * from the app's threads and from its main-thread handler. Three identity maps link original
 * listeners and requests to their proxies and upgraded copies, so each object is substituted the
 * same way every time. Recovery re-requests the stored focus request and sends a play key to the
 * remembered session; release abandons that request.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.cyleria.playing.ModuleMain;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;

public final class FocusController {
    public final ModuleMain module;
    public final String packageName;
    public final Settings settings;
    public final SharedPreferences prefs;
    public final AudioManager audioManager;
    public volatile MediaSession mediaSession;
    public volatile AudioFocusRequest focusRequest;
    /**
     * uptimeMillis of the last switch to playing. Recovery waits at least 1200 ms after it.
     */
    public volatile long lastPlayingTime;
    /**
     * uptimeMillis of the last focus loss seen by a proxy; 0 means no loss has been seen yet.
     */
    public volatile long lastLossTime;
    public volatile boolean focusActive;
    /**
     * Counts recovery tries since playback last started or gained may-duck focus. After three
     * tries, recovery pauses for 10 s.
     */
    public volatile int recoveryAttempts;
    public volatile long lastRecoveryTime;
    /**
     * True only while recoverFocus is calling AudioManager, so the request hook lets that call
     * through unchanged.
     */
    public volatile boolean recovering;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Maps each original listener to its proxy, each proxy to itself, and each built request
     * object to its listener's proxy.
     */
    public final IdentityHashMap proxies = new IdentityHashMap();
    /**
     * Maps a receiving object to a wrapper between a listener-registration call and the call that
     * returns the built object.
     */
    public final IdentityHashMap wrappedListeners = new IdentityHashMap();
    /**
     * Maps each original focus request to its may-duck rebuild.
     */
    public final IdentityHashMap upgradedRequests = new IdentityHashMap();
    public final FocusListener focusCallback = new FocusListener(this);
    public final PrefsListener prefsCallback = new PrefsListener(this, (byte) 0);
    public final LoopTask sessionCallback = new LoopTask(this, (byte) 2);

    public FocusController(ModuleMain module, Context context, String packageName, SharedPreferences prefs) {
        this.module = module;
        this.packageName = packageName;
        this.settings = Settings.fromPreferences(prefs);
        this.prefs = prefs;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reaches ActivityThread by reflection. Returns the current Application when there is one,
     * otherwise the system context or a package context created from it; any failure returns null.
     */
    public static Context getAppContext(String targetPackage) {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Object application = activityThreadClass.getMethod("getApplication").invoke(activityThread);
            if (application instanceof Context) {
                return (Context) application;
            }
            Context systemContext = (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
            return targetPackage == null ? systemContext : systemContext.createPackageContext(targetPackage, 0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Returns a cached proxy around the listener; a proxy maps to itself so it is never wrapped twice. */
    public final Object wrapListener(Object listener) {
        // The lookup and the insert happen under one lock, so two threads cannot build different
        // proxies for the same listener.
        synchronized (proxies) {
            Object wrapper = proxies.get(listener);
            if (wrapper != null) {
                return wrapper;
            }
            // Listener classes from the boot class path have a null loader, so the framework
            // interface's loader is used instead.
            ClassLoader loader = listener.getClass().getClassLoader();
            if (loader == null) {
                loader = AudioManager.OnAudioFocusChangeListener.class.getClassLoader();
            }
            Object proxy = Proxy.newProxyInstance(
                    loader,
                    new Class[]{AudioManager.OnAudioFocusChangeListener.class},
                    new FocusProxyHandler(this, listener));
            proxies.put(listener, proxy);
            proxies.put(proxy, proxy);
            return proxy;
        }
    }

    /**
     * Every hook installed here uses HookInterceptor kind 1 with the given FocusTarget and asks
     * for protective exception mode.
     */
    public final void hookMethod(Method method, FocusTarget target) {
        module.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(new HookInterceptor(target, (byte) 1));
    }

    /** Regains focus and sends a media play key to the session, rate-limited. */
    public final void recoverFocus() {
        if (!focusActive || !settings.isPackageEnabled(packageName)) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example: playback started at 5000 ms and the last recovery was at 6000 ms. At 6500 ms,
        // 1500 ≥ 1200 passes but 500 < 2000 does not, so the next try comes at 8000 ms or later.
        if (now - lastPlayingTime < 1200L || now - lastRecoveryTime < 2000L) {
            return;
        }
        // After three attempts, recovery waits until 10000 ms have passed since the last one, then
        // the counter starts again from zero.
        if (recoveryAttempts >= 3) {
            if (now - lastRecoveryTime < 10000L) {
                return;
            }
            recoveryAttempts = 0;
        }

        MediaSession currentSession = mediaSession;
        if (currentSession == null) {
            return;
        }
        // Set before requesting focus so the request hook passes this call through, and cleared in
        // finally even when the call fails.
        recovering = true;
        try {
            int result = audioManager.requestAudioFocus(focusRequest);
            // A refused request is only logged; the play key is still sent.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                logMessage("Recovery focus request returned " + result);
            }
            long eventTime = SystemClock.uptimeMillis();
            // A down event and an up event with the same times make one complete play press, sent
            // to the session through its own controller.
            KeyEvent keyDownEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PLAY, 0);
            currentSession.getController().dispatchMediaButtonEvent(keyDownEvent);
            KeyEvent keyUpEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PLAY, 0);
            currentSession.getController().dispatchMediaButtonEvent(keyUpEvent);
            // lastRecoveryTime stores the time taken at the start. The attempt is counted only if
            // both dispatches succeed, because a failure jumps to the catch block.
            lastRecoveryTime = now;
            recoveryAttempts = recoveryAttempts + 1;
        } catch (Throwable e) {
            logMessage("Recovery failed: " + e);
        } finally {
            recovering = false;
        }
    }

    public final void releaseRecoveryFocus() {
        try {
            AudioFocusRequest request = focusRequest;
            if (request != null) {
                // abandonAudioFocusRequest is looked up by its AudioFocusRequest parameter;
                // failures are logged, not thrown.
                Method method = AudioManager.class.getDeclaredMethod("abandonAudioFocusRequest",
                        AudioFocusRequest.class);
                method.setAccessible(true);
                method.invoke(audioManager, request);
            }
        } catch (Throwable e) {
            logMessage("Release recovery focus failed: " + e);
        }
    }

    public final void logMessage(String message) {
        // The message goes to logcat first, then to the Xposed log at priority 4 (Log.INFO). A
        // failure in the second step is ignored.
        Log.i("KMP-App", message);
        try {
            module.log(Log.INFO, "KMP-App", message);
        } catch (Throwable ignored) {
        }
    }
}
