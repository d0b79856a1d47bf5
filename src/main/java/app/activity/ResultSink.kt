package app.activity

import app.channel.ReplyResult

/** Delivers an activity step's value to the waiting method result, if there is one. */
class ResultSink {
    fun deliver(result: ReplyResult?, value: Any?) {
        result?.success(value)
    }
}
