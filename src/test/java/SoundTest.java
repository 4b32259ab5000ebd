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
    game.newGame(false, 22);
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
      assertEquals(0, ((int[]) game.get("optionValues"))[0]);
      game.quitToMenu();
      printed.reset();
      playPicks(game);
      assertEquals(0, tonesStarted());
      // A device that reports a stop after it happened still lets the next start play
      synchronized (game.canvas) {
        TonePlayer tones = TonePlayer.getInstance();
        tones.setStopPending(true);
        tones.flush();
        tones.requestStop();
        tones.flush();
        tones.playerUpdate(null, "stopped", null);
        tones.setStopPending(false);
        tones.flush();
      }
      assertEquals(2, tonesStarted());
    } finally {
      System.setOut(out);
    }
  }
}
