import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game for one player: the player screen, get ready, the stage order, and the pause menu. */
public class SinglePlayerTest {
  private static Game game;

  @BeforeClass
  public static void start() {
    game = Game.toMainMenu();
  }

  private static void playerScreen(int mode) {
    game.playerScreen(mode);
  }

  /** From the player screen: the confirm row, then FIRE on get ready once the name shows. */
  private static void startFirstStage() {
    game.choose((Integer) game.get("confirmIndex"));
    game.waitScreen(12);
    Game.waitUntil(() -> (Integer) game.get("readyTimer") == 0);
    game.action(Canvas.FIRE);
    Game.waitUntil(() -> game.screen() >= 20 && game.screen() == (Integer) game.get("requestedScreen"));
    game.waitReady();
  }

  private static void quitToMenu() {
    game.quitToMenu();
  }

  @Test
  public void playerScreenEditsNamesAndCountAndSavesThem() throws Exception {
    playerScreen(1);
    assertEquals(4, game.get("count"));
    String[] names = (String[]) game.get("slotNames");
    assertEquals(StringTable.getFormatted(38, 1), names[0]);
    // FIRE on the first name opens the editor; Cancel keeps the name, OK stores a new one
    game.choose(1);
    Game.waitUntil(() -> Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Form);
    game.canvas.commandAction((javax.microedition.lcdui.Command) game.get("cancelCommand"), (Form) game.get("editForm"));
    Game.waitUntil(() -> !(Boolean) game.get("paused"));
    assertEquals(StringTable.getFormatted(38, 1), names[0]);
    game.action(Canvas.FIRE);
    Game.waitUntil(() -> game.get("nameField") != null);
    ((TextField) game.get("nameField")).setString("Ann");
    game.canvas.commandAction((javax.microedition.lcdui.Command) game.get("okCommand"), (Form) game.get("editForm"));
    assertEquals("Ann", names[0]);
    Game.waitUntil(() -> !(Boolean) game.get("paused"));
    // LEFT drops the last player, RIGHT brings it back, the clear key removes the highlighted one
    game.action(Canvas.LEFT);
    assertEquals(3, game.get("checkedCount"));
    game.action(Canvas.RIGHT);
    assertEquals(4, game.get("checkedCount"));
    game.action(Canvas.DOWN);
    game.key(Game.CLEAR);
    assertEquals(3, game.get("checkedCount"));
    assertEquals(StringTable.getFormatted(38, 2), names[3]);
    startFirstStage();
    assertEquals(3, game.get("count"));
    RecordStore store = RecordStore.openRecordStore("players", false);
    assertEquals(7, store.getNumRecords());
    assertEquals("Ann", new String(store.getRecord(2)));
    assertEquals("3", new String(store.getRecord(6)));
    store.closeRecordStore();
    quitToMenu();
  }

  @Test
  public void onePlayerPlaysThreeStagesTheWheelAndTheLastStageThenScores() {
    playerScreen(0);
    assertEquals(1, game.get("count"));
    game.set("rng", new Random(1));
    startFirstStage();
    int[] order = (int[]) game.get("turnOrder");
    List<Integer> played = new ArrayList<>();
    Stages stages = new Stages(game);
    boolean wheelWon = false;
    while (game.screen() != 14) {
      int stage = game.screen();
      played.add(stage);
      assertEquals(13, stages.play(true));
      // the wheel is a spin: it may be lost even when played to win
      if (stage == 32) wheelWon = (Boolean) game.get("stageWon");
      else assertTrue((Boolean) game.get("stageWon"));
      while (game.screen() == 13) game.action(Canvas.FIRE);
      Game.waitUntil(() -> game.screen() > 0 && game.screen() == (Integer) game.get("requestedScreen"));
    }
    // a lost wheel ends the game without the last stage
    assertEquals(wheelWon ? List.of(order[0], order[1], order[2], 32, 25) : List.of(order[0], order[1], order[2], 32), played);
    assertNotSame(order[0], order[1]);
    int total = ((int[]) game.get("slotScores"))[0];
    while (game.screen() == 14) game.action(Canvas.FIRE);
    game.waitScreen(8);
    int rank = ((int[]) game.get("highlightedRanks"))[0];
    assertEquals(1, game.get("highlightedTable"));
    // a total below the table's last row is not entered
    int[] table = ((int[][]) game.get("highScores"))[0];
    if (rank >= 0) assertEquals(total, table[rank]);
    else assertTrue(total < table[9]);
    game.action(Canvas.FIRE);
    game.waitScreen(3);
    game.waitReady();
  }

  @Test
  public void pauseMenuCoversTheStageAndResumesIt() {
    playerScreen(0);
    startFirstStage();
    int stage = game.screen();
    String items = stage == 20 ? "rows" : stage == 23 ? "questions" : "shopItems";
    Object shown = game.get(items);
    game.key(Game.RIGHT_SOFT);
    game.waitScreen(41);
    game.waitReady();
    // Instructions show this stage's own rules, and Back returns to the pause menu
    game.chooseRow(0);
    game.waitScreen(40);
    int rules = new int[] {129, 106, 91, 135, 56, 41}[stage - 20];
    assertEquals(StringTable.getString(rules), game.get("rulesText"));
    game.key(Game.RIGHT_SOFT);
    game.waitScreen(41);
    game.waitReady();
    int[] options = (int[]) game.get("optionValues");
    game.chooseRow(1);
    assertEquals(0, options[0]);
    game.action(Canvas.FIRE);
    assertEquals(1, options[0]);
    game.key(Game.RIGHT_SOFT);
    game.waitScreen(stage);
    assertSame(shown, game.get(items));
    // Being hidden covers the stage too
    game.canvas.hideNotify();
    game.canvas.showNotify();
    game.waitScreen(41);
    game.waitReady();
    // Hidden just after Back tore the pause menu down: the stage is set up, then covered again
    synchronized (game.canvas) {
      game.key(Game.RIGHT_SOFT);
      game.call("applyPendingState");
      game.canvas.hideNotify();
    }
    game.canvas.showNotify();
    game.waitScreen(41);
    game.waitReady();
    game.key(Game.RIGHT_SOFT);
    game.waitScreen(stage);
    quitToMenu();
  }
}
