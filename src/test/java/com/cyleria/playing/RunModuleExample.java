/*
 * Runs the module end to end in one process as a printed walk-through rather than a set of
 * assertions. It writes the remote settings and the properties file, registers ModuleMainTest's
 * AudioHost, and makes the module's load, system-server and package callbacks, so app and system
 * hooks are live together. It then sends an app focus request and a loss, plays and stops players
 * to show lowering and restoring, and calls MediaFocusControl for another app and the selected
 * one. It also rewrites the settings file to switch modes, printing at each step what the module
 * changed, and ends by printing the KMP and LSPosed log lines.
 */
package com.cyleria.playing;

import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.IAudioFocusDispatcher;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.server.audio.MediaFocusControl;
import com.android.server.audio.PlaybackActivityMonitor;

import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * Does LSPosed's and system_server's part for the module: registers a host AudioService, loads
 * the module, starts it, sends framework calls and prints the results.
 */
@RunWith(RobolectricTestRunner.class)
public class RunModuleExample {
    /**
     * Used for the unselected app's players and focus calls, and for the PLAY_AUDIO op checks.
     */
    private static final int OTHER_UID = 10123;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        int uid = context.getPackageManager().getPackageUid(pkg, 0);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        // attenuation and lower_playback are set only in the remote group; the properties file
        // written next carries just packages and mode.
        RemotePreferences.group("keep_music_playing").edit().putStringSet("packages", new HashSet<>(Arrays.asList(pkg)))
            .putInt("mode", 1).putInt("attenuation", 30).putBoolean("lower_playback", true).commit();
        write("packages=" + pkg + "\nmode=1");
        ModuleMainTest.AudioHost host = new ModuleMainTest.AudioHost(context);
        ModuleMain module = ModuleMainTest.load();
        ClassLoader loader = getClass().getClassLoader();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            public String getProcessName() { return pkg; }
            public boolean isSystemServer() { return false; }
        });
        module.onSystemServerStarting(() -> loader);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public boolean isFirstPackage() { return true; }
            public String getPackageName() { return pkg; }
            public ClassLoader getClassLoader() { return loader; }
        });
        // Lets the KMP-System thread run its start-up work before any player exists.
        ModuleMainTest.AudioHost.advance(0);

        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
        // Builder calls go through runHooked so the module wraps the listener. The printed gain is
        // the one the shadow AudioManager received, not the GAIN the builder was created with.
        module.runHooked(ModuleMainTest.find(AudioFocusRequest.Builder.class, "setOnAudioFocusChangeListener", 1), builder,
            (AudioManager.OnAudioFocusChangeListener) change -> System.out.println("app heard focus change " + change));
        AudioFocusRequest request = (AudioFocusRequest) module.runHooked(
            ModuleMainTest.find(AudioFocusRequest.Builder.class, "build", 0), builder);
        Method requestFocus = AudioManager.class.getMethod("requestAudioFocus", AudioFocusRequest.class);
        System.out.println("requestAudioFocus(GAIN) -> " + module.runHooked(requestFocus, audio, request) + ", gain sent "
            + Shadows.shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        MediaSession session = new MediaSession(context, "example");
        // Replaces the controller's session binder with a proxy that answers true to every call.
        // Any key event sent through the session controller, such as MEDIA_PLAY, is printed.
        ModuleMainTest.AudioHost.field(MediaController.class, "mSessionBinder").set(session.getController(), Proxy.newProxyInstance(
            loader, new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                for (Object arg : args) {
                    if (arg instanceof KeyEvent) System.out.println("the session got " + KeyEvent.actionToString(((KeyEvent) arg)
                        .getAction()) + (((KeyEvent) arg).getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ? " MEDIA_PLAY" : ""));
                }
                return true;
            }));
        module.runHooked(ModuleMainTest.find(MediaSession.class, "setPlaybackState", 1), session,
            new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        System.out.println("setPlaybackState(PLAYING) done; sending AUDIOFOCUS_LOSS to the app's listener");
        Shadows.shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        host.play(1, uid, AudioAttributes.USAGE_MEDIA);
        host.play(2, OTHER_UID, AudioAttributes.USAGE_MEDIA);
        // Two 1000 ms steps after both players start give the time ModuleMainTest needs to see
        // player 1 lowered to 0.7. The two steps after player 2 stops give the time it needs to
        // see the volume restored.
        ModuleMainTest.AudioHost.advance(1000);
        ModuleMainTest.AudioHost.advance(1000);
        System.out.println("attenuation 30, another app plays: the selected player's volume is " + host.volumes.get(1));
        host.stop(2);
        ModuleMainTest.AudioHost.advance(1000);
        ModuleMainTest.AudioHost.advance(1000);
        System.out.println("it stopped, 1000 ms of silence: the selected player's volume is " + host.volumes.get(1));

        Method systemRequest = ModuleMainTest.find(MediaFocusControl.class, "requestAudioFocus", 11);
        // Prints the gain (argument 1) and package (argument 5) that reach this interceptor, then
        // proceeds into the MediaFocusControl held by host.focus.
        module.hook(systemRequest).intercept(chain -> {
            System.out.println("MediaFocusControl got gain " + chain.getArg(1) + " from " + chain.getArg(5));
            return chain.proceed();
        });
        IAudioFocusDispatcher dispatcher = (IAudioFocusDispatcher) Proxy.newProxyInstance(loader,
            new Class<?>[] {IAudioFocusDispatcher.class}, (proxy, method, args) -> null);
        for (String caller : new String[] {"com.other", pkg}) {
            // The same GAIN request is sent first as com.other under OTHER_UID, then as the
            // selected package under its own uid, with the binder calling uid set to match each
            // one.
            ShadowBinder.setCallingUid(caller.equals(pkg) ? uid : OTHER_UID);
            System.out.println("mode 1, the selected app plays: requestAudioFocus(GAIN) from " + caller + " -> "
                + module.runHooked(systemRequest, host.focus, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .build(), AudioManager.AUDIOFOCUS_GAIN, new Binder(), dispatcher, caller, caller, 0, 35, false, 0, false));
        }
        Method duck = ModuleMainTest.find(PlaybackActivityMonitor.class, "duckPlayers", 3);
        // The duck interceptor answers false, so a printed true comes from the module's hook.
        module.hook(duck).intercept(chain -> Boolean.FALSE);
        System.out.println("duckPlayers(selected app) -> "
            + module.runHooked(duck, null, null, new ModuleMainTest.Holder(pkg, uid), false));

        // Mode 2 is read after the 2000 ms advance. Player 2 is started again under the same id,
        // replacing its stopped entry, while player 1 still plays, so the other uid's op prints as
        // ignored and then as allowed once player 1 stops.
        settings("packages=" + pkg + "\nmode=2");
        host.play(2, OTHER_UID, AudioAttributes.USAGE_MEDIA);
        ModuleMainTest.AudioHost.advance(1000);
        System.out.println("mode 2, the selected app plays: the other uid's play-audio mode is "
            + ops.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_PLAY_AUDIO, OTHER_UID, "com.other"));
        host.stop(1);
        ModuleMainTest.AudioHost.advance(1000);
        System.out.println("the selected player stopped: the other uid's play-audio mode is "
            + ops.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_PLAY_AUDIO, OTHER_UID, "com.other"));

        settings("packages=" + pkg + "\nmode=0");
        System.out.println("mode 0: mMultiAudioFocusEnabled is "
            + ModuleMainTest.AudioHost.field(MediaFocusControl.class, "mMultiAudioFocusEnabled").get(host.focus));

        // Keeps the last recorded request so the identity check below shows whether running the
        // main looper sent a new one.
        Object before = Shadows.shadowOf(audio).getLastAudioFocusRequest();
        System.out.println("2 s on, the app's watchdog reads keep_music_playing.properties and recovers focus:");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("the app re-requested focus: "
            + (Shadows.shadowOf(audio).getLastAudioFocusRequest() != before) + ", gain "
            + Shadows.shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("KMP") || item.tag.startsWith("LSPosed")) System.out.println(item.tag + ": " + item.msg);
        }
        // Removes the file so later tests in the process do not read these settings.
        XposedService.remoteFile("keep_music_playing.properties").delete();
    }

    /** Writes the settings file that the watchdogs read every 2 s. */
    private static void write(String properties) throws Exception {
        Files.write(XposedService.remoteFile("keep_music_playing.properties").toPath(), properties.getBytes());
    }

    private static void settings(String properties) throws Exception {
        // Advances the clock 2000 ms after writing, so the module's thread has read the new file
        // before the next step.
        write(properties);
        ModuleMainTest.AudioHost.advance(2000);
    }
}
