/*
 * Draws one line of text in a box and scrolls it as a marquee when it is wider than the box. The
 * setters only store values and mark the layout dirty; the next update or paint recomputes the
 * shown text, the loop period and the vertical centering. update advances the scroll offset from
 * elapsed milliseconds. paint clips to the box and draws enough copies of the text to fill it,
 * optionally narrowing the visible width so that it ends with "...". A font and text must be set
 * before the first update or paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextLabel {
  private int left;
  private int top;
  private int width;
  private int height;
  private String text;
  private String givenText;
  private Font font;
  private int color;
  private boolean scrollEnabled = true;
  private boolean ellipsize;
  /**
   * Time not yet spent on the pause or on whole pixels.
   */
  private long elapsedMillis = 0L;
  private boolean layoutDirty = true;
  /**
   * Marquee period in pixels; 0 when the text fits, which turns scrolling off.
   */
  private int repeatGap;
  /**
   * Horizontal shift of the first copy, kept between 0 and just above -repeatGap.
   */
  private int scrollOffset;
  private int baseline;
  private boolean pausing;
  
  TextLabel(final int left, final int top, final int width, final int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }
  
  final void setFont(final Font f) {
    this.font = f;
    this.layoutDirty = true;
  }
  
  final void setColor(final int c) {
    this.color = c;
  }
  
  final void setText(final String s) {
    this.givenText = s;
    this.layoutDirty = true;
  }
  
  /**
   * Only a real change forces a relayout, because a relayout restarts the marquee pause.
   */
  final void setScrollEnabled(final boolean scrollEnabled) {
    if (scrollEnabled != this.scrollEnabled) {
      this.layoutDirty = true;
      this.scrollEnabled = scrollEnabled;
    }
  }
  
  final int getLeft() {
    return this.left;
  }
  
  final int getTop() {
    return this.top;
  }
  
  final int getWidth() {
    return this.width;
  }
  
  final int getBaselineY() {
    return this.top + this.baseline;
  }
  
  final int getFontHeight() {
    return this.font.getHeight();
  }
  
  final void setWidth(final int width) {
    this.width = width;
    this.layoutDirty = true;
  }
  
  final void setEllipsize(final boolean ellipsize) {
    this.ellipsize = ellipsize;
  }
  
  // Scrolls one pixel per 50 ms after an initial 500 ms pause
  final void update(final long elapsed) {
    // A relayout uses up the call, so scrolling starts counting from the next update.
    if (this.layoutDirty) {
      this.layout();
      return;
    }
    if (this.scrollEnabled && this.repeatGap != 0) {
      // Each update adds at most one second, so a long stall cannot make the text jump far.
      this.elapsedMillis += Math.min(elapsed, 1000L);
      if (this.pausing) {
        if (this.elapsedMillis >= 500L) {
          this.elapsedMillis -= 500L;
          this.pausing = false;
        }
      }
      else {
        // Leftover milliseconds carry over; 130 ms moves 2 pixels and keeps 30.
        final int pixels = (int)(this.elapsedMillis / 50L);
        this.elapsedMillis -= pixels * 50;
        if (pixels != 0) {
          this.scrollOffset -= pixels;
          // Wrapping by one period leaves the picture unchanged, because the copies repeat every
          // repeatGap pixels.
          if (this.scrollOffset <= -this.repeatGap) {
            this.scrollOffset += this.repeatGap;
          }
        }
      }
    }
  }
  
  final void paint(final Graphics graphics) {
    if (this.layoutDirty) {
      this.layout();
    }
    graphics.setColor(this.color);
    graphics.setFont(this.font);
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();
    int visibleWidth = this.width;
    // With ellipsize on and the text too wide, the clip is narrowed by the width of "...", which
    // is drawn after the clip is restored.
    if (this.ellipsize && this.font.stringWidth(this.text) > visibleWidth) {
      visibleWidth -= this.font.stringWidth("...");
    }
    graphics.setClip(this.left, this.top, visibleWidth, this.height);
    int x = this.left + this.scrollOffset;
    final int y = this.top + this.baseline;
    // Anchor 20 is TOP | LEFT.
    graphics.drawString(this.text, x, y, 20);
    if (this.repeatGap != 0) {
      // Adds copies one period apart until the last one starts within repeatGap of the right edge,
      // so the box stays covered while the first copy scrolls out.
      final int lastX = this.left + this.width - this.repeatGap;
      while (x < lastX) {
        x += this.repeatGap;
        graphics.drawString(this.text, x, y, 20);
      }
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    if (this.ellipsize && this.font.stringWidth(this.text) > visibleWidth) {
      graphics.drawString("...", this.left + visibleWidth, y, 20);
    }
  }
  
  /**
   * One marquee period is the text width plus the " ... " separator, which is also appended to the
   * given text to make the shown one. Every relayout restarts with the 500 ms pause.
   */
  private void layout() {
    final int stringWidth = this.font.stringWidth(this.givenText);
    this.text = this.givenText;
    if (this.width < stringWidth) {
      this.repeatGap = stringWidth;
      this.repeatGap += this.font.stringWidth(" ... ");
      this.text = new StringBuffer().append(this.givenText).append(" ... ").toString();
    }
    else {
      this.repeatGap = 0;
    }
    this.scrollOffset = 0;
    this.elapsedMillis = 0L;
    this.pausing = true;
    // The shift binds more loosely than subtraction, so this is (height - fontHeight) / 2; a
    // 20-pixel box with a 12-pixel font gives 4.
    this.baseline = this.height - this.font.getHeight() >> 1;
    this.layoutDirty = false;
  }
}
