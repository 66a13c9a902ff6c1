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
public class MeteredController extends ConstraintController<NetworkState> {

    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public MeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    /**
     * Returns true when the work spec requires a {@link NetworkType#METERED} network.
     *
     * @param workSpec The newly added (eligible) workSpec.
     */
    @Override
    boolean hasMatchingNetworkType(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    /**
     * Based on the devices version we should either be checking if the device is connected or the
     * network state is metered.
     *
     * @param state The current state of the network information.
     * @return true if the constraint is not met, false otherwise.
     */
    @Override
    boolean isSatisfiedBy(NetworkState state) {
        // Below API 26 the metered state is not checked, so any connected network counts as
        // meeting the constraint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.get().debug(TAG, "Metered network constraint is not supported before API 26, only checking for"
                    + " connected state.");
            return !state.isConnected();
        } else {
            // Returns true, meaning not met, unless the network is both connected and metered; an
            // unmetered connection fails a METERED requirement.
            return !(state.isConnected() && state.isMetered());
        }
    }
}
