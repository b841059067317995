/*
 * Predicate that accepts every input; given to restoreMatching, it restores all muted uids.
 */
package unnamed;

import java.util.function.Predicate;

public final class AcceptAllPredicate
        implements Predicate {
    @Override
    public final boolean test(Object o) {
        return true;
    }
}
