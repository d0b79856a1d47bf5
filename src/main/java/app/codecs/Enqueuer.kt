package app.codecs

import androidx.work.Configuration
import androidx.work.impl.Processor
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

object Enqueuer {
    /** Stores the updated spec and its tags, then lets the schedulers schedule it. */
    fun applyUpdate(
        processor: Processor,
        workDatabase: WorkDatabase,
        configuration: Configuration,
        schedulers: List<Scheduler>,
        workSpec: WorkSpec,
        tags: Set<String>
    ) {
        workDatabase.runInTransaction {
            workDatabase.workSpecDao().updateWorkSpec(workSpec)
            workDatabase.workTagDao().insertTags(workSpec.id, tags)
        }
        Schedulers.schedule(configuration, workDatabase, schedulers)
    }
}
