/*
 * Edits a 4x4 float matrix in place at offset 0 so that it rotates or mirrors about the centre of
 * the unit square.
 */
package app.codecs;

import android.opengl.Matrix;

public abstract class GlMatrixUtil {
   public static void rotateAroundCenter(float[] matrix, float degrees) {
      float cx = 0.5F;
      float cy = 0.5F;
      Matrix.translateM(matrix, 0, cx, cy, 0.0F);
      Matrix.rotateM(matrix, 0, degrees, 0.0F, 0.0F, 1.0F);
      Matrix.translateM(matrix, 0, -cx, -cy, 0.0F);
   }

   public static void flipVertically(float[] matrix) {
      float cx = 0.0F;
      float cy = 0.5F;
      Matrix.translateM(matrix, 0, cx, cy, 0.0F);
      // Mirrors y about 0.5, so y=0.2 maps to 0.8.
      Matrix.scaleM(matrix, 0, 1.0F, -1.0F, 1.0F);
      Matrix.translateM(matrix, 0, -cx, -cy, 0.0F);
   }
}
