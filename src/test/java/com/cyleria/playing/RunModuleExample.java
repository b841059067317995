package com.cyleria.playing;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import com.android.server.audio.MediaFocusControl;
import com.android.server.audio.PlaybackActivityMonitor;

import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.RemotePreferences;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/** Does LSPosed's part for the module: loads it, starts it, sends framework calls and prints the results. */
@RunWith(RobolectricTestRunner.class)
public class RunModuleExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        int uid = context.getPackageManager().getPackageUid(pkg, 0);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RemotePreferences.group("keep_music_playing").edit().putStringSet("packages", new HashSet<>(Arrays.asList(pkg)))
            .putInt("mode", 1).commit();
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
        Thread.sleep(500);

        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
        module.runHooked(ModuleMainTest.find(AudioFocusRequest.Builder.class, "setOnAudioFocusChangeListener", 1), builder,
            (AudioManager.OnAudioFocusChangeListener) change -> System.out.println("app heard focus change " + change));
        AudioFocusRequest request = (AudioFocusRequest) module.runHooked(
            ModuleMainTest.find(AudioFocusRequest.Builder.class, "build", 0), builder);
        Method requestFocus = AudioManager.class.getMethod("requestAudioFocus", AudioFocusRequest.class);
        System.out.println("requestAudioFocus(GAIN) -> " + module.runHooked(requestFocus, audio, request) + ", gain sent "
            + Shadows.shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        MediaSession session = new MediaSession(context, "example");
        module.runHooked(ModuleMainTest.find(MediaSession.class, "setPlaybackState", 1), session,
            new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        System.out.println("setPlaybackState(PLAYING) done; sending AUDIOFOCUS_LOSS to the app's listener");
        Shadows.shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        ShadowBinder.setCallingUid(uid);
        Method systemRequest = ModuleMainTest.find(MediaFocusControl.class, "requestAudioFocus", 11);
        module.hook(systemRequest).intercept(chain -> {
            System.out.println("system_server granted gain " + chain.getArg(1) + ", flags " + chain.getArg(7));
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        });
        module.runHooked(systemRequest, null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
            AudioManager.AUDIOFOCUS_GAIN, null, null, "client", pkg, 0, 0, false, 0, false);
        Method duck = ModuleMainTest.find(PlaybackActivityMonitor.class, "duckPlayers", 3);
        module.hook(duck).intercept(chain -> Boolean.FALSE);
        System.out.println("duckPlayers(selected app) -> "
            + module.runHooked(duck, null, null, new ModuleMainTest.Holder(pkg, uid), false));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("KMP") || item.tag.startsWith("LSPosed")) System.out.println(item.tag + ": " + item.msg);
        }
    }
}
