package app.work.model

import app.rpc.ResponseCallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** An okhttp Callback that hands the response to one callback and a failure to the other. */
class CallbackWrapper(
    private val responseCallback: ResponseCallback?, private val errorCallback: ResponseCallback?, kind: Int, flag: Boolean
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        responseCallback?.accept(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        errorCallback?.accept(e)
    }
}
