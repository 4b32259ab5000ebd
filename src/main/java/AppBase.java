import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppBase extends MIDlet {
  private MainCanvas canvas;
  
  /**
   * The canvas is built only on the first start; later calls, after a pause, reuse it and resume
   * it.
   */
  protected final void startApp() throws MIDletStateChangeException {
    if (this.canvas == null) {
      this.canvas = new MainCanvas(this);
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.start();
      return;
    }
    Display.getDisplay(this).setCurrent(this.canvas);
    this.canvas.resume();
  }
  
  protected final void pauseApp() {
    this.canvas.pause();
    notifyPaused();
  }
  
  protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    shutdown();
  }

  /**
   * Stops the canvas before telling the platform the MIDlet is destroyed.
   */
  final void shutdown() {
    this.canvas.stop();
    notifyDestroyed();
  }
}
