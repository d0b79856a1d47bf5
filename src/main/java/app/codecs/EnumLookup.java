package app.codecs;

import options.Option;
import java.util.Iterator;

public abstract class EnumLookup {
    /**
     * Linear scan of Option.ALL. On duplicate codes the first match wins, and no match returns
     * null.
     */
    public static Option fromValue(int value) {
        Iterator iterator = Option.ALL.iterator();
        while (iterator.hasNext()) {
            Option option = (Option) iterator.next();
            if (option.code == value) {
                return option;
            }
        }
        return null;
    }
}
