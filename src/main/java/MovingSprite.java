/*
 * Base for sprites that stay hidden until a start tick and then walk through a queue of target
 * points. Once the tick has reached startTime, each advanceAndPaint call moves the sprite one step
 * and paints it through the subclass's paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class MovingSprite {
  int posX;
  int posY;
  int startTime;
  Vector steps;
  
  MovingSprite(final int x, final int y, final int startTime) {
    this.posX = x;
    this.posY = y;
    this.startTime = startTime;
  }
  
  void release() {
    this.steps = null;
  }
  
  /**
   * stepCount is the number of ticks the sprite takes to reach (x, y) from wherever the previous
   * step ended.
   */
  final void addStep(final int x, final int y, final int stepCount) {
    if (this.steps == null) {
      this.steps = new Vector();
    }
    this.steps.addElement(new MoveStep(x, y, stepCount));
  }
  
  // Moves one step towards the next target once the start time is reached
  private boolean advance(final int tick) {
    if (tick >= this.startTime) {
      if (this.steps != null) {
        MoveStep step;
        // On its last step the sprite snaps to the target, which absorbs any rounding left by the
        // integer divisions.
        if ((step = (MoveStep)this.steps.firstElement()).remaining <= 1) {
          this.posX = step.x;
          this.posY = step.y;
          this.steps.removeElementAt(0);
          if (this.steps.size() == 0) {
            this.steps = null;
          }
        }
        else {
          int dx;
          int dy;
          if ((dx = step.x - this.posX) != 0) {
            // Moves by the remaining distance divided by the remaining steps; 10 pixels over 3
            // steps moves 3, then 3 (7/2), and then snaps the last 4.
            this.posX += dx / step.remaining;
          }
          if ((dy = step.y - this.posY) != 0) {
            this.posY += dy / step.remaining;
          }
          --step.remaining;
        }
      }
      return true;
    }
    return false;
  }
  
  abstract void paint(final Graphics graphics);
  
  final void advanceAndPaint(final Graphics graphics, final int tick) {
    if (this.advance(tick)) {
      this.paint(graphics);
    }
  }
}
