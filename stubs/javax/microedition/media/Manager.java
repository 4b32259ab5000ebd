package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for the phone's media manager (a device, not rebuilt here). MicroEmulator has no tone
 * generator and answers null for "device://tone"; this class, which the build puts before
 * MicroEmulator's, hands out a ToneDevice instead.
 */
public final class Manager {
  private Manager() {
  }

  public static Player createPlayer(final String locator) throws IOException, MediaException {
    if ("device://tone".equals(locator)) {
      return new ToneDevice();
    }
    throw new MediaException("No player for " + locator);
  }
}
