/*
 * Pairs the activity with a kind byte that SwitchListener and SpinnerListener read to pick which
 * setting a change writes.
 */
package unnamed;

import com.cyleria.playing.MainActivity;

public final class ActivityBinding {
    public final MainActivity activity;
    public final byte kind;

    public ActivityBinding(MainActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
