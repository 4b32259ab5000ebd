/*
 * Runs the game as a MIDlet. The first startApp builds the GameCanvas, shows it and starts its
 * thread; later startApp calls show the same canvas again and resume it. pauseApp pauses the
 * canvas before reporting the pause, and destroyApp or shutdown stops the canvas thread before
 * notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppBase extends MIDlet {
  private GameCanvas canvas;
  
  protected final void startApp() throws MIDletStateChangeException {
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startThread();
      return;
    }
    Display.getDisplay(this).setCurrent(this.canvas);
    this.canvas.resumeGame();
  }
  
  protected final void pauseApp() {
    this.canvas.pauseGame();
    notifyPaused();
  }
  
  protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    shutdown();
  }

  final void shutdown() {
    this.canvas.stopThread();
    notifyDestroyed();
  }
}
