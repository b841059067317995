/*
 * Tests ModuleMain's hooks by sending calls through module.runHooked, which runs them with the
 * module's interceptors, and by making LSPosed's callbacks itself (onModuleLoaded, onPackageReady,
 * onSystemServerStarting). App-side tests ready the selected package PKG, request focus, and reach
 * the FocusController behind the proxied listener to check how losses, pauses, call mode and the
 * settings file change it. System-side tests build an AudioHost that registers an AudioService
 * holding the real PlaybackActivityMonitor and MediaFocusControl. They then play and stop players
 * and advance the clock so the module's KMP-System thread reacts. setUp writes the remote group
 * and loads a fresh module for each test.
 */
package com.cyleria.playing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.IAudioService;
import android.media.IPlayer;
import android.media.PlayerBase;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.server.audio.AudioService;
import com.android.server.audio.MediaFocusControl;
import com.android.server.audio.PlaybackActivityMonitor;

import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import unnamed.AppOpsMuter;
import unnamed.FocusController;
import unnamed.FocusProxyHandler;

import sun.misc.Unsafe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ModuleMainTest {
    /**
     * This is the package the app-side tests claim to run in, and the one package setUp selects,
     * so packageReady() places the module inside a selected app.
     */
    static final String PKG = "com.alpha.music";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private ModuleMain module;
    /**
     * Focus codes that actually reach the app's own listener; the list stays empty while the
     * module swallows a loss.
     */
    private final List<Integer> heard = new ArrayList<>();

    /** Creates the module as LSPosed does, from META-INF/xposed/java_init.list. */
    static ModuleMain load() throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ModuleMain.class.getClassLoader().getResourceAsStream("META-INF/xposed/java_init.list")))) {
            // Only the first line of the init list is used; trim drops trailing whitespace before
            // the name goes to Class.forName.
            return (ModuleMain) Class.forName(reader.readLine().trim()).getDeclaredConstructor().newInstance();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Calls clear() first, so keys committed by an earlier test, such as mode 2 or
        // attenuation, do not leak in. Each test starts with PKG selected and mode 1.
        RemotePreferences.group("keep_music_playing").edit().clear()
            .putStringSet("packages", new HashSet<>(Arrays.asList(PKG))).putInt("mode", 1).commit();
        module = load();
    }

    private void packageReady() {
        // Returns this test's class loader, so the module resolves the framework classes that this
        // process uses.
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public boolean isFirstPackage() { return true; }
            public String getPackageName() { return PKG; }
            public ClassLoader getClassLoader() { return getClass().getClassLoader(); }
        });
    }

    /** In a selected app, builds a focus request whose listener records into heard, and sends it. */
    private AudioFocusRequest requestFocus() throws Exception {
        packageReady();
        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
        // Goes through runHooked so the module can wrap the listener. The tests later take the
        // wrapper from the shadow and cast its invocation handler to FocusProxyHandler.
        call(AudioFocusRequest.Builder.class, builder, "setOnAudioFocusChangeListener",
            (AudioManager.OnAudioFocusChangeListener) heard::add);
        AudioFocusRequest request = (AudioFocusRequest) call(AudioFocusRequest.Builder.class, builder, "build");
        call(AudioManager.class, audio, "requestAudioFocus", request);
        return request;
    }

    private Object call(Class<?> type, Object receiver, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count whose first parameter
        // accepts args[0]. A primitive first parameter is accepted outright, since a boxed
        // argument never passes isInstance on a primitive type. If several overloads still match,
        // getDeclaredMethods order decides.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0].isInstance(args[0])
                        || method.getParameterTypes()[0].isPrimitive())) {
                return module.runHooked(method, receiver, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void logsWhereItWasLoaded() {
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            public String getProcessName() { return "system_server"; }
            public boolean isSystemServer() { return true; }
        });
        // The module is expected to log, under tag KMP, the process name and system_server flag it
        // was given.
        assertTrue(ShadowLog.getLogsForTag("KMP").stream()
            .anyMatch(item -> item.msg.equals("Loaded in system_server, system_server=true")));
    }

    @Test
    public void keepsFocusInASelectedApp() throws Exception {
        AudioFocusRequest request = requestFocus();
        AudioFocusRequest sent = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        // A GAIN request from a selected app leaves the process as a may-duck transient request,
        // and the three-argument listener form below is changed the same way.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, sent.getFocusGain());
        call(AudioManager.class, audio, "requestAudioFocus", (AudioManager.OnAudioFocusChangeListener) heard::add,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("the listener form is made may-duck too", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // Marks the app as playing through a PLAYING session state; a LOSS delivered after that
        // through the wrapped listener must not reach heard.
        MediaSession session = new MediaSession(context, "test");
        call(MediaSession.class, session, "setPlaybackState",
            new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue("a loss while playing is swallowed", heard.isEmpty());
        // The hook answers an abandon with GRANTED, yet the shadow records no abandoned request,
        // so the app's own abandon leaves the focus held.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, call(AudioManager.class, audio, "abandonAudioFocusRequest", request));
        assertNull("abandon is answered without reaching the system", shadowOf(audio).getLastAbandonedAudioFocusRequest());

        FocusController ctrl = ((FocusProxyHandler) Proxy.getInvocationHandler(listener)).controller;
        File file = XposedService.remoteFile("keep_music_playing.properties");
        // A file that selects only com.other is read by sessionCallback, and focusActive is still
        // true afterwards. Focus is expected to drop only after the remote group changes and the
        // main looper runs.
        Files.write(file.toPath(), "packages=com.other".getBytes());
        ctrl.sessionCallback.run();
        // Deletes the file at once so later tests, which read the same remote path, do not see it.
        file.delete();
        assertTrue(ctrl.focusActive);
        RemotePreferences.group("keep_music_playing").edit().putInt("mode", 2).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a preference change drops focus once the app is deselected", ctrl.focusActive);
    }

    @Test
    public void loadMutedUidsKeepsAppUidsAndRejectsNonNumbers() throws Exception {
        File file = AppOpsMuter.MUTE_STATE_FILE;
        File dir = file.getParentFile();
        // The test may create the state directory and its parent. These flags record what already
        // existed, so the finally block removes only what the test made.
        boolean hadDir = dir.exists(), hadParent = dir.getParentFile().exists();
        assertTrue("a missing file gives no uids", AppOpsMuter.loadMutedUids().isEmpty());
        dir.mkdirs();
        try {
            // Tokens split on any run of whitespace or newlines. 1000, a system uid, is dropped,
            // while 10001 and 10002 in the app range are kept.
            Files.write(file.toPath(), " 1000\n10001  10002\n".getBytes());
            assertEquals(new HashSet<>(Arrays.asList(10001, 10002)), AppOpsMuter.loadMutedUids());
            // A single non-numeric token makes the whole load throw NumberFormatException rather
            // than skip that token.
            Files.write(file.toPath(), "10001 x".getBytes());
            try {
                AppOpsMuter.loadMutedUids();
                throw new AssertionError("a non-numeric token is accepted");
            } catch (NumberFormatException expected) {
            }
        } finally {
            file.delete();
            if (!hadDir) dir.delete();
            if (!hadParent) dir.getParentFile().delete();
        }
    }

    /**
     * Returns the first declared method with this name and parameter count. The counts used here
     * (11, 3, 2) are meant to pick out one overload each.
     */
    static Method find(Class<?> type, String name, int count) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) return method;
        }
        throw new AssertionError(name);
    }

    /** A focus holder as the duck hook reads it. */
    public static final class Holder {
        private final String pkg;
        private final int uid;
        public Holder(String pkg, int uid) { this.pkg = pkg; this.uid = uid; }
        public String getPackageName() { return pkg; }
        public int getClientUid() { return uid; }
    }

    /**
     * Plays system_server's "audio" binder: an AudioService, allocated without its constructor,
     * that holds the real PlaybackActivityMonitor and MediaFocusControl.
     */
    static final class AudioHost {
        final PlaybackActivityMonitor monitor;
        final MediaFocusControl focus;
        /**
         * Holds the last volume each player id was given through IPlayer.setVolume; an absent key
         * means its volume was never set.
         */
        final Map<Integer, Float> volumes = new HashMap<>();

        AudioHost(Context context) throws Exception {
            // The focus control is built with this same monitor, and the AudioService below holds
            // both, so hooks reached through either object see one state.
            monitor = (PlaybackActivityMonitor) create(PlaybackActivityMonitor.class, context, 7, (Consumer<?>) device -> { });
            focus = (MediaFocusControl) create(MediaFocusControl.class, context, monitor);
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            // allocateInstance skips AudioService's constructor, so only the two fields set next
            // are filled. Registering the object under AUDIO_SERVICE lets the module find it
            // through the service manager.
            AudioService service = (AudioService) ((Unsafe) unsafe.get(null)).allocateInstance(AudioService.class);
            field(AudioService.class, "mPlaybackMonitor").set(service, monitor);
            field(AudioService.class, "mMediaFocusControl").set(service, focus);
            ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class, service);
        }

        /**
         * Takes the first declared constructor whose parameter count matches, without comparing
         * parameter types. newInstance throws if the given arguments do not fit it.
         */
        static Object create(Class<?> type, Object... args) throws Exception {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != args.length) continue;
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
            throw new AssertionError(type);
        }

        static Field field(Class<?> type, String name) throws Exception {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        /** Starts a player of the uid in this process; setVolume calls land in volumes. */
        void play(int piid, int uid, int usage) throws Exception {
            Binder binder = new Binder();
            // asBinder answers with this player's own Binder and setVolume is recorded; every
            // other IPlayer call returns null.
            IPlayer player = (IPlayer) Proxy.newProxyInstance(IPlayer.class.getClassLoader(), new Class<?>[] {IPlayer.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setVolume")) volumes.put(piid, (Float) args[0]);
                    return method.getName().equals("asBinder") ? binder : null;
                });
            // Gives the configuration the player id, the uid and this process's pid, then an init
            // and a STARTED event. It is then put straight into mPlayers, so the monitor sees it
            // without the usual registration.
            AudioPlaybackConfiguration config = new AudioPlaybackConfiguration((PlayerBase.PlayerIdCard) create(
                PlayerBase.PlayerIdCard.class, AudioPlaybackConfiguration.PLAYER_TYPE_JAM_AUDIOTRACK,
                new AudioAttributes.Builder().setUsage(usage).build(), player, 0), piid, uid, (int) ProcessHandle.current().pid());
            config.init();
            config.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STARTED, 0);
            players().put(piid, config);
        }

        void stop(int piid) throws Exception {
            // A STOPPED event changes the player's state but leaves its entry in mPlayers, so a
            // later play() with the same id replaces it.
            players().get(piid).handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STOPPED, 0);
        }

        Map<Integer, AudioPlaybackConfiguration> players() throws Exception {
            // This is an unchecked cast of the monitor's private player map, keyed by player id.
            return (Map<Integer, AudioPlaybackConfiguration>) field(PlaybackActivityMonitor.class, "mPlayers").get(monitor);
        }

        /** Moves the clock and lets the module's system thread run what is then due. */
        static void advance(long millis) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
            // Only live threads named KMP-System are idled, and the cast assumes each one is a
            // HandlerThread. advance(0) runs what is already due without moving the clock.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("KMP-System") && thread.isAlive()) shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    /** Registers the host, commits the settings with this app selected, and starts the system side. */
    private AudioHost startSystemServer(SharedPreferences.Editor settings) throws Exception {
        // The host is registered before the module starts, so the system side finds it. The test's
        // own package is selected because the players use this app's uid.
        AudioHost host = new AudioHost(context);
        settings.putStringSet("packages", new HashSet<>(Arrays.asList(context.getPackageName()))).commit();
        module.onSystemServerStarting(() -> getClass().getClassLoader());
        AudioHost.advance(0);
        return host;
    }

    @Test
    public void lowersTheSelectedPlayerWhileAnotherAppPlaysAndRestoresItAfterSilence() throws Exception {
        // With attenuation 30, the selected player 1 should end at 0.7 (1 - 30/100) once uid 10123
        // plays. The first second leaves it untouched and the second lowers it. After player 2
        // stops, one more second keeps 0.7 and the next restores 1.0.
        AudioHost host = startSystemServer(RemotePreferences.group("keep_music_playing").edit()
            .putInt("attenuation", 30).putBoolean("lower_playback", true));
        host.play(1, context.getPackageManager().getPackageUid(context.getPackageName(), 0), AudioAttributes.USAGE_MEDIA);
        host.play(2, 10123, AudioAttributes.USAGE_MEDIA);
        AudioHost.advance(1000);
        assertNull("nothing is lowered within 300 ms", host.volumes.get(1));
        AudioHost.advance(1000);
        assertEquals(0.7f, host.volumes.get(1), 0.001f);
        host.stop(2);
        AudioHost.advance(1000);
        assertEquals(0.7f, host.volumes.get(1), 0.001f);
        AudioHost.advance(1000);
        assertEquals("restored after 1000 ms of silence", 1f, host.volumes.get(1), 0.001f);
    }

    @Test
    public void mutesAnotherAppWhileASelectedAppPlaysInMode2() throws Exception {
        // Mode 2 uses the PLAY_AUDIO app op instead of volume. Uid 10123 stays ALLOWED while it
        // plays alone, becomes IGNORED once the selected player starts, and is ALLOWED again after
        // that player stops.
        AudioHost host = startSystemServer(RemotePreferences.group("keep_music_playing").edit().putInt("mode", 2));
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        host.play(2, 10123, AudioAttributes.USAGE_MEDIA);
        AudioHost.advance(1000);
        assertEquals("nobody is muted while no selected app plays", AppOpsManager.MODE_ALLOWED,
            ops.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_PLAY_AUDIO, 10123, "com.other"));
        host.play(1, context.getPackageManager().getPackageUid(context.getPackageName(), 0), AudioAttributes.USAGE_MEDIA);
        AudioHost.advance(1000);
        assertEquals(AppOpsManager.MODE_IGNORED, ops.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_PLAY_AUDIO, 10123, "com.other"));
        host.stop(1);
        AudioHost.advance(1000);
        assertEquals(AppOpsManager.MODE_ALLOWED, ops.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_PLAY_AUDIO, 10123, "com.other"));
    }

    @Test
    public void upgradesASelectedAppInSystemServer() throws Exception {
        String self = context.getPackageName();
        int uid = context.getPackageManager().getPackageUid(self, 0);
        RemotePreferences.group("keep_music_playing").edit().putStringSet("packages", new HashSet<>(Arrays.asList(self))).commit();
        module.onSystemServerStarting(() -> getClass().getClassLoader());
        Method request = find(MediaFocusControl.class, "requestAudioFocus", 11);
        List<Object> passed = new ArrayList<>();
        // These interceptors do not proceed: the focus one records its arguments and grants, and
        // the duck one answers false. Any other result or changed argument therefore comes from
        // the module's hook.
        module.hook(request).intercept(chain -> { passed.addAll(chain.getArgs()); return AudioManager.AUDIOFOCUS_REQUEST_GRANTED; });
        Method duck = find(PlaybackActivityMonitor.class, "duckPlayers", 3);
        module.hook(duck).intercept(chain -> Boolean.FALSE);
        Holder selected = new Holder(self, uid);
        // The configuration reload runs on the module's own thread.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(module.runHooked(duck, null, null, selected, false)); i++) {
            Thread.sleep(20);
        }
        assertEquals(Boolean.TRUE, module.runHooked(duck, null, null, selected, false));
        Method fade = find(PlaybackActivityMonitor.class, "fadeOutPlayers", 2);
        module.hook(fade).intercept(chain -> Boolean.TRUE);
        assertEquals("fade-out is skipped", Boolean.FALSE, module.runHooked(fade, null, null, selected));
        // In call mode the module lets the duck through, so the interceptor's false is returned.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("in a call the duck reaches the system", Boolean.FALSE, module.runHooked(duck, null, null, selected, false));
        audio.setMode(AudioManager.MODE_NORMAL);
        // With the calling uid set to the selected app, a GAIN request reaches MediaFocusControl
        // with argument 1 turned into may-duck and argument 7 changed from 0 to 4, as recorded in
        // passed.
        ShadowBinder.setCallingUid(uid);
        module.runHooked(request, null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
            AudioManager.AUDIOFOCUS_GAIN, null, null, "id", self, 0, 0, false, 0, false);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, passed.get(1));
        assertEquals(4, passed.get(7));
    }

    @Test
    public void watchdogSettingsCallPoliciesLossWindowAndRecoveryLimits() throws Exception {
        requestFocus();
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        FocusController ctrl = ((FocusProxyHandler) Proxy.getInvocationHandler(listener)).controller;

        File file = XposedService.remoteFile("keep_music_playing.properties");
        // This file sets packages and call_policy only: mode keeps the value 1 from setUp and
        // callPolicy becomes 1. The next file, with mode=x, is rejected as a whole, so callPolicy
        // stays 1. Deleting the file and reloading keeps the last settings too.
        Files.write(file.toPath(), ("packages=" + PKG + "\ncall_policy=1").getBytes());
        ctrl.sessionCallback.run();
        assertEquals("a partial file keeps the other keys", 1, ctrl.settings.mode);
        assertEquals(1, ctrl.settings.callPolicy);
        Files.write(file.toPath(), ("packages=" + PKG + "\ncall_policy=2\nmode=x").getBytes());
        ctrl.sessionCallback.run();
        assertEquals("a malformed value keeps every key", 1, ctrl.settings.callPolicy);
        file.delete();
        ctrl.sessionCallback.run();
        assertEquals(1, ctrl.settings.callPolicy);

        MediaSession session = new MediaSession(context, "test");
        PlaybackState.Builder state = new PlaybackState.Builder();
        call(MediaSession.class, session, "setPlaybackState", state.setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // With the session playing and the device in a call, policies 1 and 2 swallow the loss.
        // callPolicy is set on the controller's settings directly, with no reload.
        audio.setMode(AudioManager.MODE_IN_CALL);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ctrl.settings.callPolicy = 2;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue("policies 1 and 2 drop a loss in a call", heard.isEmpty());
        ctrl.settings.callPolicy = 0;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("policy 0 lets a call interrupt", Arrays.asList(AudioManager.AUDIOFOCUS_LOSS), heard);
        audio.setMode(AudioManager.MODE_NORMAL);

        // The PLAYING state was set at t0. No attempt is made at t0+1000; attempts count at +3000,
        // +5000 and +7000, and +9000 leaves the count at 3. At +17000, 10 s after the third
        // attempt, the count restarts at 1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        ctrl.recoverFocus();
        assertEquals("no recovery within 1200 ms of playing", 0, ctrl.recoveryAttempts);
        for (int i = 1; i <= 4; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
            ctrl.recoverFocus();
            assertEquals(Math.min(i, 3), ctrl.recoveryAttempts);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(8000));
        ctrl.recoverFocus();
        assertEquals("after 10 s the attempts start again", 1, ctrl.recoveryAttempts);

        // A pause 2500 ms after a loss, under 3000 ms, keeps focus. A second pause at 3500 ms
        // releases it, and the request abandoned is the controller's own recovery request.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        call(MediaSession.class, session, "setPlaybackState", state.setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        assertTrue("a pause within 3000 ms of a loss keeps focus", ctrl.focusActive);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        call(MediaSession.class, session, "setPlaybackState", state.setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        assertFalse(ctrl.focusActive);
        assertTrue("the recovery focus is released", shadowOf(audio).getLastAbandonedAudioFocusRequest() == ctrl.focusRequest);
    }
}
