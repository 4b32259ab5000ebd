/*
 * Treats one cached image as a row of equal-width frames, with the frame count taken from
 * NameCount, and draws a single frame by its index. The frame width is the image width divided by
 * the count, so a 120-pixel image with 4 frames has 30-pixel frames. release hands the image back
 * to ImageCache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageStrip {
  private NameCount strip;
  private Image image;
  private int frameWidth;
  
  ImageStrip(final NameCount strip) {
    this.strip = strip;
    this.image = ImageCache.getImage(strip.name);
    this.frameWidth = this.image.getWidth() / strip.count;
  }
  
  final void release() {
    ImageCache.releaseImage(this.strip.name);
    this.image = null;
  }
  
  final void drawFrame(final Graphics g, final int frameIndex, final int x, final int y, final int anchor) {
    g.drawRegion(this.image, frameIndex * this.frameWidth, 0, this.frameWidth, this.image.getHeight(), 0, x, y, anchor);
  }
  
  final int getFrameCount() {
    return this.strip.count;
  }
  
  final int getFrameWidth() {
    return this.frameWidth;
  }
}
