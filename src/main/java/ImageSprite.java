/*
 * A MovingSprite that draws one image, taken from ImageCache by path when it is built, at its
 * current position with the given anchor; release returns the image to the cache and drops the
 * reference.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSprite extends MovingSprite {
  Image image;
  String imagePath;
  int anchor;
  
  ImageSprite(final String imagePath, final int x, final int y, final int startTime, final int anchor) {
    super(x, y, startTime);
    this.imagePath = imagePath;
    this.image = ImageCache.getImage(imagePath);
    this.anchor = anchor;
  }
  
  final void release() {
    ImageCache.releaseImage(this.imagePath);
    this.image = null;
  }
  
  final void paint(final Graphics graphics) {
    graphics.drawImage(this.image, this.posX, this.posY, this.anchor);
  }
}
