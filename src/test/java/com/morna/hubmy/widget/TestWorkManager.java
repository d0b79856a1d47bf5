package com.morna.hubmy.widget;

import android.content.Context;
import androidx.work.Configuration;
import androidx.work.RunnableScheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.concurrent.Executor;

/**
 * The app's WorkManager for a test: an in-memory database, work run on the calling thread. With passTime, a delayed
 * run (a retry's backoff) moves the WorkManager's clock on by its delay and starts at once.
 */
final class TestWorkManager {
    static WorkManagerImpl install(Context context, boolean passTime) {
        Executor direct = Runnable::run;
        long[] now = {System.currentTimeMillis()};
        Configuration.Builder config = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct);
        if (passTime) {
            config.setClock(() -> now[0]).setRunnableScheduler(new RunnableScheduler() {
                @Override public void scheduleWithDelay(long delay, Runnable runnable) {
                    now[0] += delay;
                    runnable.run();
                }

                @Override public void cancel(Runnable runnable) {}
            });
        }
        WorkManagerImpl wm = WorkManagerImplExtKt.createTestWorkManager(context, config.build(),
                new WorkManagerTaskExecutor(direct));
        WorkManagerImpl.setDelegate(wm);
        return wm;
    }

    static void uninstall(WorkManagerImpl wm) {
        WorkManagerImplExtKt.close(wm);
        WorkManagerImpl.setDelegate(null);
    }
}
