/*
 * Iterates a CharSequence line by line, returning each line as a String without its \n, \r or \r\n
 * terminator. hasNext finds the next line once and caches it in state, lineEnd and nextStart. next
 * returns that line and moves position past the separator, so repeated hasNext calls do no extra
 * scanning. A trailing separator yields a final empty line, and empty text yields one empty
 * string.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class LineSplitIterator implements Iterator, KMappedMarker {
   public final CharSequence text;
   public int position;
   public int lineEnd;
   /**
    * Separator length of the pending line (1 or 2), or -1 once the last line has been found; it
    * starts at 0 so the first hasNext scans.
    */
   public int nextStart;
   // 0 = not computed, 1 = line ready, 2 = exhausted
   public int state;

   public LineSplitIterator(CharSequence text) {
      this.text = text;
   }

   @Override
   public Object next() {
      if (!this.hasNext()) {
         throw new NoSuchElementException();
      } else {
         this.state = 0;
         int startPos = this.lineEnd;
         int oldPos = this.position;
         this.position = this.nextStart + startPos;
         return this.text.subSequence(oldPos, startPos).toString();
      }
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public boolean hasNext() {
      if (this.state != 0) {
         return this.state == 1;
      } else if (this.nextStart < 0) {
         this.state = 2;
         return false;
      } else {
         CharSequence s = this.text;
         int startPos = this.position;
         int length = s.length();
         int endPos = s.length();
         // Length of the line separator; -1 when the last line has none
         int next = -1;

         for(int i = startPos; i < length; ++i) {
            char firstChar = s.charAt(i);
            if (firstChar == '\n' || firstChar == '\r') {
               endPos = i;
               next = 1;
               if (firstChar == '\r') {
                  int nextPos = i + 1;
                  if (nextPos < s.length() && s.charAt(nextPos) == '\n') {
                     next = 2;
                  }
               }
               break;
            }
         }

         this.state = 1;
         this.nextStart = next;
         this.lineEnd = endPos;
         return true;
      }
   }
}
