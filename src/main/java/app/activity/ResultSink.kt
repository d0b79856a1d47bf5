package app.activity

import app.channel.ReplyResult

/** Delivers an activity step's value to the waiting method result, if there is one. */
open class ResultSink {
    fun deliver(result: ReplyResult?, value: Any?) {
        result?.success(value)
    }
}
