/*
 * Adds line scrolling to WrappedText. Up and down key presses move the first shown line by
 * scrollStep, clamped so the last page stays full, and paint draws only the visible lines,
 * centered, with optional arrows and a scroll bar. While arrows and auto-expand are both on,
 * updateLayout takes 5 pixels off the box while the text overflows, which leaves the arrows room
 * below it, and restores baseHeight once the text fits again. Every change to height, text or
 * these flags recomputes visibleLines.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollableText extends WrappedText {
  /**
   * Index of the first line shown.
   */
  private int scrollOffset = 0;
  private int visibleLines;
  private int scrollBarWidth = 0;
  private int scrollStep = 1;
  /**
   * Height before the 5-pixel arrow reserve is taken off.
   */
  private int baseHeight;
  private boolean arrowsEnabled;
  /**
   * True while the arrow reserve is subtracted from height.
   */
  private boolean extended;
  private boolean autoExpand;

  ScrollableText(final int left, final int top, final int width, final int height, final Font font, final int color) {
    super(left, top, width, height, font, color);
    this.baseHeight = height;
    this.arrowsEnabled = false;
    this.extended = false;
    final int lineHeight = this.font.getHeight();
    this.visibleLines = this.height / lineHeight;
    this.autoExpand = true;
  }

  /**
   * Sets both the current and the base height, dropping any arrow reserve before the relayout.
   */
  final void setHeight(final int val) {
    this.height = val;
    this.baseHeight = val;
    this.extended = false;
    updateLayout();
  }


  final void setAutoExpand(final boolean val) {
    this.autoExpand = val;
    updateLayout();
  }

  /**
   * Handles only KEY_PRESSED events; the return value tells whether the key was consumed.
   */
  final boolean handleKeyPress(final int action, final int type) {
    boolean consumed = true;
    if (type == GameCanvas.KEY_PRESSED) {
      switch (action) {
        case Canvas.UP -> scrollUp();
        case Canvas.DOWN -> scrollDown();
        default -> consumed = false;
      }
    } else consumed = false;
    return consumed;
  }

  final void scrollUp() {
    this.scrollOffset = Math.max(0, this.scrollOffset - this.scrollStep);
  }

  final void scrollDown() {
    // The largest offset is the line count minus visibleLines, or 0 when all lines fit; 12 lines
    // with 5 visible stop at offset 7.
    this.scrollOffset = Math.min(Math.max(0, this.lines.size() - this.visibleLines), this.scrollOffset + this.scrollStep);
  }

  private void updateLayout() {
    // Reserve 5 pixels for the scroll arrows while the text does not fit
    if (this.arrowsEnabled && this.autoExpand) {
      // The tests are strict and use visibleLines, which the shrink itself lowers; a 50-pixel box
      // with 10-pixel lines shrinks to 4 lines for a 6-line text and keeps the reserve for a
      // 4-line text.
      if (!this.extended && this.visibleLines < this.lines.size()) {
        this.height -= 5;
        this.extended = true;
      }
      else if (this.extended && this.visibleLines > this.lines.size()) {
        this.height = this.baseHeight;
        this.extended = false;
      }
    }
    else this.height = this.baseHeight;
    final int lineHeight = this.font.getHeight();
    this.visibleLines = this.height / lineHeight;
  }

  final void setScrollStep(final int val) {
    this.scrollStep = val;
  }

  final void setArrowsEnabled(final boolean val) {
    this.arrowsEnabled = val;
    updateLayout();
  }

  final void paint(final Graphics g) {
    g.setFont(this.font);
    g.setColor(this.color);
    int y = this.top;
    final int lineHeight = this.font.getHeight();
    final int scrollEnd = Math.min(this.scrollOffset + this.visibleLines, this.lines.size());
    for (int line = this.scrollOffset; line < scrollEnd; line++) {
      // Anchor 17 is TOP | HCENTER, so each line is centered on the middle of the box.
      g.drawString((String)this.lines.elementAt(line), this.left + (this.width >> 1), y, 17);
      y += lineHeight;
    }

        int upX;
        int upY;
        // The up arrow sits 10 pixels left of center, just below the box, and the down arrow sits
        // 10 pixels right of center.
        if (this.arrowsEnabled && this.scrollOffset > 0) {
          upX = this.left + (this.width >> 1) - 10;
          upY = this.top + this.height;
          GameCanvas.drawTriangle(g, upX, upY, upX - 5, upY + 5, upX + 5, upY + 5);
        }

        int downX;
        int downY;
        if (this.scrollOffset + this.visibleLines < this.lines.size() && this.arrowsEnabled) {
          downX = this.left + (this.width >> 1) + 10;
          downY = this.top + this.height + 5;
          GameCanvas.drawTriangle(g, downX, downY, downX - 5, downY - 5, downX + 5, downY - 5);
        }

        if (this.scrollBarWidth > 0) {
          // Each line that is off the page gets an equal share of the height as the thumb size, so
          // the bar expects more lines than visibleLines; a 40-pixel box with 4 extra lines gets a
          // 10-pixel thumb that moves 10 pixels per line.
          final int thumbHeight = this.height / (this.lines.size() - this.visibleLines);
          final int barX = this.left + this.width;
          g.drawRect(barX, this.top, this.scrollBarWidth, thumbHeight * (this.lines.size() - this.visibleLines) + thumbHeight);
          final int thumbX = this.left + this.width + 1;
          final int thumbY = this.top + thumbHeight * this.scrollOffset;
          g.fillRect(thumbX, thumbY, this.scrollBarWidth - 1, thumbHeight);
        }
  }

  final void setText(final String s) {
    this.lines.removeAllElements();
    wrapText(s);
    this.scrollOffset = 0;
  }
  
  /**
   * Recomputes visibleLines from the current height before updateLayout compares it with the new
   * line count.
   */
  protected final void wrapText(final String s) {
    super.wrapText(s);
    final int lineHeight = this.font.getHeight();
    this.visibleLines = this.height / lineHeight;
    updateLayout();
  }
}
