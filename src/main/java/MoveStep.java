/**
 * One queued move of a MovingSprite: the target position and the ticks left to reach it.
 */
final class MoveStep {
  int x;
  int y;
  int remaining;

  MoveStep(final int x, final int y, final int remaining) {
    this.x = x;
    this.y = y;
    this.remaining = remaining;
  }
}
