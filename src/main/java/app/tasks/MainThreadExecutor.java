/*
 * Runs each submitted Runnable by posting it to a TaskHandler on the main looper, so the work runs
 * later on the main thread and not in the caller's thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import app.handler.TaskHandler;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    final private Handler handler = new TaskHandler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
