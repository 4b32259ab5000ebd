/*
 * Plays the multiplayer bidding screen 30, stages 31 and 32 that follow it, and the full stage
 * order for two players, all on one shared game. Helpers place bids by typing digits, settle a
 * first bidding round so that bidder 0 wins it, and spin the wheel once. Each test starts from the
 * main menu through newGame, which plants the first stage in turnOrder, and ends with a quit back
 * to screen 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The multiplayer game: bidding (30), showcase (31), the wheel (32) and the order between them. */
public class MultiplayerTest {
  private static Game game;
  private static Stages stages;

  @BeforeClass
  public static void start() {
    game = Game.toMainMenu();
    stages = new Stages(game);
  }

  private static int i(String field) {
    return (Integer) game.get(field);
  }

  private static void enter(boolean multiplayer, int firstStage) {
    game.newGame(multiplayer, firstStage);
  }

  private static void quit() {
    game.quitToMenu();
  }

  /** The current bidder opens the entry and types a bid. */
  private static void bid(int value) {
    // A bid can be typed only in state 0 or 2; in state 0, FIRE first opens the entry, and in
    // state 2 the digits go in directly.
    Game.waitUntil(() -> i("state") == 0 || i("state") == 2);
    if (i("state") == 0) game.action(Canvas.FIRE);
    game.type(String.valueOf(value));
    game.action(Canvas.FIRE);
  }

  private static int price() {
    return ((ShopItem[]) game.get("prizes"))[i("prizeIndex")].price;
  }

  /** The first bidder bids the price and the others 1; waits for the round's result (13). */
  private static void firstBidWon(int players) {
    // The first bidder bids the price exactly and every other bidder bids 1, so only the first bid
    // reaches the price.
    bid(price());
    for (int n = 1; n < players; n++) bid(1);
    while (game.screen() == 30) game.action(Canvas.FIRE);
    game.waitScreen(13);
  }

  @Test
  public void highestBidNotOverWinsThePriceAndAnExactBidEarnsTheBonus() {
    enter(true, 20);
    int price = price();
    bid(price);
    bid(1);
    assertEquals(7, game.get("state"));
    assertEquals(0, game.get("activeSlot"));
    // With bids of the price and 1, state 7 names slot 0 and the points are the price plus 250;
    // for example, a price of 420 gives 670.
    assertEquals(price + 250, game.get("stagePoints"));
    while (game.screen() == 30) game.action(Canvas.FIRE);
    game.waitScreen(13);
    assertTrue((Boolean) game.get("stageWon"));
    quit();
  }

  @Test
  public void aTieOrAllBidsOverBidsAgainOnANewItem() {
    enter(true, 20);
    Object item = ((ShopItem[]) game.get("prizes"))[0];
    bid(1);
    bid(1);
    // Two equal bids of 1 lead to state 9, and two FIRE presses then pass through state 5 back to
    // state 0 with a different ShopItem object in slot 0.
    assertEquals(9, game.get("state"));
    game.action(Canvas.FIRE);
    assertEquals(5, game.get("state"));
    game.action(Canvas.FIRE);
    assertEquals(0, game.get("state"));
    assertTrue(item != ((ShopItem[]) game.get("prizes"))[0]);
    int price = price();
    // The two over-price bids are tried only when price + 1 keeps the same digit count: 420
    // becomes 421, but 999 would become 1000 and is skipped.
    if (Integer.toString(price + 1).length() == Integer.toString(price).length()) {
      bid(price + 1);
      bid(price + 1);
      assertEquals(3, game.get("state"));
      assertEquals(0, game.get("stagePoints"));
    }
    quit();
  }

  @Test
  public void showcaseCanBePassedAndWithin250WinsBothPrizes() {
    enter(true, 31);
    firstBidWon(2);
    while (game.screen() == 13) game.action(Canvas.FIRE);
    game.waitScreen(31);
    game.waitReady();
    // the first bidder is the best player; passing hands the first prize to the other
    int[] players = ((int[]) game.get("bidders")).clone();
    assertEquals(0, players[0]);
    game.action(Canvas.FIRE);
    assertEquals(1, game.get("state"));
    game.action(Canvas.FIRE);
    assertEquals(13, game.get("state"));
    game.key(Game.RIGHT_SOFT);
    assertArrayEquals(new int[] {players[1], players[0]}, (int[]) game.get("bidders"));
    ShopItem[] prizes = (ShopItem[]) game.get("prizes");
    // A bid 100 under the first prize's price wins both prizes' prices in stagePoints for the
    // player who was second.
    bid(prizes[0].price - 100);
    bid(1);
    assertEquals(7, game.get("state"));
    assertEquals(players[1], game.get("activeSlot"));
    assertEquals(prizes[0].price + prizes[1].price, game.get("stagePoints"));
    quit();
  }

  @Test
  public void showcaseWithThreePlayersGoesToTheTwoHighestScores() {
    game.newGame(3, 31);
    firstBidWon(3);
    // the runner-up (player 2) beats only the last-placed player (0)
    System.arraycopy(new int[] {100, 300, 200}, 0, (int[]) game.get("slotScores"), 0, 3);
    while (game.screen() == 13) game.action(Canvas.FIRE);
    game.waitScreen(31);
    // With slot scores of 100, 300 and 200 set before the result screen closes, the bidders become
    // slots 1 and 2, the two highest scores.
    assertArrayEquals(new int[] {1, 2}, (int[]) game.get("bidders"));
    quit();
  }

  /** Spins the current player's wheel once and stops; returns the total. */
  private static int spinAndStop() {
    // The wheel takes FIRE only once armed is set and spinCountdown has reached 0, and the total
    // is read from playerScores only after rollScored is set.
    Game.waitUntil(() -> (Boolean) game.get("armed") && i("spinCountdown") == 0);
    game.action(Canvas.FIRE);
    Game.waitUntil(() -> (Boolean) game.get("rollScored"));
    int total = ((int[]) game.get("playerScores"))[i("currentPlayer")];
    if ((Boolean) game.get("offeringSpinAgain")) game.action(Canvas.RIGHT);
    game.action(Canvas.FIRE);
    return total;
  }

  @Test
  public void wheelAloneWinsFromTheTargetTo100() {
    enter(false, 32);
    int target = i("wheelTarget");
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE);
    int total = spinAndStop();
    Game.waitUntil(() -> i("closeTimer") > 0 || i("closeDelay") > 0);
    game.action(Canvas.FIRE);
    game.waitScreen(13);
    // The stage is won only for a total from wheelTarget up to 100; with a target of 60, a total
    // of 75 wins 1000 points and 59 gives 0.
    assertEquals(total >= target && total <= 100, game.get("stageWon"));
    assertEquals(total >= target && total <= 100 ? 1000 : 0, game.get("stagePoints"));
    quit();
  }

  @Test
  public void wheelAmongPlayersGoesToTheHighestTotalOrToATieBreak() {
    enter(true, 32);
    firstBidWon(2);
    while (game.screen() == 13) game.action(Canvas.FIRE);
    game.waitScreen(32);
    game.waitReady();
    int[] totals = new int[2];
    for (int player = 0; player < 2; player++) {
      game.action(Canvas.FIRE);
      game.action(Canvas.FIRE);
      totals[player] = spinAndStop();
    }
    // Equal totals leave the canvas in confirming; otherwise the slot with the higher total gets
    // 1000 points once closeTimer starts.
    if (totals[0] == totals[1]) {
      assertTrue((Boolean) game.get("confirming"));
    } else {
      Game.waitUntil(() -> i("closeTimer") > 0);
      assertEquals(totals[0] > totals[1] ? 0 : 1, game.get("activeSlot"));
      assertEquals(1000, game.get("stagePoints"));
    }
    quit();
  }

  @Test
  public void twoPlayersPlayTheWholeOrderAndEndOnTheirTable() {
    enter(true, 20);
    // Seeding rng fixes the stage draws, so the played sequence checked below is the same on every
    // run.
    game.set("rng", new Random(3));
    int[] order = (int[]) game.get("turnOrder");
    List<Integer> played = new ArrayList<>();
    while (game.screen() != 14) {
      played.add(game.screen());
      int before = ((int[]) game.get("slotScores"))[0] + ((int[]) game.get("slotScores"))[1];
      assertEquals(13, stages.play(true));
      int after = ((int[]) game.get("slotScores"))[0] + ((int[]) game.get("slotScores"))[1];
      assertTrue(after >= before);
      // the stage result reveals its lines, then the ranking of the players
      for (int n = 0; n < 4; n++) game.action(Canvas.FIRE);
      assertTrue(i("revealTicks") >= 60);
      Game.sleep(200);
      while (game.screen() == 13) game.action(Canvas.FIRE);
      Game.waitUntil(() -> game.screen() > 0 && game.screen() == i("requestedScreen"));
    }
    // A bidding round on screen 30 comes before each drawn stage, the wheel on screen 32 follows
    // the second and third, and screen 31 closes the sequence before screen 14.
    assertEquals(List.of(30, order[0], 30, order[1], 32, 30, order[2], 32, 31), played);
    while (game.screen() == 14) game.action(Canvas.FIRE);
    game.waitScreen(8);
    // Here the results go to high-score table 2, whereas a one-player game highlights table 1.
    assertEquals(2, game.get("highlightedTable"));
    game.action(Canvas.FIRE);
    game.waitScreen(3);
    game.waitReady();
  }
}
