/*
 * Enters each one-player stage from 20 to 25 as the first stage of a new game, lets Stages play it
 * to win or to lose, and checks stageWon and stagePoints on result screen 13 against the prices of
 * the items shown. Two tests work below the stage level: one lays out a TextLabel twice at
 * different widths, and the other draws from the price list until its shuffled records are used
 * up. Each test leaves the game on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stages 20 to 25, each entered through the one-player stage order and played by its keys. */
public class StageTest {
  private static Game game;
  private static Stages stages;

  @BeforeClass
  public static void start() {
    game = Game.toMainMenu();
    stages = new Stages(game);
  }

  private static void enter(int stage) {
    game.newGame(false, stage);
  }

  /** Plays the entered stage; on its result screen returns whether it was won. */
  private static boolean play(boolean win) {
    // Stages.play returns the screen it finished on, which must be result screen 13.
    assertEquals(13, stages.play(win));
    return (Boolean) game.get("stageWon");
  }

  private static int points() {
    return (Integer) game.get("stagePoints");
  }

  private static void quit() {
    game.quitToMenu();
  }

  private static int sum(ShopItem[] items) {
    int total = 0;
    for (ShopItem item : items) total += item.price;
    return total;
  }

  @Test
  public void pricePathPaysThePricesWithinTheLimitAndLosesPastIt() {
    enter(20);
    ShopItem[] rows = (ShopItem[]) game.get("rows");
    assertEquals(3, rows.length);
    assertTrue(play(true));
    // Winning pays the three row prices plus 250; for example, prices of 120, 300 and 80 give 750.
    assertEquals(sum(rows) + 250, points());
    quit();
    enter(20);
    assertFalse(play(false));
    // past the limit the token runs on down the side to the last point
    assertEquals(55, game.get("tokenGoal"));
    assertEquals(0, points());
    quit();
  }

  @Test
  public void budgetScoresATotalInRangeAndLosesOverIt() {
    enter(21);
    ShopItem[] items = (ShopItem[]) game.get("shopItems");
    // Every item in stage 21 must have a two-digit price.
    for (ShopItem item : items) assertTrue(item.price >= 10 && item.price <= 99);
    assertTrue(play(true));
    assertEquals(100, points());
    // the bought quantities show beside the items
    assertTrue((Integer) game.get("overlayWidth") > 0);
    quit();
    enter(21);
    assertFalse(play(false));
    quit();
  }

  @Test
  public void anItemRowTooWideForItsBoxKeepsOneSeparatorAndItsDotsWhenLaidOutAgain() throws Exception {
    TextLabel row = new TextLabel(0, 0, 20, 20);
    row.setEllipsize(true);
    row.setText("Flower vase - glass");
    row.setFont(Font.getDefaultFont());
    Graphics g = Image.createImage(40, 20).getGraphics();
    row.paint(g);
    // a bought row is narrowed for its quantity
    row.setWidth(15);
    row.paint(g);
    // After being laid out at 20 and then at 15 pixels, the stored text holds the ellipsis just
    // once, and ellipsize stays on.
    assertEquals("Flower vase - glass ... ", field(row, "text"));
    assertTrue((Boolean) field(row, "ellipsize"));
  }

  private static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void picksUnderTheLimitWinTheTotalAndOverItLose() {
    enter(22);
    int total = sum((ShopItem[]) game.get("shopItems"));
    assertTrue(play(true));
    assertEquals(total, points());
    quit();
    enter(22);
    assertFalse(play(false));
    assertEquals(0, points());
    quit();
  }

  @Test
  public void aStageStillOffersItemsOnceEveryRecordOfThePriceListHasBeenHandedOut() throws Exception {
    java.lang.reflect.Method draw = GameCanvas.class.getDeclaredMethod(
        "loadItemsInRange", int.class, int.class, int.class, boolean.class);
    draw.setAccessible(true);
    synchronized (game.canvas) {
      // The method is called with 1, 1, 99999 and false once, then once more for each shuffled
      // record after the first, so the draws run through the whole record list before stage 22 is
      // entered.
      draw.invoke(game.canvas, 1, 1, 99999, false);
      for (int n = ((short[]) game.get("shuffledRecords")).length; n > 1; n--) {
        draw.invoke(game.canvas, 1, 1, 99999, false);
      }
    }
    enter(22);
    assertEquals(5, ((ShopItem[]) game.get("shopItems")).length);
    quit();
  }

  @Test
  public void quizHintsTooLowAndPaysTwoRightAnswersWithBonus() {
    enter(23);
    ShopItem[] questions = (ShopItem[]) game.get("questions");
    game.action(Canvas.FIRE);
    int price = questions[0].price;
    // The guess is one off the price: one under when the price is above 100, otherwise one over,
    // so 150 gives 149 and 80 gives 81, and wrongGuess must then hold that guess.
    game.type(String.valueOf(price > 100 ? price - 1 : price + 1));
    assertEquals(price > 100 ? price - 1 : price + 1, game.get("wrongGuess"));
    assertTrue(play(true));
    // A win pays the sum of the question prices plus 500.
    assertEquals(sum(questions) + 500, points());
    quit();
  }

  @Test
  public void orderInRisingPricesWinsAndACheaperPickLoses() {
    enter(24);
    int[] increments = {250, 500, 750};
    int total = sum((ShopItem[]) game.get("shopItems"));
    assertTrue(play(true));
    // A win pays the item total plus each increment once, which is the total plus 1500.
    assertEquals(total + increments[0] + increments[1] + increments[2], points());
    quit();
    enter(24);
    assertFalse(play(false));
    quit();
  }

  @Test
  public void orderCanBeBankedAtTheFirstOffer() {
    enter(24);
    stages.playUntil(() -> (Boolean) game.get("offeringBank"), true);
    int score = (Integer) game.get("score");
    // RIGHT then FIRE at the first bank offer ends the stage as won, with the points equal to the
    // score held at that moment.
    game.action(Canvas.RIGHT);
    game.action(Canvas.FIRE);
    Game.waitUntil(() -> game.screen() == 13);
    assertTrue((Boolean) game.get("stageWon"));
    assertEquals(score, points());
    quit();
  }

  @Test
  public void putterHolesWhenTheSwayIsCentredAndMissesTwiceOtherwise() {
    enter(25);
    assertTrue(play(true));
    // A win pays 250 plus 15799; a loss leaves retryCount at 2 and keeps only the 250.
    assertEquals(250 + 15799, points());
    quit();
    enter(25);
    assertFalse(play(false));
    assertEquals(2, game.get("retryCount"));
    assertEquals(250, points());
    quit();
  }
}
