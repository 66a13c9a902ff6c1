package network;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * A controller to manage when we have a unmetered network constraint is met or not.
 */
public class UnmeteredController extends ConstraintController<NetworkState> {

    public UnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    /**
     * Returns true when the work spec requires an {@link NetworkType#UNMETERED} network, or on
     * API 30+ a {@link NetworkType#TEMPORARILY_UNMETERED} one.
     *
     * @param workSpec The newly added (eligible) workSpec.
     */
    @Override
    boolean hasMatchingNetworkType(WorkSpec workSpec) {
        // TEMPORARILY_UNMETERED matches here only from API 30; on older versions such specs are
        // not handled by this controller.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED
                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                && (workSpec.constraints.getRequiredNetworkType()
                == NetworkType.TEMPORARILY_UNMETERED));
    }

    /**
     * Returns true when the network is not connected or is metered.
     *
     * @param state The current state of the network information.
     * @return true if the constraint is not met, false otherwise.
     */
    @Override
    boolean isSatisfiedBy(NetworkState state) {
        // Same rule on every API level: not met when disconnected or metered. Temporarily
        // unmetered networks get no separate treatment here.
        return !state.isConnected() || state.isMetered();
    }
}
