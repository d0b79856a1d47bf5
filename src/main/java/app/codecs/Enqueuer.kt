package app.codecs

import androidx.work.Configuration
import androidx.work.impl.Processor
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

object Enqueuer {
    /**
     * Stores the updated spec, keeping the stored one's run state (state, attempts, last enqueue time, period count)
     * and moving its generation on by one; its tags replace the old ones. Then lets the schedulers schedule it.
     */
    fun applyUpdate(
        processor: Processor,
        workDatabase: WorkDatabase,
        configuration: Configuration,
        schedulers: List<Scheduler>,
        workSpec: WorkSpec,
        tags: Set<String>
    ) {
        workDatabase.runInTransaction {
            val workSpecDao = workDatabase.workSpecDao()
            val old = workSpecDao.getWorkSpec(workSpec.id)!!
            workSpecDao.updateWorkSpec(workSpec.copy(state = old.state, runAttemptCount = old.runAttemptCount,
                lastEnqueueTime = old.lastEnqueueTime, generation = old.generation + 1, periodCount = old.periodCount))
            workDatabase.workTagDao().deleteByWorkSpecId(workSpec.id)
            workDatabase.workTagDao().insertTags(workSpec.id, tags)
        }
        Schedulers.schedule(configuration, workDatabase, schedulers)
    }
}
