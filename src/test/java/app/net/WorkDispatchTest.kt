/*
 * Tests HotAppsRefreshWorker.enqueueUpdating and a rescheduling DispatchRunnable against a real
 * WorkManager set up in the Robolectric application. init creates WorkManager before each test;
 * close closes its database and clears the static instance so the next test can initialise again.
 * Database reads go through onTaskThread, which runs a block on WorkManager's task executor and
 * waits for the result. update returns either Operation.SUCCESS or the exception that failed the
 * operation, so each branch can be asserted by value.
 */
package app.net

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.Scheduler
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import com.morna.hubmy.widget.HotAppsRefreshWorker
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * Always succeeds; the one-hour delays keep it from running during a test.
 */
class IdleWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork() = Result.success()
}

@RunWith(RobolectricTestRunner::class)
class WorkDispatchTest {
    private val name = "hot_apps_refresh"
    private lateinit var wm: WorkManagerImpl

    @Before
    fun init() {
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().build())
        wm = WorkManagerImpl.getInstance(context)
    }

    @After
    fun close() {
        wm.closeDatabase()
        WorkManagerImpl.setDelegate(null)
        // Clears the default instance so the next WorkManager.initialize does not find one already
        // set.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }

    /**
     * The one-hour initial delay keeps the work enqueued instead of running.
     */
    private fun periodic(tag: String) = PeriodicWorkRequest.Builder(IdleWorker::class.java, 1, TimeUnit.HOURS)
        .setInitialDelay(1, TimeUnit.HOURS).addTag(tag).build()

    private fun oneTime() = OneTimeWorkRequest.Builder(IdleWorker::class.java).setInitialDelay(1, TimeUnit.HOURS).build()

    /**
     * Ids of all work stored under the unique name.
     */
    private fun ids() = onTaskThread { wm.workDatabase.workSpecDao().getWorkSpecIdAndStatesForName(name).map { it.id } }

    /** Runs on WorkManager's task thread, where its callers run DispatchRunnable and the database is used. */
    private fun <T> onTaskThread(block: () -> T): T {
        val done = CompletableFuture<T>()
        // runCatching and fold pass a thrown exception to the future, and get rethrows it wrapped
        // in ExecutionException.
        wm.workTaskExecutor.executeOnTaskThread { runCatching(block).fold(done::complete, done::completeExceptionally) }
        return done.get(10, TimeUnit.SECONDS)
    }

    /** Schedules as the app does (DispatchRunnable tag 10 on the task thread); the operation's result. */
    private fun update(request: PeriodicWorkRequest): Any = try {
        HotAppsRefreshWorker.enqueueUpdating(wm, request).result.get(10, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
        // Unwraps the cause so tests compare the operation's own exception.
        e.cause!!
    }

    @Test
    fun updateKeepsTheStoredPeriodicWork() {
        val old = periodic("v1")
        wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, old).result.get()
        // The request has a new 2-hour interval and tag v2. The stored id is kept, the interval
        // becomes 2 hours, and tags become the worker class name plus v2, with v1 dropped.
        assertEquals(Operation.SUCCESS, update(PeriodicWorkRequest.Builder(IdleWorker::class.java, 2, TimeUnit.HOURS).addTag("v2").build()))
        assertEquals(listOf(old.stringId), ids())
        assertEquals(TimeUnit.HOURS.toMillis(2), onTaskThread { wm.workDatabase.workSpecDao().getWorkSpec(old.stringId)!!.intervalDuration })
        assertEquals(setOf(IdleWorker::class.java.name, "v2"), onTaskThread { wm.workDatabase.workTagDao().getTagsForWorkSpecId(old.stringId) }.toSet())
    }

    @Test
    fun updateBranches() {
        val first = periodic("a")
        // With no existing work, the request is enqueued under its own id.
        assertEquals(Operation.SUCCESS, update(first))
        assertEquals(listOf(first.stringId), ids())
        // After cancellation, the next update stores the new request's id.
        wm.cancelUniqueWork(name).result.get()
        val second = periodic("b")
        assertEquals(Operation.SUCCESS, update(second))
        assertEquals(listOf(second.stringId), ids())
        // Removes the row so the next steps start with no periodic work under the name.
        onTaskThread { wm.workDatabase.workSpecDao().delete(second.stringId) }

        wm.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, oneTime()).result.get()
        // Existing one-time work under the name makes the update fail with
        // UnsupportedOperationException.
        assertTrue((update(periodic("c")) as UnsupportedOperationException).message!!.startsWith("Can't update OneTimeWorker"))
        // APPEND makes a two-item chain, which the update refuses.
        wm.enqueueUniqueWork(name, ExistingWorkPolicy.APPEND, oneTime()).result.get()
        assertEquals("Can't apply UPDATE policy to the chains of work.", (update(periodic("d")) as Exception).message)
    }

    @Test
    fun reschedulingCancelsThenSchedulesEligibleWork() {
        // Inserted straight into the database with a fresh id, generation 0.
        val spec = WorkSpec(oneTime().stringId, IdleWorker::class.java.name)
        onTaskThread { wm.workDatabase.workSpecDao().insertWorkSpec(spec) }
        val events = mutableListOf<String>()
        val schedulers = List(2) { n ->
            object : Scheduler {
                override fun schedule(vararg workSpecs: WorkSpec) { events += "$n schedules ${workSpecs.map { it.id }}" }
                override fun cancel(workSpecId: String) { events += "$n cancels $workSpecId" }
                override fun hasLimitedSchedulingSlots() = true
            }
        }
        val run = DispatchRunnable(schedulers, WorkGenerationalId(spec.id, 0), wm.configuration, wm.workDatabase, 9)
        onTaskThread(run::run)
        // Every scheduler cancels first, then every scheduler schedules, each in list order.
        assertEquals(listOf("0 cancels ${spec.id}", "1 cancels ${spec.id}", "0 schedules [${spec.id}]", "1 schedules [${spec.id}]"), events)
    }
}
