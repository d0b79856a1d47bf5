// Stand-in for the RPC client's request hook: it is shown each request before it goes out.
package app.hooks

import okhttp3.Request

fun interface RequestHook {
    fun onRequest(request: Request)
}
