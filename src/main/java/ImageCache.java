/*
 * Shares loaded images by name using reference counts. Each getImage call either bumps the count
 * of a cached entry or loads "/" plus the name from the resources. Each releaseImage call lowers
 * the count and drops the entry once it reaches zero, so every get must be paired with a release.
 * The strip helpers build and release ImageStrip objects, which take and return their images
 * through the same counts.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class ImageCache {
  /**
   * Created when the class loads, with a Hashtable capacity hint of 50; every static call goes
   * through this instance.
   */
  private static ImageCache instance = new ImageCache(50);
  private Hashtable cache;

  // A cached image and the number of its users
  private static final class CacheEntry {
    Image picture;
    int count;

    CacheEntry(final Image picture) {
      this.picture = picture;
      this.count = 1;
    }
  }

  static Image getImage(final String name) {
    return ImageCache.instance.loadImage(name);
  }

  static void releaseImage(final String name) {
    ImageCache.instance.dropEntry(name);
  }

  static Image[] getImages(final String[] names) {
    return ImageCache.instance.loadImages(names);
  }

  static void releaseImages(final String[] names) {
    ImageCache.instance.dropEntries(names);
  }

  static ImageStrip[] createStrips(final NameCount[] specs) {
    return buildStrips(specs);
  }
  
  static void releaseStrips(final ImageStrip[] strips) {
    releaseEachStrip(strips);
  }
  
  private ImageCache(final int n) {
    this.cache = new Hashtable(n);
  }
  
  private Image loadImage(final String name) {
    CacheEntry entry;
    if ((entry = (CacheEntry)this.cache.get(name)) != null) {
      ++entry.count;
      return entry.picture;
    }
    // Collects garbage before each new load.
    Runtime.getRuntime().gc();
    try {
      final Image image = Image.createImage(new StringBuffer().append("/").append(name).toString());
      this.cache.put(name, new CacheEntry(image));
      return image;
    }
    catch (Exception ex) {
      return null;
    }
  }
  
  private void dropEntry(final String key) {
    if (key != null) {
      CacheEntry entry;
      // Unknown names are ignored; an entry is removed only when its count falls to zero.
      if ((entry = (CacheEntry)this.cache.get(key)) != null && --entry.count <= 0) {
        entry.picture = null;
        this.cache.remove(key);
        Runtime.getRuntime().gc();
      }
    }
  }
  
  private Image[] loadImages(final String[] names) {
    final Image[] images = new Image[names.length];
    for (int i = 0; i < names.length; ++i) {
      images[i] = this.loadImage(names[i]);
    }
    return images;
  }
  
  private void dropEntries(final String[] names) {
    for (int i = 0; i < names.length; ++i) {
      this.dropEntry(names[i]);
    }
  }
  
  private static ImageStrip[] buildStrips(final NameCount[] specs) {
    final ImageStrip[] strips = new ImageStrip[specs.length];
    for (int i = 0; i < specs.length; ++i) {
      strips[i] = new ImageStrip(specs[i]);
    }
    return strips;
  }
  
  private static void releaseEachStrip(final ImageStrip[] strips) {
    for (int i = 0; i < strips.length; ++i) {
      strips[i].release();
      // Clears each slot so the caller's array no longer refers to released strips.
      strips[i] = null;
    }
  }
}
