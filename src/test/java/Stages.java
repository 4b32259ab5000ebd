import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper: plays a stage through its keys, as a player who knows the prices would, until the
 * stage hands over to another screen. win chooses whether the player aims to win or to lose.
 */
final class Stages {
  private final Game game;

  Stages(Game game) {
    this.game = game;
  }

  private int i(String field) {
    return (Integer) game.get(field);
  }

  private boolean b(String field) {
    return (Boolean) game.get(field);
  }

  private ShopItem[] items(String field) {
    return (ShopItem[]) game.get(field);
  }

  /** Moves the list cursor (cursorRow) to an unbought row. */
  private void select(int row) {
    for (int n = 0; i("cursorRow") != row; n++) {
      if (n > 10) throw new AssertionError("row " + row + " cannot be selected");
      game.action(i("cursorRow") < row ? Canvas.DOWN : Canvas.UP);
    }
  }

  /** The unbought row with the lowest (or highest) price. */
  private int cheapest(boolean lowest) {
    ShopItem[] shopItems = items("shopItems");
    boolean[] bought = (boolean[]) game.get("boughtRows");
    int best = -1;
    for (int r = 0; r < shopItems.length; r++) {
      if (!bought[r] && (best < 0 || (shopItems[r].price < shopItems[best].price) == lowest)) best = r;
    }
    return best;
  }

  /** Plays the current stage until the screen changes; returns the next screen. */
  int play(boolean win) {
    int stage = game.screen();
    playUntil(() -> game.screen() != stage && game.screen() != -1, win);
    game.waitScreen(game.screen());
    return game.screen();
  }

  /** Plays the current stage, one key at a time, until stop holds. */
  void playUntil(BooleanSupplier stop, boolean win) {
    int stage = game.screen();
    long end = System.currentTimeMillis() + 90000;
    while (!stop.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("stage " + stage + " did not end");
      if (game.screen() == stage) step(stage, win);
      Game.sleep(60);
    }
  }

  private void step(int stage, boolean win) {
    switch (stage) {
      case 20: pricePath(win); break;
      case 21: budget(win); break;
      case 22: picks(win); break;
      case 23: quiz(win); break;
      case 24: order(win); break;
      case 25: putt(win); break;
      case 30:
      case 31: bid(win); break;
      case 32: wheel(win); break;
      default: throw new AssertionError("no player for stage " + stage);
    }
  }

  private void pricePath(boolean win) {
    if (i("phase") == 1) {
      game.action(Canvas.FIRE);
    } else if (i("phase") == 2) {
      int price = items("rows")[i("rowIndex")].price;
      int answer = win ? price : (price < 55 ? 99 : 10);
      game.type(String.valueOf(answer));
      game.action(Canvas.FIRE);
    }
  }

  private void budget(boolean win) {
    if (i("lockTimer") != 0 || i("inRangeTimer") != 0 || i("tooMuchTimer") != 0
        || b("successFlag") || b("failFlag")) return;
    if (b("panelOpen")) {
      game.action(Canvas.FIRE);
    } else if (b("browsingList")) {
      game.action(Canvas.FIRE);
    } else if (b("entering")) {
      int price = items("shopItems")[i("cursorRow")].price;
      int quantity = 1;
      if (!win && price >= 22) quantity = 99;
      if (win && !b("rangeHit") && price >= 16) quantity = (1500 + price - 1) / price;
      game.type(String.valueOf(quantity));
      game.action(Canvas.FIRE);
    }
  }

  private void picks(boolean win) {
    // the rules panel opens at frame 20 and takes the keys: pick only once it has been up
    if (i("picksFrames") <= 20) return;
    if (b("winFlag") || b("loseFlag") || i("winTimer") != 0 || i("loseTimer") != 0) return;
    if (b("rulesOpen")) {
      game.action(Canvas.FIRE);
      return;
    }
    select(cheapest(win));
    game.action(Canvas.FIRE);
  }

  private void quiz(boolean win) {
    if (b("quizIntro")) {
      game.action(Canvas.FIRE);
    } else if (win) {
      game.type(String.valueOf(items("questions")[i("questionIndex")].price));
    }
  }

  private void order(boolean win) {
    if (b("introPhase") || b("gameOver") || b("failed") || i("successFlash") != 0
        || i("failFlash") != 0 || i("messageFrames") != 0 || i("bonusFrames") != 0) return;
    if (b("showingPanel")) {
      // on the keep-or-bank choice the player keeps picking
      if (b("offeringBank") && i("bankChoice") == 1) game.action(Canvas.LEFT);
      game.action(Canvas.FIRE);
      return;
    }
    select(cheapest(win));
    game.action(Canvas.FIRE);
  }

  private void putt(boolean win) {
    if (b("dialogVisible")) {
      game.action(Canvas.FIRE);
    } else if (i("animStage") == 1 && i("puttWait") == 0) {
      select(cheapest(true));
      game.action(Canvas.FIRE);
    } else if (i("animStage") == 3) {
      // the player putts at the moment the sway is centred (a hole) or at its widest (a miss)
      int fire = game.canvas.getKeyCode(Canvas.FIRE);
      Game.waitUntil(() -> {
        synchronized (game.canvas) {
          if (i("animStage") == 3 && (win ? i("swayOffset") == 0 : Math.abs(i("swayOffset")) == 8)) {
            game.canvas.keyPressed(fire);
            game.canvas.keyReleased(fire);
            return true;
          }
          return i("animStage") != 3;
        }
      });
    }
  }

  /** Bidding (30) and showcase (31): the first bidder bids the price, the others bid 1. */
  private void bid(boolean win) {
    int state = i("state");
    if (state == 2) {
      ShopItem[] records = items("prizes");
      int price = records[i("prizeIndex")].price;
      game.type(String.valueOf(i("currentBidder") == 0 && win ? price : 1));
    }
    game.action(Canvas.FIRE);
  }

  /**
   * The wheel (32): while a spin has not been scored the player waits; after a roll it stops once
   * the total is from the target to 100 and spins again below that.
   */
  private void wheel(boolean win) {
    if (b("spinStarted") && !b("rollScored")) return;
    if (b("offeringSpinAgain") && ((int[]) game.get("playerScores"))[i("currentPlayer")] >= i("wheelTarget")) {
      game.action(Canvas.RIGHT);
    }
    game.action(Canvas.FIRE);
  }
}
