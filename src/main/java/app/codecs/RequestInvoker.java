/*
 * Converts request to a Key with RequestConverter, wraps it in a new Scope, and passes that to
 * block, discarding block's return value.
 */
package app.codecs;

import kotlin.jvm.functions.Function1;
import requests.Request;
import app.encoding.RequestConverter;
import core.Key;
import core.Scope;

public abstract class RequestInvoker {

    public static final void invokeWithRequest(Function1<Object, Object> block, Request request) {
        Key pipeline = RequestConverter.convert(request);
        block.invoke(new Scope(pipeline));
    }
}
