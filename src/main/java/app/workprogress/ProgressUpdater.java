package app.workprogress;

import androidx.work.impl.WorkDatabase;

import taskexecutor.TaskExecutor;
import work.Logger;
import work.ProgressReporter;

/**
 * Pairs the work database with the task executor given at construction. Both are kept for the life
 * of the updater.
 */
public class ProgressUpdater implements ProgressReporter {
    static final String TAG = Logger.tagWithPrefix("WorkProgressUpdater");
    final WorkDatabase database;
    final TaskExecutor taskExecutor;

    public ProgressUpdater(WorkDatabase workDatabase, TaskExecutor taskExecutor) {
        this.database = workDatabase;
        this.taskExecutor = taskExecutor;
    }
}
