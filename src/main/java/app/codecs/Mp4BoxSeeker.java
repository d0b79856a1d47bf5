/*
 * Peeks box headers from the start of an extractor input without consuming it. It checks that the
 * first box is ftyp with an expected brand and, when allowLength is set, that an mpvd box follows
 * later. End of input or a malformed size gives false.
 */
package app.codecs;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.Mp4Box;
import androidx.media3.extractor.ExtractorInput;
import java.io.IOException;

public abstract class Mp4BoxSeeker {
   public static boolean findMoovBox(ExtractorInput input, boolean allowLength) throws IOException {
      boolean isFirstElement = true;
      ParsableByteArray scratch = new ParsableByteArray(16);

      while(true) {
         scratch.reset(8);
         if (!input.peekFully(scratch.getData(), 0, 8, true)) {
            return false;
         }

         int headerSize = 8;
         // The header is a 32-bit unsigned size followed by a 4-byte type. A size of 1 means a
         // 64-bit size follows, which makes the header 16 bytes.
         long atomSize = scratch.readUnsignedInt();
         int atomType = scratch.readInt();
         if (atomSize == 1L) {
            if (!input.peekFully(scratch.getData(), 8, 8, true)) {
               return false;
            }

            headerSize += 8;
            atomSize = scratch.readUnsignedLongToLong();
         }

         // Any size smaller than the header, including 0, stops the scan.
         if (atomSize < (long)headerSize) {
            return false;
         }

         int bodySize = (int)(atomSize - (long)headerSize);
         if (isFirstElement) {
            // The first box must be 'ftyp' whose brand is 'heic'.
            if (atomType != Mp4Box.TYPE_ftyp || bodySize < 8) {
               return false;
            }

            scratch.reset(4);
            input.peekFully(scratch.getData(), 0, 4, false);
            if (scratch.readInt() != 1751476579) {
               return false;
            }
            if (!allowLength) {
               return true;
            }

            // Otherwise keep scanning for an 'mpvd' box.
            bodySize -= 4;
            // Example: an ftyp of size 24 has a body of 16. Four bytes were already peeked, so 12
            // are skipped to reach the next box.
            input.advancePeekPosition(bodySize, false);
            isFirstElement = false;
         } else {
            // 'mpvd'
            if (atomType == Mp4Box.TYPE_mpvd) {
               return true;
            }

            if (bodySize != 0) {
               input.advancePeekPosition(bodySize, false);
            }
         }
      }
   }
}
