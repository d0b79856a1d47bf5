/*
 * Sends a value on a channel, trying trySend first without waiting. If trySend reports Suspended,
 * it runs a Resumption under EmptyCoroutineContext through CoroutineLauncher.runWith and returns
 * that Outcome's value.
 */
package app.codecs;

import coroutines.CoroutineLauncher;
import channels.Outcome;
import channels.Resumption;
import channels.SendChannel;
import channels.Suspended;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class ResumeHelper {
    public static final Object awaitResult(SendChannel channel, Object value) {
        final Object result = channel.trySend(value);

        // The immediate send went through.
        if (!(result instanceof Suspended)) {
            // The cast assumes that any non-Suspended result is Unit; any other type throws
            // ClassCastException here.
            Unit ignored = (Unit) result;
            return Unit.INSTANCE;
        }

        var resumption = new Resumption(channel, value, null);
        return ((Outcome) CoroutineLauncher.runWith(EmptyCoroutineContext.INSTANCE, resumption)).value;
    }

}
