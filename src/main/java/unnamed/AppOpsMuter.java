/*
 * Mutes and restores whole apps by setting the OP_PLAY_AUDIO app op per uid through the hidden
 * AppOpsManager.setUidMode. It persists the muted uids to a file so a later run can restore them.
 * ensureReady resolves the op code and method once and must succeed before setAppOpMode is used.
 * The instance has no locking of its own; the callers in AudioMuteController synchronize on it.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;

public final class AppOpsMuter {
    public final Context context;
    /**
     * Uids muted by this instance. After each successful save, the state file holds exactly this
     * set.
     */
    public final HashSet mutedUids = new HashSet();
    /**
     * unavailable is set for good when the reflective lookup fails. initAttempted makes that
     * lookup run only once.
     */
    public boolean unavailable;
    public boolean initAttempted;
    public int opPlayAudio;
    public AppOpsManager appOps;
    public Method setUidModeMethod;
    /**
     * restoreAttempted records that persisted uids were already restored on startup.
     * recoveryLogged keeps a recovery failure from being logged more than once.
     */
    public boolean restoreAttempted;
    public boolean recoveryLogged;
    public static final File MUTE_STATE_FILE = new File("/data/system/kmp_competitor_mute_uids");

    public AppOpsMuter(Context context) {
        this.context = context;
    }

    public static void log(String message) {
        Log.i("KMP-System", message);
    }

    /**
     * Reads at most 4096 bytes in a single read, splits on whitespace, and keeps uids of 10000 or
     * above. A missing file gives an empty set, and a non-numeric token throws
     * NumberFormatException.
     */
    public static HashSet loadMutedUids() throws IOException {
        HashSet uids = new HashSet();
        File file = MUTE_STATE_FILE;
        if (!file.isFile()) {
            return uids;
        }
        byte[] data = new byte[4096];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            n = in.read(data);
        }
        if (n > 0) {
            String content = new String(data, 0, n, StandardCharsets.US_ASCII);
            for (String part : content.split("\\s+")) {
                if (part.isEmpty()) continue;
                int uid = Integer.parseInt(part);
                if (uid < Process.FIRST_APPLICATION_UID) continue;
                uids.add(uid);
            }
        }
        return uids;
    }

    /**
     * Returns false while no AppOpsManager is available. The reflective lookup then runs once; if
     * it fails, unavailable stays true and every later call returns false.
     */
    public final boolean ensureReady() {
        if (this.unavailable) {
            return false;
        }
        if (this.appOps == null) {
            this.appOps = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (this.appOps == null) {
                return false;
            }
        }
        if (this.initAttempted) {
            return true;
        }
        this.initAttempted = true;
        try {
            this.opPlayAudio = AppOpsManager.class.getField("OP_PLAY_AUDIO").getInt(null);
            this.setUidModeMethod = AppOpsManager.class.getMethod("setUidMode", Integer.TYPE, Integer.TYPE, Integer.TYPE);
            this.setUidModeMethod.setAccessible(true);
            AppOpsMuter.log("AppOps audio mute ready");
        }
        catch (Throwable t) {
            this.unavailable = true;
            AppOpsMuter.log("AppOps audio mute unavailable: " + t);
        }
        return !this.unavailable;
    }

    public final void saveMutedUids() {
        try {
            File target = MUTE_STATE_FILE;
            // An empty set is stored as no file at all.
            if (this.mutedUids.isEmpty()) {
                if (target.exists() && !target.delete()) {
                    throw new IOException("Cannot delete " + target);
                }
                return;
            }
            StringBuilder builder = new StringBuilder();
            for (Object uid : this.mutedUids) {
                builder.append(((Integer) uid).intValue()).append('\n');
            }
            byte[] data = builder.toString().getBytes(StandardCharsets.US_ASCII);
            // Write to a temporary file first, then swap it in place
            File file = new File(target.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                out.getFD().sync();
            }
            // The old file is deleted first, because File.renameTo does not promise to overwrite
            // an existing target.
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!file.renameTo(target)) {
                throw new IOException("Cannot rename " + file);
            }
        }
        catch (Throwable t) {
            AppOpsMuter.log("AppOps mute state save failed: " + t);
        }
    }

    /**
     * For each muted uid the predicate accepts, sets the op back to mode 0 and removes the uid
     * from the set. Uids whose restore fails stay in the set for a later try, and the file is
     * rewritten only if something changed.
     */
    public final void restoreMatching(Predicate matcher) {
        if (this.mutedUids.isEmpty() || !this.ensureReady()) {
            return;
        }
        boolean changed = false;
        Iterator it = this.mutedUids.iterator();
        while (it.hasNext()) {
            int uid = (Integer)it.next();
            if (!matcher.test(uid) || !this.setAppOpMode(uid, AppOpsManager.MODE_ALLOWED)) continue;
            it.remove();
            AppOpsMuter.log("Competitor audio restored: uid=" + uid);
            changed = true;
        }
        if (changed) {
            this.saveMutedUids();
        }
    }

    /**
     * Invokes setUidMode(OP_PLAY_AUDIO, uid, mode); here mode 1 mutes and 0 restores. It relies on
     * the handles set by a successful ensureReady and returns false on any exception.
     */
    public final boolean setAppOpMode(int uid, int mode) {
        try {
            this.setUidModeMethod.invoke(this.appOps, this.opPlayAudio, uid, mode);
            return true;
        }
        catch (Throwable t) {
            AppOpsMuter.log("AppOps audio mode failed: uid=" + uid + " mode=" + mode + ": " + t);
            return false;
        }
    }
}
