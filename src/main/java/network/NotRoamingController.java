package network;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

import androidx.work.Logger;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * A controller to manage the network status.
 */
public class NotRoamingController extends ConstraintController<NetworkState> {

    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    /**
     * Returns true when the work spec requires a not-roaming network.
     *
     * @param workSpec The newly added (eligible) workSpec.
     */
    @Override
    boolean hasMatchingNetworkType(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    /**
     * Based on the devices version we should either be checking if the device is connected or the
     * network state is roaming.
     *
     * @param state The current state of the network information.
     * @return true if the constraint is not met, false otherwise.
     */
    @Override
    boolean isSatisfiedBy(NetworkState state) {
        // Below API 24 roaming is not checked, so any connected network counts as meeting the
        // constraint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Logger.get().debug(TAG, "Not-roaming network constraint is not supported before API 24, only checking for "
                    + "connected state.");
            return !state.isConnected();
        } else {
            // Returns true, meaning not met, unless the network is connected and not roaming; a
            // roaming connection fails the constraint.
            return !(state.isConnected() && state.isNotRoaming());
        }
    }
}
