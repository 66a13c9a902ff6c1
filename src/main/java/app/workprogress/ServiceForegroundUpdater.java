/*
 * Moves a running piece of work into the foreground on request. setForegroundAsync returns a
 * future at once and does the work on the task executor's background thread. There it checks in
 * the work spec table that the work still exists and has not finished. It then registers the
 * foreground info with the ForegroundProcessor and starts the foreground dispatcher service with
 * an intent built from that info. A missing or finished work record, or any other failure,
 * completes the future with that exception.
 */
package app.workprogress;

import android.content.Context;

import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class ServiceForegroundUpdater implements ForegroundUpdater {
    private static final String TAG = Logger.tagWithPrefix("WMFgUpdater");
    final ForegroundProcessor foregroundProcessor;
    private final TaskExecutor taskExecutor;
    final WorkSpecDao workSpecDao;

    public ServiceForegroundUpdater(WorkDatabase workDatabase, ForegroundProcessor foregroundProcessor, TaskExecutor taskExecutor) {
        this.foregroundProcessor = foregroundProcessor;
        this.taskExecutor = taskExecutor;
        this.workSpecDao = workDatabase.workSpecDao();
    }

    @Override
    public ListenableFuture<Void> setForegroundAsync(final Context context, final UUID uuid, final ForegroundInfo foregroundInfo) {
        final SettableFuture future = SettableFuture.create();
        this.taskExecutor.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A future that was already cancelled skips all the work, and the later
                    // set(null) then has no effect.
                    if (!future.isCancelled()) {
                        String string = uuid.toString();
                        WorkInfo.State state = ServiceForegroundUpdater.this.workSpecDao.getState(string);
                        // A null state means no row exists for this id. Either case fails the
                        // future instead of starting a foreground service.
                        if (state == null || state.isFinished()) {
                            throw new IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                        }
                        // The processor is told first, then the service is started with an intent
                        // that carries the same id and ForegroundInfo.
                        ServiceForegroundUpdater.this.foregroundProcessor.startForeground(string, foregroundInfo);
                        context.startService(SystemForegroundDispatcher.createStartForegroundIntent(context, string, foregroundInfo));
                    }
                    future.set(null);
                } catch (Throwable th) {
                    future.setException(th);
                }
            }
        });
        return future;
    }
}
