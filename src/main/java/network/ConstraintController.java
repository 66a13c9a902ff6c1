package network;

import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

/**
 * Base of the network constraint controllers. androidx.work's own ConstraintController cannot be
 * extended from this package (its constructor and abstract methods are package-private), so the
 * controllers here extend this one, which holds the tracker whose state they judge.
 */
public abstract class ConstraintController<T> {
    final ConstraintTracker<T> tracker;

    ConstraintController(ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    abstract boolean hasMatchingNetworkType(WorkSpec workSpec);

    abstract boolean isSatisfiedBy(T state);
}
