/*
 * Abstract contract for a text input: it toggles single-line mode, tracks a transformed flag, and
 * maps input filter arrays and transformation methods to replacements.
 */
package app.codecs;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

public abstract class TextInputAdapter {
   public abstract void setSingleLine(boolean singleLine);

   public abstract boolean isTransformed();

   public abstract void setTransformed(boolean transformed);

   public abstract InputFilter[] applyInputFilters(InputFilter[] filters);

   public abstract TransformationMethod applyTransformation(TransformationMethod method);
}
