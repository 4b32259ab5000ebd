/*
 * Drives the main menu's entries 1 to 4 and the right soft key on one shared game, checking the
 * fields that each covering screen changes and that closing it returns to screen 3. Options are
 * toggled with RIGHT, FIRE and LEFT, a planted high score is reset, and the record stores are read
 * back afterwards. The instructions scroll by keys, screen 7's text scrolls by itself, and the
 * high-score tables are checked for their size and contents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens, each opened by pushing it and closed back to the menu. */
public class MenuTest {
  /**
   * One game serves every test, so each test has to end back on screen 3 for the next one,
   * whatever order JUnit runs them in.
   */
  private static Game game;

  @BeforeClass
  public static void start() {
    game = Game.toMainMenu();
  }

  private static void open(int entry, int screen) {
    game.choose(entry);
    game.waitScreen(screen);
  }

  private static void backToMenu(int selected) {
    game.waitScreen(3);
    game.waitReady();
    assertEquals(selected, game.get("menuSelection"));
    // the covering screen's title and images are gone: only the menu's own three widgets paint
    assertEquals(3, ((java.util.Vector<?>) game.get("widgetList")).size());
  }

  @Test
  public void optionsToggleSoundResetScoresAndSave() throws Exception {
    open(1, 5);
    // The array is fetched only once, so the later asserts see the key presses only if the canvas
    // changes this same array in place.
    int[] options = (int[]) game.get("optionValues");
    assertEquals(1, options[0]);
    game.action(Canvas.RIGHT);
    assertEquals(0, options[0]);
    game.action(Canvas.FIRE);
    assertEquals(1, options[0]);
    game.action(Canvas.LEFT);
    assertEquals(0, options[0]);
    // Reset high scores: a wait text, then a done text
    ((int[][]) game.get("highScores"))[0][0] = 5;
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    Game.waitUntil(() -> (Integer) game.get("messageTimer") > 0);
    // The planted 5 must be overwritten by the reset, which puts 19650 in the first entry of table
    // 0.
    assertEquals(19650, ((int[][]) game.get("highScores"))[0][0]);
    game.action(Canvas.FIRE);
    game.key(Game.RIGHT_SOFT);
    backToMenu(1);
    RecordStore store = RecordStore.openRecordStore("options", false);
    // Record ids start at 1, so record 2 is the second of the three records.
    assertEquals(3, store.getNumRecords());
    assertEquals("0", new String(store.getRecord(2)));
    store.closeRecordStore();
    assertEquals(41, RecordStore.openRecordStore("hiscores", false).getNumRecords());
  }

  @Test
  public void instructionsScrollAndReturn() throws Exception {
    open(2, 6);
    Object text = game.get("instructionsText");
    Field offset = ScrollableText.class.getDeclaredField("scrollOffset");
    offset.setAccessible(true);
    game.action(Canvas.DOWN);
    assertEquals(1, offset.get(text));
    game.action(Canvas.UP);
    assertEquals(0, offset.get(text));
    game.action(Canvas.FIRE);
    backToMenu(2);
  }

  @Test
  public void aboutScrollsByItselfAndReturns() {
    open(3, 7);
    WrappedText aboutText = (WrappedText) game.get("aboutText");
    // No key is pressed before this wait, so scrollPixels has to grow past 5 on its own.
    Game.waitUntil(() -> aboutText.scrollPixels > 5);
    game.key(Game.RIGHT_SOFT);
    backToMenu(3);
  }

  @Test
  public void highScoresShowBothTablesWithHeadings() {
    open(4, 8);
    int[][] values = (int[][]) game.get("highScores");
    String[][] names = (String[][]) game.get("highScoreNames");
    assertEquals(10, values[0].length);
    assertEquals(10, values[1].length);
    assertEquals(25300, values[1][0]);
    assertEquals(StringTable.getString(108), names[1][9]);
    // the headings wrap inside a box as tall as the canvas
    assertNotEquals(0, game.get("canvasHeight"));
    game.action(Canvas.FIRE);
    game.waitScreen(3);
  }

  @Test
  public void rightSoftKeyOpensExitAndNoReturns() {
    game.waitReady();
    game.key(Game.RIGHT_SOFT);
    game.waitScreen(9);
    game.waitReady();
    // The selection starts on entry 1 when screen 9 is opened this way, so the FIRE below picks
    // that entry.
    assertEquals(1, game.get("menuSelection"));
    game.action(Canvas.FIRE);
    game.waitScreen(3);
  }
}
