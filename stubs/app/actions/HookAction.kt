// Stand-in for the RPC client's merged lambda that applies a request hook (kind 14: show the request).
package app.actions

import app.hooks.RequestHook
import okhttp3.Request

class HookAction(kind: Int) {
    operator fun invoke(hook: RequestHook, request: Request) = hook.onRequest(request)
}
