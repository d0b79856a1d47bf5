// WorkManager's work spec model under the names DispatchRunnable imports; real androidx.work.impl.model classes.
package app.work.model

typealias WorkInfoRow = androidx.work.impl.model.WorkSpec.IdAndState
typealias WorkSpec = androidx.work.impl.model.WorkSpec
typealias WorkSpecRef = androidx.work.impl.model.WorkGenerationalId
