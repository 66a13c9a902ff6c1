/*
 * Records progress data reported by a piece of background work in the WorkManager database.
 * updateProgress runs on the task executor's background thread and returns a future at once.
 * Inside a database transaction it loads the work spec, stores the data only while the work is
 * RUNNING, and logs and skips the data otherwise. A missing spec or any failure completes the
 * future exceptionally.
 */
package app.workprogress;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkProgress;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class ProgressUpdater implements androidx.work.ProgressUpdater {
    static final String TAG = Logger.tagWithPrefix("WorkProgressUpdater");
    final WorkDatabase database;
    final TaskExecutor taskExecutor;

    public ProgressUpdater(WorkDatabase workDatabase, TaskExecutor taskExecutor) {
        this.database = workDatabase;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public ListenableFuture<Void> updateProgress(Context context, final UUID id, final Data data) {
        final SettableFuture<Void> future = SettableFuture.create();
        // Runs on the background thread, so the caller never blocks on database access.
        this.taskExecutor.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                String workSpecId = id.toString();
                database.beginTransaction();
                try {
                    WorkSpec workSpec = database.workSpecDao().getWorkSpec(workSpecId);
                    if (workSpec == null) {
                        // A missing spec means the work record is gone, which this method reports
                        // as progress arriving after the work finished.
                        throw new IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    if (workSpec.state == WorkInfo.State.RUNNING) {
                        database.workProgressDao().insert(new WorkProgress(workSpecId, data));
                    } else {
                        Logger.get().warning(TAG, "Ignoring setProgressAsync(...). WorkSpec (" + workSpecId + ") is not in a RUNNING state.");
                    }
                    // The future completes before the transaction is marked successful. If insert
                    // throws, this step is skipped, the future fails, and endTransaction rolls the
                    // transaction back.
                    future.set(null);
                    database.setTransactionSuccessful();
                } catch (Throwable th) {
                    future.setException(th);
                } finally {
                    database.endTransaction();
                }
            }
        });
        return future;
    }
}
