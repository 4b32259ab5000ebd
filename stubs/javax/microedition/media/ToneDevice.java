package javax.microedition.media;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.control.ToneControl;

/**
 * Stand-in for the phone's tone generator (a device, not rebuilt here): a Player with a
 * ToneControl that goes through the player states as a player does and, instead of sounding,
 * prints one line for each sequence it starts.
 */
final class ToneDevice implements Player, ToneControl {
  private int state = UNREALIZED;
  private byte[] sequence;
  private final Vector listeners = new Vector();

  public void realize() {
    if (state == UNREALIZED) {
      state = REALIZED;
    }
  }

  public void prefetch() {
    realize();
    if (state == REALIZED) {
      state = PREFETCHED;
    }
  }

  public void start() {
    prefetch();
    if (state == PREFETCHED) {
      state = STARTED;
      System.out.println("tone: " + Arrays.toString(sequence));
      notifyListeners(PlayerListener.STARTED);
    }
  }

  public void stop() {
    if (state == STARTED) {
      state = PREFETCHED;
      notifyListeners(PlayerListener.STOPPED);
    }
  }

  public void deallocate() {
    stop();
    if (state == PREFETCHED) {
      state = REALIZED;
    }
  }

  public void close() {
    state = CLOSED;
  }

  public int getState() {
    return state;
  }

  public Control getControl(final String type) {
    return "ToneControl".equals(type) ? this : null;
  }

  public Control[] getControls() {
    return new Control[] {this};
  }

  /** A sequence can be set only before the player is prefetched. */
  public void setSequence(final byte[] sequence) {
    if (state != REALIZED) {
      throw new IllegalStateException("The tone sequence is set only in the REALIZED state");
    }
    this.sequence = sequence;
  }

  public void addPlayerListener(final PlayerListener listener) {
    listeners.addElement(listener);
  }

  public void removePlayerListener(final PlayerListener listener) {
    listeners.removeElement(listener);
  }

  private void notifyListeners(final String event) {
    for (int i = 0; i < listeners.size(); i++) {
      ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
    }
  }

  // The members below are part of the Player interface; the game does not use them.
  public long setMediaTime(final long now) {
    return 0;
  }

  public long getMediaTime() {
    return TIME_UNKNOWN;
  }

  public long getDuration() {
    return TIME_UNKNOWN;
  }

  public void setLoopCount(final int count) {
  }

  public String getContentType() {
    return "audio/x-tone-seq";
  }
}
