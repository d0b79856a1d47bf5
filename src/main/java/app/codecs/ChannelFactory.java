/*
 * Builds a channel from a capacity code and an overflow policy, with bit flags in offset that can
 * reset the other arguments first. createChannel applies the flags, then _createChannel picks
 * between a plain Channel and a ConflatedChannel by capacity. The codes -2, -1, 0 and
 * Integer.MAX_VALUE get special handling, and every other value is used as the buffer size.
 */
package app.codecs;

import kotlin.jvm.functions.Function1;
import channels.BufferOverflow;
import channels.Channel;
import channels.ConflatedChannel;
import channels.Defaults;

public abstract class ChannelFactory {

    /**
     * Bit 2 of offset forces SUSPEND and bit 4 drops the undelivered-element callback, so the
     * passed values are ignored when these bits are set; for example, offset 6 clears both, and
     * offset 0 keeps both.
     */
    public static Channel createChannel(
            int capacity,
            BufferOverflow onBufferOverflow,
            Function1<Object, Object> onUndeliveredElement,
            int offset
    ) {
        if ((offset & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }

        if ((offset & 4) != 0) {
            onUndeliveredElement = null;
        }

        return _createChannel(capacity, onBufferOverflow, onUndeliveredElement);
    }

    private static Channel _createChannel(
            int capacity,
            BufferOverflow onBufferOverflow,
            Function1<Object, Object> onUndeliveredElement
    ) {
        switch (capacity) {
            // Code -2 with SUSPEND gives a Channel sized by Defaults.defaultCapacity; any other
            // policy gives a capacity-1 ConflatedChannel that keeps that policy.
            case -2:
                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    return new Channel(Defaults.defaultCapacity, onUndeliveredElement);
                } else {
                    return new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
                }

            case -1:
                // Code -1 accepts only SUSPEND and then always builds a capacity-1
                // ConflatedChannel with DROP_OLDEST; any other policy throws here.
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException(
                            "CONFLATED capacity cannot be used with non-default onBufferOverflow"
                    );
                }

                return new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);

            // onBufferOverflow is ignored for this capacity.
            case Integer.MAX_VALUE:
                return new Channel(Integer.MAX_VALUE, onUndeliveredElement);

            case 0:
                // Zero stays zero only under SUSPEND; any other policy gets a capacity-1
                // ConflatedChannel instead.
                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    return new Channel(0, onUndeliveredElement);
                } else {
                    return new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
                }

            default:
                // Any other value passes through unchanged, negatives included: capacity 8 with
                // SUSPEND gives Channel(8), and capacity 8 with DROP_OLDEST gives
                // ConflatedChannel(8, DROP_OLDEST, ...).
                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    return new Channel(capacity, onUndeliveredElement);
                } else {
                    return new ConflatedChannel(capacity, onBufferOverflow, onUndeliveredElement);
                }
        }
    }
}
