package app.net

import app.actions.HookAction
import app.hooks.RequestHook
import okhttp3.Interceptor
import okhttp3.Response

/** Shows each request to the hook through the action, then lets the call go on. */
class CallbackInterceptor(private val hook: RequestHook, private val action: HookAction) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        action(hook, chain.request())
        return chain.proceed(chain.request())
    }
}
