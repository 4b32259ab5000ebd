/*
 * Plays short tone sequences on the device tone player through one shared instance. Callers queue
 * a sequence, a start or a stop with the setters, and flush applies them in this order: load the
 * new sequence, then stop, then start. The player listener keeps the started flag in step with
 * STOPPED and END_OF_MEDIA events. If the tone player cannot be created, every request is ignored.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

final class TonePlayer implements PlayerListener {
  private static TonePlayer instance;
  private Player player;
  private byte[] pendingSequence;
  private boolean startPending;
  private boolean stopPending;
  private byte[] currentSequence;
  private boolean started;
  private boolean looping;
  static final byte[] TONE_A = {-2, 1, -3, 10, -5, 0, 60, 2, -6, 0, -7, 0};
  static final byte[] TONE_B = {-2, 1, -3, 0xA, -5, 0, 62, 2, -6, 0, -7, 0};
  static final byte[] TONE_C = {-2, 1, -3, 0xA, -5, 0, 64, 2, -6, 0, -7, 0};
  static final byte[] TONE_D = {-2, 1, -3, 0xA, -5, 0, 70, 2, 70, 2, 72, 2, -6, 0, -7, 0};
  static final byte[] TONE_E = {-2, 1, -3, 0xA, -5, 0, 60, 3, 59, 3, 58, 3, 57, 3, 56, 0xA, -6, 0, -7, 0};
  static final byte[] TONE_F = {-2, 1, -3, 0xA, -5, 0, 60, 2, -6, 0, -7, 0};

  static TonePlayer getInstance() {
    if (TonePlayer.instance == null) TonePlayer.instance = new TonePlayer();
    return TonePlayer.instance;
  }
  
  private TonePlayer() {
    this.pendingSequence = null;
    this.startPending = false;
    this.stopPending = false;
    this.currentSequence = null;
    this.started = false;
    this.looping = false;
    initPlayer();
  }
  
  private void initPlayer() {
    this.started = false;
    this.looping = false;
    try {
      this.player = Manager.createPlayer("device://tone");
      if (this.player != null) {
        this.player.realize();
        this.player.addPlayerListener(this);
      }
    } catch (Exception ex) {
      this.player = null;
    }
  }

  
  // Applies the requests queued since the last call
  final void flush() {
    // Each queued flag is cleared after it is applied, so a later flush without new requests does
    // nothing.
    if (this.pendingSequence != null) {
      this.applySequence(this.pendingSequence);
      this.pendingSequence = null;
    }
    if (this.stopPending) {
      this.stopPlayback();
      this.stopPending = false;
    }
    if (this.startPending) {
      this.startPlayback();
      this.startPending = false;
    }
  }
  
  final void setSequence(final byte[] pendingSequence) {
    this.pendingSequence = pendingSequence;
  }
  
  /**
   * Always queues a start; true also queues a stop, which flush runs first, so playback restarts,
   * while false cancels any stop queued before.
   */
  final void setStopPending(final boolean stopPending) {
    this.stopPending = stopPending;
    this.startPending = true;
  }
  
  final void requestStop() {
    this.stopPending = true;
  }
  
  private void startPlayback() {
    // The started flag stops repeated start requests from calling start on a running player;
    // exceptions from start are swallowed.
    if (this.player != null && !this.started) {
      try {
        this.player.start();
        this.started = true;
      }
      catch (Exception ex) {}
    }
  }
  
  private void stopPlayback() {
    if (this.player != null) {
      try {
        // Only a STARTED player is stopped; started is cleared unless getState or stop throws.
        if (this.player.getState() == Player.STARTED) {
          this.player.stop();
        }
        this.started = false;
        return;
      }
      catch (Exception ex) {
        return;
      }
    }
  }
  
  private void applySequence(final byte[] sequence) {
    if (this.player != null) {
      this.looping = false;
      try {
        // Deallocating brings the player back to REALIZED, where ToneControl accepts a new
        // sequence.
        if (this.currentSequence != null) {
          this.player.deallocate();
        }
        final ToneControl toneControl = (ToneControl)((Controllable)this.player).getControl("ToneControl");
        if (toneControl != null) {
          toneControl.setSequence(sequence);
          this.currentSequence = sequence;
          // prefetch moves the player to PREFETCHED, ready for the next start.
          this.player.prefetch();
        }
      } catch (IllegalStateException ignored) {
      } catch (Exception ignored) {}
    }
  }

  public final void playerUpdate(final Player player, final String event, final Object eventData) {
    // STOPPED clears started, so a later start request is not skipped.
    if (event.equals(PlayerListener.STOPPED)) {
      this.started = false;
      return;
    }
    // At the end of a sequence started is cleared while looping is off, so the next start request
    // plays the sequence again.
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      if (this.looping) {
        try {
          player.start();
          this.started = true;
        } catch (Exception ignored) {}
      } else this.started = false;
    }
  }
}
