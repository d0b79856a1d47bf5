// WorkManager's operation states, configuration, request and work state under the names
// DispatchRunnable imports; all point at the real androidx.work classes.
package app.work

typealias Configuration = androidx.work.Configuration
typealias Outcome = androidx.work.Operation
typealias Failure = androidx.work.Operation.State.FAILURE
typealias PeriodicWork = androidx.work.WorkRequest
typealias WorkState = androidx.work.WorkInfo.State
