/*
 * Predicate that is true for values absent from the given set. restoreMatching uses it to unmute
 * uids that left the next muted set; the set is held by reference.
 */
package unnamed;

import java.util.HashSet;
import java.util.function.Predicate;

public final class NotInSetPredicate
        implements Predicate {
    public final HashSet excludedUids;

    public NotInSetPredicate(HashSet excludedUids) {
        this.excludedUids = excludedUids;
    }

    @Override
    public final boolean test(Object o) {
        return !this.excludedUids.contains(o);
    }
}
