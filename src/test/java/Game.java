import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts AppBase in MicroEmulator's headless mode (in-memory record stores), presses
 * keys on the canvas as a player does and reads the canvas's own fields.
 */
final class Game {
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int CLEAR = -8;
  final GameCanvas canvas;

  private Game(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /** Starts the MIDlet and waits for its canvas to become the current screen. */
  static Game start() {
    Headless.main(new String[] {"--appclassloader", "system", "AppBase"});
    Displayable[] current = new Displayable[1];
    waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
        && (current[0] = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) instanceof GameCanvas);
    return new Game((GameCanvas) current[0]);
  }

  /** Starts the game and presses FIRE through the splash until the main menu (3) is up. */
  static Game toMainMenu() {
    Game game = start();
    game.waitScreen(2);
    while (game.screen() != 3) {
      game.action(Canvas.FIRE);
      sleep(100);
    }
    game.waitReady();
    return game;
  }

  static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 15 s");
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  int screen() {
    return (Integer) get("currentScreen");
  }

  /** Waits until the screen is set up and no change is pending. */
  void waitScreen(int screen) {
    waitUntil(() -> screen() == screen && (Integer) get("requestedScreen") == screen);
  }

  /** Waits for the current screen's opening animation (menus accept keys after 17 frames). */
  void waitReady() {
    sleep(1500);
  }

  void key(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
    sleep(150);
  }

  void action(int gameAction) {
    key(canvas.getKeyCode(gameAction));
  }

  /** Types the digits of a number on the keypad. */
  void type(String digits) {
    for (char c : digits.toCharArray()) key(c);
  }

  /** Moves the menu selection to the given entry and presses FIRE. */
  void choose(int entry) {
    moveTo("menuSelection", entry);
  }

  /** The same for the option menus (5 and 41), whose selection is menuCursor. */
  void chooseRow(int row) {
    moveTo("menuCursor", row);
  }

  private void moveTo(String selection, int row) {
    for (int n = 0; (Integer) get(selection) != row; n++) {
      if (n > 10) throw new AssertionError(selection + " does not reach " + row + " on screen " + screen());
      action(Canvas.DOWN);
    }
    action(Canvas.FIRE);
  }

  /** From the main menu: New game, one player (0) or multiplayer (1), to the player screen. */
  void playerScreen(int mode) {
    if (screen() != 3) quitToMenu();
    choose(0);
    waitScreen(4);
    waitReady();
    choose(mode);
    waitScreen(10);
    waitReady();
  }

  /**
   * From the main menu: a new game for one player or for two whose first stage (after the first
   * bidding round in multiplayer) is the given one; waits until the game's first screen is up.
   */
  void newGame(boolean multiplayer, int firstStage) {
    newGame(multiplayer ? 2 : 1, firstStage);
  }

  /** The same for a number of players; more than one is a multiplayer game. */
  void newGame(int players, int firstStage) {
    boolean multiplayer = players > 1;
    playerScreen(multiplayer ? 1 : 0);
    while (multiplayer && (Integer) get("checkedCount") != players) {
      action((Integer) get("checkedCount") > players ? Canvas.LEFT : Canvas.RIGHT);
    }
    choose((Integer) get("confirmIndex"));
    waitScreen(12);
    waitUntil(() -> (Integer) get("readyTimer") == 0);
    ((int[]) get("turnOrder"))[0] = firstStage;
    action(Canvas.FIRE);
    waitScreen(multiplayer ? 30 : firstStage);
    waitReady();
  }

  /** Quit in the pause menu (opened with the Menu soft key if not up yet), Yes, main menu. */
  void quitToMenu() {
    if (screen() != 41) key(RIGHT_SOFT);
    waitScreen(41);
    waitReady();
    chooseRow(2);
    action(Canvas.UP);
    action(Canvas.FIRE);
    waitScreen(3);
    waitReady();
  }

  Object get(String name) {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  void set(String name, Object value) {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(canvas, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  Object call(String name) {
    try {
      Method method = GameCanvas.class.getDeclaredMethod(name);
      method.setAccessible(true);
      synchronized (canvas) {
        return method.invoke(canvas);
      }
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
