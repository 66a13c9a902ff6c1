package network;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * A controller to manage when we have a connected network information constraint is met or not.
 */
public class ConnectedController extends ConstraintController<NetworkState> {

    public ConnectedController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    /**
     * Returns true when the work spec requires a connected network.
     *
     * @param workSpec The newly added (eligible) workSpec.
     */
    @Override
    boolean hasMatchingNetworkType(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    /**
     * Returns true when the network is not connected, or on API 26+ not connected and validated.
     *
     * @param state The current state of the network information.
     * @return true if the constraint is not met, false otherwise.
     */
    @Override
    boolean isSatisfiedBy(NetworkState state) {
        // From API 26 a validated network is also required; before that only connectivity is
        // checked. Connected but not validated on API 26 returns true, meaning not met.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !(state.isConnected() && state.isValidated());
        } else {
            return !state.isConnected();
        }
    }
}
