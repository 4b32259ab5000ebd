/*
 * Word-wraps a string into lines that fit a pixel width and draws them centered in a box, shifted
 * up by scrollPixels. wrapText splits at spaces, tabs and newlines, breaks words wider than the
 * box, and appends each finished line to the lines vector. paint draws only the lines that fall
 * inside the box, clipped to it unless clipping is turned off. setText clears the old lines and
 * the scroll before wrapping, while calling wrapText directly adds to the existing lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class WrappedText {
  static final char[] NEWLINES = {'\n', '\n'};
  private boolean clipToBounds = true;
  public Vector lines = new Vector();
  protected int left;
  protected int top;
  protected int width;
  public int height;
  protected Font font;
  protected int color;
  /**
   * Pixels the text is shifted upward.
   */
  public int scrollPixels;

  WrappedText(final int left, final int top, final int width, final int height, final Font font, final int color) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.font = font;
    this.color = color;
    this.scrollPixels = 0;
  }

  void setText(final String s) {
    this.scrollPixels = 0;
    this.lines.removeAllElements();
    this.wrapText(s);
  }
  
  final int getBottom() {
    return this.top + this.getContentHeight();
  }
  
  final int getContentHeight() {
    return this.lines.size() * this.font.getHeight();
  }

  void paint(final Graphics g) {
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();
    if (this.clipToBounds) {
      g.setClip(this.left, this.top, this.width, this.height);
    }
    g.setFont(this.font);
    g.setColor(this.color);
    final int centerX = this.left + (this.width >> 1);
    final int bottom = this.top + this.height;
    final int lineHeight = this.font.getHeight();
    int i = this.scrollPixels / lineHeight;
    int y = this.top + i * lineHeight - this.scrollPixels;
    while (i < this.lines.size() && y < bottom) {
      if (i >= 0) g.drawString((String)this.lines.elementAt(i), centerX, y, 17);
      y += lineHeight;
      ++i;
    }
    if (this.clipToBounds) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  protected void wrapText(final String s) {
    if (s != null) {
      final StringBuffer text = new StringBuffer(s);
      // The trailing newline sends the last word and line through the separator branch.
      text.append('\n');
      final StringBuffer line = new StringBuffer();
      final StringBuffer word = new StringBuffer();
      int lineWidth = 0;
      int wordWidth = 0;
      final int spaceWidth = this.font.charWidth(' ');
      for (int i = 0; i < text.length(); ++i) {
        final char ch;
        if ((ch = text.charAt(i)) == ' ' || ch == '\t' || ch == '\n') {
          // lineWidth counts each placed word plus one space, so lineWidth + wordWidth is the
          // exact width after the word is appended with its separating space.
          if (lineWidth + wordWidth > this.width) {
            this.lines.addElement(line.toString());
            line.setLength(0);
            lineWidth = 0;
          }
          // Consecutive separators append empty words, so repeated spaces stay in the line.
          if (line.length() != 0) {
            line.append(' ');
          }
          line.append((Object)word);
          lineWidth += wordWidth + spaceWidth;
          word.setLength(0);
          wordWidth = 0;
          // A newline always ends the line, even an empty one, so blank lines are kept.
          if (ch == '\n') {
            this.lines.addElement(line.toString());
            line.setLength(0);
            lineWidth = 0;
          }
        }
        else {
          final int chWidth = this.font.charWidth(ch);
          // A word wider than the box is split onto its own lines
          if (wordWidth + chWidth > this.width) {
            if (lineWidth > 0) {
              this.lines.addElement(line.toString());
            }
            this.lines.addElement(word.toString());
            line.setLength(0);
            lineWidth = 0;
            word.setLength(0);
            wordWidth = 0;
          }
          word.append(ch);
          wordWidth += chWidth;
        }
      }
      if (line.length() > 0) {
        System.out.println("ERROR: WordWrapper, ending with non-empty line");
      }
      if (word.length() > 0) {
        System.out.println("ERROR: WordWrapper, ending with non-empty word");
      }
      // Lines wider than the box are only reported on standard output and are kept as they are.
      for (int j = 0; j < this.lines.size(); ++j) {
        if (this.font.stringWidth((String)this.lines.elementAt(j)) > this.width) {
          System.out.println(new StringBuffer().append("ERROR: WordWrapper, line too long: ").append((String)this.lines.elementAt(j)).toString());
        }
      }
    }
    else {
      // A null string replaces lines with a new empty Vector instead of clearing the old one.
      this.lines = new Vector();
    }
  }
  
  final void setClipToBounds(final boolean clipToBounds) {
    this.clipToBounds = clipToBounds;
  }
}
