// Stand-in for WorkManager's OperationImpl as it was before 2.10 (2.10 keeps no setState): an Operation
// whose runner sets its state; SUCCESS and FAILURE also settle its result future.
package app.operation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Operation
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture

class OperationImpl : Operation {
    private val liveState = MutableLiveData<Operation.State>(Operation.IN_PROGRESS)
    private val future = SettableFuture.create<Operation.State.SUCCESS>()

    override fun getState(): LiveData<Operation.State> = liveState

    override fun getResult(): ListenableFuture<Operation.State.SUCCESS> = future

    fun setState(state: Operation.State) {
        liveState.postValue(state)
        if (state is Operation.State.SUCCESS) future.set(state)
        if (state is Operation.State.FAILURE) future.setException(state.throwable)
    }
}
