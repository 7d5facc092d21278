/*
 * Fits a string into a TextView's line limit by wrapping it word by word using measured text
 * widths. When the text overflows, it cuts the last line and appends an ellipsis drawn in its own
 * color. The work waits for the view's next pre-draw, when its width is known, and the listener
 * removes itself after that single run.
 */
package com.welvofen.privirel.ng.ui;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public abstract class TextViewEllipsizer {
  
  public static void setEllipsizedText(final TextView textView, final String text, final String ellipsis, final int color) {
    textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        if (text != null) {
          String trimmedText = text.trim();
          int maxLines = textView.getMaxLines();
          final int availableWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
          final StringBuilder ret = new StringBuilder();
          Paint textPainter = textView.getPaint();
  
          int currentLine = 0;
          int start = 0;
          int lastSpace = 0;
          // pos also takes the value length, so the final word is measured like every other word.
          for (int pos = 0; pos <= trimmedText.length(); pos++) {
            if (pos == trimmedText.length() || Character.isWhitespace(trimmedText.charAt(pos))) {
              // When text since the line start overflows, the line is broken at the previous
              // whitespace; a single word wider than the line is not split, also right after a
              // newline, where lastSpace is start - 1.
              boolean forceNewLine = lastSpace >= start && textPainter.measureText(trimmedText.substring(start, pos)) > availableWidth;
              boolean endOfLine = pos < trimmedText.length() && trimmedText.charAt(pos) == '\n';
              if (forceNewLine) {
                currentLine++;
                // When the limit is reached the loop stops with start pointing at the unplaced
                // rest, which becomes the last line.
                if (currentLine >= maxLines)
                  break;
                // The line is appended with a trailing newline, and the next line starts after the
                // breaking space.
                ret.append(trimmedText.substring(start, lastSpace));
                ret.append('\n');
                start = lastSpace + 1;
              }
              if (endOfLine) {
                currentLine++;
                if (currentLine >= maxLines)
                  break;
                ret.append(trimmedText.substring(start, pos + 1));
                start = pos + 1;
              }
              lastSpace = pos;
            }
          }
  
          int lastPos;
          // Scans from start up to the last space, or an earlier newline, to find the end of the
          // last shown line.
          for (lastPos = start; lastPos < lastSpace && (lastPos >= trimmedText.length() || trimmedText.charAt(lastPos) != '\n'); lastPos++);
          String lastLine = trimmedText.substring(start, lastPos).trim();
          Object updatedLine = lastLine;
          // An ellipsis is needed when that line is too wide or when text remains after it.
          boolean shouldAddEllipsis = textPainter.measureText(lastLine) > availableWidth || lastPos < trimmedText.length();
  
          int lastNL = ret.lastIndexOf("\n");
          // Each placed line ends in a newline and the last line is later joined with its own
          // newline, so one newline is dropped from the front part.
          StringBuilder newEditable = lastNL >= 0 ? ret.deleteCharAt(lastNL) : ret;
          final String front = newEditable.toString(); // remove the superfluous newline
          // add an ellipsis and shorten the string until it fits
          final float ellipsisWidth = textPainter.measureText(ellipsis);
  
          if (shouldAddEllipsis) {
            int fit = 0;
            // Grows the prefix until it no longer fits in the width left beside the ellipsis, so
            // fit - 1 is the longest prefix that fits. If prefixes of up to 7 characters fit, the
            // loop stops at 8 and keeps 7.
            while (fit <= lastLine.length() && textPainter.measureText(lastLine.substring(0, fit)) <= (availableWidth - ellipsisWidth)) {
              fit += 1;
            }
            String newLine = lastLine.substring(0, Math.max(fit - 1, 0)) + ellipsis;
            
            SpannableStringBuilder spanWriter = new SpannableStringBuilder(front);
            // add a line break only if there is some text in the last line
            if (lastLine.trim().length() > 0)
              spanWriter.append('\n');
            spanWriter.append(newLine);
            // Colors the final ellipsis.length() - 1 characters of the text.
            spanWriter.setSpan(new ForegroundColorSpan(color), spanWriter.length() - (ellipsis.length() - 1), spanWriter.length(), 0);
            
            updatedLine = spanWriter;
          } else {
            // Without an ellipsis, the text is rejoined only when lines were placed before the
            // last one; otherwise the last line is shown alone.
            if (front.length() != 0)
              updatedLine = front + "\n" + lastLine;
          }
          textView.setText((CharSequence)updatedLine);
        } else {
          textView.setText(null);
        }
        // Removing itself keeps later redraws from wrapping the text again, and returning true
        // lets this frame draw.
        textView.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
      }
    });
  }

  
}
