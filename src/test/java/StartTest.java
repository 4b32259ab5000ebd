/*
 * Starts the game, presses FIRE to move the splash from image 0 to image 1, then keeps pressing
 * FIRE until the main menu (screen 3) is showing, and checks that the menu lists six entries and
 * that the UP and DOWN keys move its selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashGivesWayToMainMenuOnFire() {
    Game game = Game.start();
    assertNotNull(game.canvas);
    game.waitScreen(2);
    assertEquals(0, game.get("splashIndex"));
    game.action(javax.microedition.lcdui.Canvas.FIRE);
    Game.waitUntil(() -> (Integer) game.get("splashIndex") == 1);
    while (game.screen() != 3) game.action(javax.microedition.lcdui.Canvas.FIRE);
    game.waitReady();
    String[] entries = (String[]) game.get("menuNames");
    assertEquals(6, entries.length);
    game.action(javax.microedition.lcdui.Canvas.DOWN);
    assertEquals(1, game.get("menuSelection"));
    game.action(javax.microedition.lcdui.Canvas.UP);
    // From row 1, the first UP reaches row 0 and the second wraps around to the last row, 5.
    game.action(javax.microedition.lcdui.Canvas.UP);
    assertEquals(5, game.get("menuSelection"));
  }
}
