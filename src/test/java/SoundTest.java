import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The tone device starts sequences on game events only while the Sound option is on. */
public class SoundTest {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  private int tonesStarted() {
    return printed.toString().split("tone: ", -1).length - 1;
  }

  /** A one-player game whose first stage is the three picks (22), played to its result. */
  private static void playPicks(Game game) {
    game.choose(0);
    game.waitScreen(4);
    game.waitReady();
    game.choose(0);
    game.waitScreen(10);
    game.waitReady();
    game.choose((Integer) game.get("confirmIndex"));
    game.waitScreen(12);
    Game.waitUntil(() -> (Integer) game.get("penaltyTimer") == 0);
    ((int[]) game.get("turnOrder"))[0] = 22;
    game.action(Canvas.FIRE);
    game.waitScreen(22);
    new Stages(game).play(true);
  }

  @Test
  public void sequencesStartWithSoundOnAndNoneWithSoundOff() {
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true));
    try {
      Game game = Game.toMainMenu();
      playPicks(game);
      assertTrue(tonesStarted() > 0);
      // Sound off in the pause menu, then quit and play the same stage again
      game.key(Game.RIGHT_SOFT);
      game.waitScreen(41);
      game.waitReady();
      game.chooseRow(1);
      assertEquals(0, ((int[]) game.get("flagArray"))[0]);
      game.chooseRow(2);
      game.action(Canvas.UP);
      game.action(Canvas.FIRE);
      game.waitScreen(3);
      game.waitReady();
      printed.reset();
      playPicks(game);
      assertEquals(0, tonesStarted());
    } finally {
      System.setOut(out);
    }
  }
}
