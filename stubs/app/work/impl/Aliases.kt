// WorkManager's internals under the names DispatchRunnable imports; they point at the real
// androidx.work.impl classes (Invokable is the "enqueue new work" lambda WorkManager hands on).
package app.work.impl

typealias Invokable = () -> Unit
typealias Scheduler = androidx.work.impl.Scheduler
typealias Schedulers = androidx.work.impl.Schedulers
typealias WorkContext = androidx.work.impl.WorkManagerImpl
