/*
 * Base for wrappers whose toString delegates to getValue(); a null value makes toString throw
 * NullPointerException.
 */
package app.codecs;

public abstract class ValueWrapper {
    public abstract Object getValue();

    @Override
    public final String toString() {
        return getValue().toString();
    }
}
