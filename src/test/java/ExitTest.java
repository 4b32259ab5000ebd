/*
 * From the main menu, entry 5 leads to screen 9, where UP moves menuSelection to 0 and FIRE must
 * clear the canvas's running flag.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
  @Test
  public void yesShowsGoodbyeAndEndsTheGame() {
    Game game = Game.toMainMenu();
    game.choose(5);
    game.waitScreen(9);
    game.waitReady();
    game.action(Canvas.UP);
    assertEquals(0, game.get("menuSelection"));
    game.action(Canvas.FIRE);
    Game.waitUntil(() -> !(Boolean) game.get("running"));
  }
}
