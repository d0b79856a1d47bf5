/*
 * Adds each value it receives as a header under one fixed name on a shared OkHttp request builder;
 * addHeader appends, so repeated values give repeated headers.
 */
package app.net

import java.util.function.Consumer

import okhttp3.Request

/**
 * http headers
 */
class HeaderConsumer(requestBuilder: Request.Builder, headerName: String) :
    Consumer<String?> {
    val requestBuilder: Request.Builder
    val headerName: String

    init {
        this.requestBuilder = requestBuilder
        this.headerName = headerName
    }

    override fun accept(headerValue: String?) {
        requestBuilder.addHeader(headerName, headerValue!!)
    }
}
