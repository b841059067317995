/*
 * Favours a configured set of packages' audio over other apps by reaching audio service internals
 * through reflection. reloadConfig maps the configured packages to uids, toggles multi-focus on
 * MediaFocusControl, and starts or stops a 1-second poll. Each poll pass calls applyPlayerVolumes,
 * which lowers the configured apps' own players while other app audio plays or records. It then
 * calls muteCompetitors, which in mode 2 silences other apps through AppOps while a configured app
 * is audible. Reflective handles are cached in fields. uidToPackage is guarded by lock,
 * adjustedPiids by itself, and the AppOpsMuter state by the muter object.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.cyleria.playing.ModuleMain;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AudioMuteController {
    public final ModuleMain module;
    public final Context context;
    public final SharedPreferences prefs;
    public final Handler handler;
    public final Object lock = new Object();
    /**
     * Maps each configured uid to its package name. reloadConfig rebuilds it, and every read and
     * write here happens under lock.
     */
    public final HashMap uidToPackage = new HashMap();
    /**
     * Player interface ids whose volume this class has scaled. Guarded by synchronizing on the set
     * itself; resetVolumes empties it.
     */
    public final HashSet adjustedPiids = new HashSet();
    public final AppOpsMuter appOpsMuter;
    /**
     * The poll task (mode 0) reposts itself every second while pollScheduled holds. The watchdog
     * (mode 1) refreshes settings every 2 seconds.
     */
    public final LoopTask pollTask = new LoopTask(this, (byte)0);
    public final LoopTask watchdogTask = new LoopTask(this, (byte)1);
    public final PrefsListener refreshTask;
    public final Settings settings;
    public volatile Object audioService;
    public volatile Object mediaFocusControl;
    public volatile Object playbackMonitor;
    public volatile Object recordMonitor;
    public AudioManager audioManager;
    /**
     * Reflective handles into audio service internals. snapshotPlayers returns null until
     * playerMapField is set, and it locks on the object read through playerHolderField when that
     * field is present.
     */
    public Method multiFocusDisableMethod;
    public Method playbackActiveMethod;
    public Method recordingConfigsMethod;
    public Method recordMonitorConfigsMethod;
    /**
     * Set once AudioManager's recording query is missing or throws. After that, only the record
     * monitor fallback is tried.
     */
    public boolean recordingQueryDisabled;
    public Field multiFocusField;
    public Field playerHolderField;
    public Field playerMapField;
    /**
     * The two timestamps are uptime stamps where 0 means unset. They debounce volume changes: 300
     * ms of competing audio before lowering, 1000 ms of silence before restoring.
     * appliedVolumeScale is the last scale pushed to players, with 1.0 meaning untouched.
     */
    public volatile boolean multiFocusEnabled;
    public volatile boolean pollScheduled;
    public volatile long activeSinceMillis;
    public volatile long silentSinceMillis;
    public volatile float appliedVolumeScale;

    public AudioMuteController(ModuleMain module, Context context, SharedPreferences prefs) {
        this.appliedVolumeScale = 1.0f;
        this.module = module;
        this.context = context;
        this.prefs = prefs;
        this.settings = Settings.fromPreferences(prefs);
        this.appOpsMuter = new AppOpsMuter(context);
        // A dedicated thread runs the poll and watchdog tasks. It must be started before getLooper
        // is called, since getLooper returns null for a thread that has not started.
        HandlerThread t = new HandlerThread("KMP-System");
        t.start();
        this.handler = new Handler(t.getLooper());
        this.refreshTask = new PrefsListener(this, (byte)1);
    }

    /**
     * Finds the method by name and parameter count only, so parameterTypes serves just for its
     * length. A null target, a missing method or any exception all yield null, which callers treat
     * as absence.
     */
    public static Object invokeReflective(Object target, String name, Class[] parameterTypes, Object ... args) {
        Method method;
        if (target == null) {
            return null;
        }
        try {
            method = ReflectUtil.findMethod(target.getClass(), name, parameterTypes.length);
            if (method == null) {
                return null;
            }
            return method.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns -1 whenever the getter is missing, fails or returns a non-Integer, so -1 also means
     * unknown. For example, a null config gives uid -1, which the uid < 10000 checks then skip.
     */
    public static int callIntGetter(String name, Object target) {
        Object result = AudioMuteController.invokeReflective(target, name, new Class[0]);
        if (result instanceof Integer) {
            return (Integer)result;
        }
        return -1;
    }

    /**
     * Usages 2, 3, 4, 6, 11, 16 and 1000 count as exempt. Null attributes are not exempt.
     */
    public static boolean isExemptUsage(AudioAttributes attrs) {
        if (attrs != null) {
            switch (attrs.getUsage()) {
                case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                case AudioAttributes.USAGE_ALARM:
                case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
                case AudioAttributes.USAGE_ASSISTANT:
                case 1000: {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats a pid as alive when its /proc entry exists. Pid 0, or the -1 from a failed getter,
     * counts as dead.
     */
    public static boolean isProcessAlive(int pid) {
        if (pid > 0) {
            return new File("/proc/" + pid).exists();
        }
        return false;
    }

    public final void applyPlayerVolumes() {
        if (!this.settings.enabled) {
            return;
        }
        // Attenuation is clamped to 0..100 percent. A setting of 0 or below means no lowering, so
        // the pass ends here without touching the debounce state.
        int scalePercent = Math.max(0, Math.min(100, this.settings.attenuation));
        if (scalePercent <= 0) {
            return;
        }
        // Nothing is lowered unless playback or recording lowering is switched on.
        if (!this.settings.lowerPlayback && !this.settings.lowerRecording) {
            return;
        }
        Object monitor = this.getPlaybackMonitor();
        if (monitor == null || this.playerMapField == null) {
            return;
        }
        ArrayList playerConfigs = this.snapshotPlayers(monitor);
        if (playerConfigs == null) {
            return;
        }
        // Copies the configured uids under lock, so the loop below works on a stable set while
        // reloadConfig may rebuild the map.
        HashSet targetUids = new HashSet();
        synchronized (this.lock) {
            targetUids.addAll(this.uidToPackage.keySet());
        }
        boolean playbackActive = false;
        ArrayList targetPlayers = new ArrayList();
        for (Object config : playerConfigs) {
            int uid = AudioMuteController.callIntGetter("getClientUid", config);
            int pid = AudioMuteController.callIntGetter("getClientPid", config);
            int state = AudioMuteController.callIntGetter("getPlayerState", config);
            // Falls back to 3 when the PLAYER_STATE_STARTED constant cannot be read by reflection.
            // The lookup is repeated for each player.
            int playerStartedState = 3;
            try {
                playerStartedState = Class.forName("android.media.AudioPlaybackConfiguration").getField("PLAYER_STATE_STARTED").getInt(null);
            }
            catch (Throwable ignored) {}
            boolean alive = state == playerStartedState && AudioMuteController.isProcessAlive(pid);
            // A configured app's started player in a live process becomes a target for lowering.
            // Its other players are ignored and never count as competition.
            if (targetUids.contains(uid)) {
                if (!alive) continue;
                targetPlayers.add(config);
                continue;
            }
            // Any other player counts only when all of these hold: it has an app uid (10000 or
            // above), it is not tracked (unless countProtected is set), playback lowering is on,
            // and it is started in a live process.
            if (uid < Process.FIRST_APPLICATION_UID || !this.settings.countProtected && this.isUidTracked(uid) || !this.settings.lowerPlayback || !alive) continue;
            Object audioAttrs = AudioMuteController.invokeReflective(config, "getAudioAttributes", new Class[0]);
            int usage = AudioMuteController.callIntGetter("getUsage", audioAttrs);
            // Only usages 1, 14 and 0 count as competing playback. Missing attributes give usage
            // -1 and are skipped.
            if (usage != AudioAttributes.USAGE_MEDIA && usage != AudioAttributes.USAGE_GAME && usage != AudioAttributes.USAGE_UNKNOWN) continue;
            playbackActive = true;
        }
        boolean recordingActive = false;
        if (this.settings.lowerRecording) {
            List recordingConfigs = null;
            try {
                // AudioManager and its hidden recording query are looked up once and cached. A
                // missing method or any exception sets recordingQueryDisabled for good.
                if (this.audioManager == null) {
                    this.audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
                }
                if (this.audioManager != null && !this.recordingQueryDisabled) {
                    if (this.recordingConfigsMethod == null) {
                        this.recordingConfigsMethod = ReflectUtil.findMethod(this.audioManager.getClass(), "getActiveRecordingConfigurations", 0);
                        if (this.recordingConfigsMethod == null) {
                            this.recordingQueryDisabled = true;
                        }
                    }
                    if (this.recordingConfigsMethod != null) {
                        Object result = this.recordingConfigsMethod.invoke(this.audioManager);
                        if (result instanceof List) {
                            recordingConfigs = (List)result;
                        }
                    }
                }
            }
            catch (Throwable t) {
                this.recordingQueryDisabled = true;
                this.logMessage("AudioManager recording query failed: " + t);
            }
            // Fall back to the audio service's record monitor when AudioManager gave no list
            if (recordingConfigs == null) {
                // The record monitor and its one-argument query are read from the audio service
                // once and cached. While the service is unavailable, this lookup is retried on
                // every pass.
                if (this.recordMonitor == null) {
                    Object amService = this.getAudioService();
                    if (amService != null) {
                        this.recordMonitor = ReflectUtil.getFieldValue("mRecordMonitor", amService);
                        if (this.recordMonitor != null && this.recordMonitorConfigsMethod == null) {
                            this.recordMonitorConfigsMethod = ReflectUtil.findMethod(this.recordMonitor.getClass(), "getActiveRecordingConfigurations", 1);
                        }
                    }
                }
                if (this.recordMonitor != null && this.recordMonitorConfigsMethod != null) {
                    try {
                        Object result = this.recordMonitorConfigsMethod.invoke(this.recordMonitor, Boolean.TRUE);
                        if (result instanceof List) {
                            recordingConfigs = (List)result;
                        }
                    }
                    catch (Throwable t) {
                        this.logMessage("Recording query failed: " + t);
                    }
                }
            }
            if (recordingConfigs != null) {
                for (Object recordingConfig : recordingConfigs) {
                    int uid = AudioMuteController.callIntGetter("getClientUid", recordingConfig);
                    // One recording from another app uid is enough to count as competition. System
                    // uids, configured uids and, unless countProtected is set, tracked uids are
                    // skipped.
                    if (uid < Process.FIRST_APPLICATION_UID || targetUids.contains(uid) || !this.settings.countProtected && this.isUidTracked(uid)) continue;
                    recordingActive = true;
                    break;
                }
            }
        }
        // Competition must last 300 ms of uptime before any lowering. For example, if it is first
        // seen at 5000 ms, a pass at 5200 ms returns, and the next poll at about 6200 ms lowers.
        long now = SystemClock.uptimeMillis();
        if (playbackActive || recordingActive) {
            this.silentSinceMillis = 0L;
            if (this.activeSinceMillis == 0L) {
                this.activeSinceMillis = now;
            }
            if (now - this.activeSinceMillis < 300L) {
                return;
            }
            // Converts percent to a gain: attenuation 30 gives scale 0.7, and 100 gives 0.0, which
            // silences the targets.
            float floatScale = 1.0f - (float)scalePercent / 100.0f;
            // Players already adjusted are touched again only when the target scale differs from
            // the last applied one by more than 0.001. New players are always adjusted.
            boolean scaleChanged = Math.abs(this.appliedVolumeScale - floatScale) > 0.001f;
            for (Object config : targetPlayers) {
                int piid = AudioMuteController.callIntGetter("getPlayerInterfaceId", config);
                if (piid < 0) continue;
                boolean alreadyAdjusted = false;
                synchronized (this.adjustedPiids) {
                    alreadyAdjusted = this.adjustedPiids.contains(piid);
                }
                // A piid is recorded only after setPlayerVolume succeeds, so players that failed
                // are retried on the next pass.
                if (alreadyAdjusted && !scaleChanged || !this.setPlayerVolume(config, floatScale)) continue;
                synchronized (this.adjustedPiids) {
                    this.adjustedPiids.add(piid);
                }
                this.logMessage("Player volume applied: uid=" + AudioMuteController.callIntGetter("getClientUid", config) + " piid=" + piid + " scale=" + floatScale);
            }
            // Recorded even when no player was adjusted, so later passes compare against this
            // scale.
            this.appliedVolumeScale = floatScale;
            return;
        }
        // Without competition, volumes are restored only after 1000 ms of continuous silence, so
        // brief gaps between tracks do not bounce the volume.
        this.activeSinceMillis = 0L;
        if (this.silentSinceMillis == 0L) {
            this.silentSinceMillis = now;
        }
        if (now - this.silentSinceMillis >= 1000L) {
            this.resetVolumes();
        }
    }

    public final void muteCompetitors() {
        // When disabled or not in mode 2, any uids still muted from earlier passes are restored,
        // and nothing new is muted.
        if (!this.settings.enabled || this.settings.mode != 2) {
            boolean hasMuted = false;
            synchronized (this.appOpsMuter) {
                hasMuted = !this.appOpsMuter.mutedUids.isEmpty();
            }
            if (hasMuted) {
                this.unmuteCompetitors();
            }
            return;
        }
        Object monitor = this.getPlaybackMonitor();
        if (monitor == null || this.playerMapField == null) {
            return;
        }
        ArrayList configs = this.snapshotPlayers(monitor);
        if (configs == null) {
            return;
        }
        HashSet trackedUids = new HashSet();
        synchronized (this.lock) {
            trackedUids.addAll(this.uidToPackage.keySet());
        }
        boolean trackedAudible = false;
        ArrayList targetPlayers = new ArrayList();
        for (Object config : configs) {
            int uid = AudioMuteController.callIntGetter("getClientUid", config);
            int pid = AudioMuteController.callIntGetter("getClientPid", config);
            int state = AudioMuteController.callIntGetter("getPlayerState", config);
            int playerStartedState = 3;
            try {
                playerStartedState = Class.forName("android.media.AudioPlaybackConfiguration").getField("PLAYER_STATE_STARTED").getInt(null);
            }
            catch (Throwable ignored) {}
            boolean alive = state == playerStartedState && AudioMuteController.isProcessAlive(pid);
            // A started, live player from a configured app marks that app audible. Configured
            // apps' players are never muted.
            if (trackedUids.contains(uid)) {
                if (!alive) continue;
                trackedAudible = true;
                continue;
            }
            // Mute candidates are started players in live processes with an app uid, a usage of 1,
            // 14 or 0, and attributes that are not exempt.
            if (uid < Process.FIRST_APPLICATION_UID) continue;
            if (!alive) continue;
            Object audioAttrs = AudioMuteController.invokeReflective(config, "getAudioAttributes", new Class[0]);
            if (!(audioAttrs instanceof AudioAttributes)) continue;
            int usage = ((AudioAttributes)audioAttrs).getUsage();
            if (usage != AudioAttributes.USAGE_MEDIA && usage != AudioAttributes.USAGE_GAME && usage != AudioAttributes.USAGE_UNKNOWN || AudioMuteController.isExemptUsage((AudioAttributes)audioAttrs)) continue;
            targetPlayers.add(config);
        }
        // Competitors stay muted only while a configured app is audible. Otherwise every muted uid
        // is restored.
        if (!trackedAudible) {
            this.unmuteCompetitors();
            return;
        }
        // Collects every candidate uid, including ones already muted, so the restore step below
        // leaves them muted.
        HashSet nextMutedUids = new HashSet();
        for (Object config : targetPlayers) {
            int uid = AudioMuteController.callIntGetter("getClientUid", config);
            if (uid < Process.FIRST_APPLICATION_UID) continue;
            nextMutedUids.add(uid);
            synchronized (this.appOpsMuter) {
                // Mode 1 is AppOpsManager.MODE_IGNORED. The uid is skipped if AppOps is unusable,
                // the mode change fails, or the uid was already in mutedUids. Only a newly muted
                // uid is persisted and logged.
                if (uid < Process.FIRST_APPLICATION_UID || !this.appOpsMuter.ensureReady() || !this.appOpsMuter.setAppOpMode(uid, AppOpsManager.MODE_IGNORED) || !this.appOpsMuter.mutedUids.add(uid)) continue;
                this.appOpsMuter.saveMutedUids();
                AppOpsMuter.log("Competitor audio muted: uid=" + uid);
            }
        }
        synchronized (this.appOpsMuter) {
            // Restores every muted uid missing from this pass's set, for example an app that
            // stopped playing.
            this.appOpsMuter.restoreMatching(new NotInSetPredicate(nextMutedUids));
        }
    }

    /**
     * Caches the IAudioService interface built from ServiceManager's "audio" binder. On failure it
     * logs, returns null and tries again on the next call.
     */
    public final Object getAudioService() {
        if (this.audioService != null) {
            return this.audioService;
        }
        try {
            Class serviceManager = Class.forName("android.os.ServiceManager");
            IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "audio");
            Class audioStub = Class.forName("android.media.IAudioService$Stub");
            this.audioService = audioStub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        }
        catch (Throwable t) {
            this.logMessage("AudioService lookup failed: " + t);
        }
        return this.audioService;
    }

    /**
     * Reads mPlaybackMonitor from the audio service once and caches it, together with its
     * isPlaybackActiveForUid handle. Returns null until both the service and the field resolve.
     */
    public final Object getPlaybackMonitor() {
        if (this.playbackMonitor == null) {
            Object amService = this.getAudioService();
            if (amService != null) {
                this.playbackMonitor = ReflectUtil.getFieldValue("mPlaybackMonitor", amService);
                if (this.playbackMonitor != null && this.playbackActiveMethod == null) {
                    this.playbackActiveMethod = ReflectUtil.findMethod(this.playbackMonitor.getClass(), "isPlaybackActiveForUid", 1);
                }
            }
        }
        return this.playbackMonitor;
    }

    /**
     * True if isPlaybackActiveForUid reports TRUE for any configured uid. Failures for a single
     * uid are skipped, and a missing monitor or method gives false.
     */
    public final boolean hasActivePlayback() {
        Object monitor = this.getPlaybackMonitor();
        if (monitor == null || this.playbackActiveMethod == null) {
            return false;
        }
        HashSet scopedUids = new HashSet();
        synchronized (this.lock) {
            scopedUids.addAll(this.uidToPackage.keySet());
        }
        for (Object uid : scopedUids) {
            try {
                if (!Boolean.TRUE.equals(this.playbackActiveMethod.invoke(monitor, uid))) continue;
                return true;
            }
            catch (Throwable throwable) {
            }
        }
        return false;
    }

    /**
     * Hooks the method with PROTECTIVE exception mode, wrapping the interceptor in a
     * HookInterceptor of mode 2.
     */
    public final void hookMethod(Method method, ChainInterceptor interceptor) {
        this.module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(new HookInterceptor(interceptor, (byte)2));
    }

    /**
     * True only when the controller's package name equals the package configured for its client
     * uid. Null input, disabled settings, or any reflective failure (including a null uid result)
     * give false.
     */
    public final boolean isClientMapped(Object mediaController) {
        if (mediaController == null) {
            return false;
        }
        if (!this.settings.enabled) {
            return false;
        }
        try {
            String packageName = (String)ReflectUtil.invokeMethod(mediaController, "getPackageName");
            int clientUid = (Integer)ReflectUtil.invokeMethod(mediaController, "getClientUid");
            synchronized (this.lock) {
                return packageName != null && packageName.equals(this.uidToPackage.get(clientUid));
            }
        }
        catch (Throwable t) {
            return false;
        }
    }

    public final boolean isUidTracked(int uid) {
        synchronized (this.lock) {
            return this.uidToPackage.containsKey(uid);
        }
    }

    /**
     * Logs to logcat and also to the Xposed framework log at priority 4 (android.util.Log.INFO).
     * Failures of the framework log are ignored.
     */
    public final void logMessage(String msg) {
        Log.i("KMP-System", msg);
        try {
            this.module.log(Log.INFO, "KMP-System", msg);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Acts only when multi-focus was turned on here, settings are now disabled, and no configured
     * uid is playing. Success clears multiFocusEnabled, so later calls do nothing.
     */
    public final void disableMultiFocus() {
        if (!this.multiFocusEnabled || this.settings.enabled || this.hasActivePlayback()) {
            return;
        }
        try {
            Object mfc = this.mediaFocusControl != null ? this.mediaFocusControl : ReflectUtil.getFieldValue("mMediaFocusControl", this.getAudioService());
            if (mfc != null && this.multiFocusDisableMethod != null) {
                this.multiFocusDisableMethod.invoke(mfc, false);
                this.multiFocusEnabled = false;
            }
        }
        catch (Throwable t) {
            this.logMessage("disableMultiFocus failed: " + t);
        }
    }

    public final void reloadConfig() {
        // On the first reload after AppOps is ready, uids persisted by an earlier run are set back
        // to mode 0 (MODE_ALLOWED). If all succeed, the file is rewritten from the current
        // in-memory set, and deleted when that set is empty. Otherwise restoreAttempted is cleared
        // so the next reload retries.
        synchronized (this.appOpsMuter) {
            try {
                if (this.appOpsMuter.ensureReady() && !this.appOpsMuter.restoreAttempted) {
                    this.appOpsMuter.restoreAttempted = true;
                    HashSet persistedUids = AppOpsMuter.loadMutedUids();
                    if (!persistedUids.isEmpty()) {
                        boolean allRestored = true;
                        for (Object entry : persistedUids) {
                            int uid = (Integer) entry;
                            if (this.appOpsMuter.setAppOpMode(uid, AppOpsManager.MODE_ALLOWED)) {
                                AppOpsMuter.log("Restored stale muted uid=" + uid);
                                continue;
                            }
                            allRestored = false;
                        }
                        if (allRestored) {
                            this.appOpsMuter.saveMutedUids();
                        } else {
                            this.appOpsMuter.restoreAttempted = false;
                        }
                    }
                }
            }
            catch (Throwable t) {
                // An exception, such as a non-numeric token in the state file, leaves
                // restoreAttempted set, so recovery is not retried. The failure is logged only
                // once.
                if (!this.appOpsMuter.recoveryLogged) {
                    this.appOpsMuter.recoveryLogged = true;
                    AppOpsMuter.log("AppOps recovery failed: " + t);
                }
            }
        }
        synchronized (this.lock) {
            // The uid map is rebuilt from scratch. Packages whose uid lookup fails are left out,
            // and nothing is mapped while disabled.
            this.uidToPackage.clear();
            if (this.settings.enabled) {
                for (String pkg : (Set<String>) this.settings.packages) {
                    try {
                        int uid = this.context.getPackageManager().getPackageUid(pkg, 0);
                        this.uidToPackage.put(uid, pkg);
                        continue;
                    }
                    catch (Throwable ignored) {
                    }
                }
            }
        }
        // Mode 0 turns multi-focus on by writing true into multiFocusField on MediaFocusControl.
        // Disabled settings turn it back off through disableMultiFocus.
        if (this.settings.enabled && this.settings.mode == 0) {
            try {
                this.mediaFocusControl = ReflectUtil.getFieldValue("mMediaFocusControl", this.getAudioService());
                if (this.mediaFocusControl != null && this.multiFocusField != null) {
                    this.multiFocusField.setBoolean(this.mediaFocusControl, true);
                    this.multiFocusEnabled = true;
                }
            }
            catch (Throwable t) {
                this.logMessage("enableMultiFocus failed: " + t);
            }
        } else if (!this.settings.enabled) {
            this.disableMultiFocus();
        }
        // Polling is needed for volume lowering (enabled, attenuation above 0, and playback or
        // recording lowering on) or for mode 2 muting.
        boolean needPolling = this.settings.enabled && Math.max(0, Math.min(100, this.settings.attenuation)) > 0 && (this.settings.lowerPlayback || this.settings.lowerRecording);
        boolean needMute = this.settings.enabled && this.settings.mode == 2;
        // When neither is needed, polling continues while uids remain muted, so poll passes can
        // restore them. It stops once the muted set is empty.
        if (!needPolling && !needMute) {
            synchronized (this.appOpsMuter) {
                if (this.appOpsMuter.mutedUids.isEmpty()) {
                    this.pollScheduled = false;
                    this.handler.removeCallbacks(this.pollTask);
                } else if (!this.pollScheduled) {
                    this.pollScheduled = true;
                    this.handler.postDelayed(this.pollTask, 1000L);
                }
            }
        } else if (!this.pollScheduled) {
            this.pollScheduled = true;
            this.handler.postDelayed(this.pollTask, 1000L);
        }
        // An immediate pass applies the new settings without waiting for the first poll tick.
        if (needPolling) {
            this.applyPlayerVolumes();
        } else {
            this.resetVolumes();
        }
        if (needMute) {
            this.muteCompetitors();
        } else {
            this.unmuteCompetitors();
        }
    }

    /**
     * Sets volume back to 1.0 on each currently listed player whose piid was adjusted, then
     * forgets all adjusted piids and clears the debounce stamps. Adjusted players no longer in the
     * map are simply dropped.
     */
    public final void resetVolumes() {
        Object monitor = this.getPlaybackMonitor();
        ArrayList activePlayers = monitor == null ? null : this.snapshotPlayers(monitor);
        if (activePlayers != null) {
            HashSet activePiids = new HashSet();
            for (Object config : activePlayers) {
                activePiids.add(AudioMuteController.callIntGetter("getPlayerInterfaceId", config));
            }
            HashSet adjustedSnapshot = new HashSet();
            synchronized (this.adjustedPiids) {
                adjustedSnapshot.addAll(this.adjustedPiids);
            }
            for (Object config : activePlayers) {
                int piid = AudioMuteController.callIntGetter("getPlayerInterfaceId", config);
                if (!adjustedSnapshot.contains(piid) || !activePiids.contains(piid)) continue;
                this.setPlayerVolume(config, 1.0f);
            }
        }
        synchronized (this.adjustedPiids) {
            this.adjustedPiids.clear();
        }
        this.appliedVolumeScale = 1.0f;
        this.activeSinceMillis = 0L;
        this.silentSinceMillis = 0L;
    }

    public final void unmuteCompetitors() {
        synchronized (this.appOpsMuter) {
            this.appOpsMuter.restoreMatching(new AcceptAllPredicate());
        }
    }

    /**
     * With callPolicy 0, audio modes 1, 2 and 3 (ringtone, in call, in communication) report
     * false. Any other policy, or a failed lookup, reports true.
     */
    public final boolean isAudioModeNormal() {
        if (this.settings.callPolicy == 0) {
            try {
                AudioManager am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
                int mode = am.getMode();
                if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE) {
                    return false;
                }
            }
            catch (Throwable throwable) {
            }
        }
        return true;
    }

    /**
     * Copies the monitor's player map while holding the object from playerHolderField (or the
     * monitor itself), so callers iterate a copy rather than the live map. Returns null on any
     * failure.
     */
    public final ArrayList snapshotPlayers(Object monitor) {
        if (monitor == null || this.playerMapField == null) {
            return null;
        }
        try {
            Object lockTarget = this.playerHolderField != null ? this.playerHolderField.get(monitor) : monitor;
            synchronized (lockTarget) {
                HashMap snapshot = new HashMap((Map)this.playerMapField.get(monitor));
                return new ArrayList(snapshot.values());
            }
        }
        catch (Throwable t) {
            this.logMessage("Player snapshot failed: " + t);
            return null;
        }
    }

    /**
     * Calls setVolume(float) on the config's player proxy. Returns true only when the call went
     * through, and false when there is no proxy, no method, or an exception.
     */
    public final boolean setPlayerVolume(Object playerConfig, float volume) {
        try {
            Object playerProxy = AudioMuteController.invokeReflective(playerConfig, "getPlayerProxy", new Class[0]);
            if (playerProxy == null) {
                this.logMessage("Player volume skipped: no player proxy, piid=" + AudioMuteController.callIntGetter("getPlayerInterfaceId", playerConfig));
                return false;
            }
            Method m = ReflectUtil.findMethod(playerProxy.getClass(), "setVolume", 1);
            if (m == null) {
                return false;
            }
            m.invoke(playerProxy, Float.valueOf(volume));
            return true;
        }
        catch (Throwable t) {
            this.logMessage("Player volume failed: " + t);
            return false;
        }
    }
}
