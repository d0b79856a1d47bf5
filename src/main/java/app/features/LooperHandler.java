package app.features;

import android.os.Handler;
import android.os.Looper;

/**
 * Messages and callbacks run on the thread of whichever looper the caller passes.
 */
public class LooperHandler extends Handler {
    // The int argument only selects this constructor; every variant behaves the same.
    public LooperHandler(Looper looper, int variant) {
        super(looper);
        Looper.getMainLooper();
    }

    public LooperHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
        Looper.getMainLooper();
    }

    public LooperHandler(Looper looper) {
        super(looper);
    }

    /**
     * The int only selects this overload; it acts like the two-argument callback constructor.
     */
    public LooperHandler(Looper looper, Handler.Callback callback, int variant) {
        super(looper, callback);
    }
}
