/*
 * Drives a MIDP game on one Canvas whose screens are integer codes. A worker thread in run calls
 * update about every 66 ms and then repaints, and update, paint, key events and commandAction all
 * dispatch on currentScreen. A screen change is requested with setState, pushState or popState.
 * applyPendingState carries it out over two update calls: the first tears the old screen down and
 * the second sets the new one up, while covered screens wait on the history stack with a copy of
 * their soft keys. Game stages draw items from prices.dat and collect points in stagePoints;
 * commitScore moves those points to the active slot before the result screen, and nextTurn then
 * picks the next stage from turnOrder. Player names, options and two high-score tables are kept in
 * separate record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends Canvas implements CommandListener, Runnable
{
	/**
	 * Holds two characters per table row. drawTextList draws the pair starting at index row * 2 as
	 * the rank of that row, so the array holds one pair for each of the ten rows a table has.
	 */
	private static final char[] digitChars = {
			'\u0030', '\u0031', '\u0030', '\u0032', '\u0030', '\u0033',
			'\u0030', '\u0034', '\u0030', '\u0035', '\u0030', '\u0036',
			'\u0030', '\u0037', '\u0030', '\u0038', '\u0030', '\u0039',
			'\u0031', '\u0030',
	};

	/**
	 * Entry i is paired by index with mainMenuScreens[i], the screen pushed when that entry is
	 * chosen, so both arrays must keep the same length and order.
	 */
	private static final String[] mainMenuNames = {
			StringTable.getString(1),
			StringTable.getString(2),
			StringTable.getString(3),
			StringTable.getString(4),
			StringTable.getString(5),
			StringTable.getString(6),
	};
	/**
	 * Screens pushed from the main menu, in menu order. Going by handleKeyAction: 4 is the
	 * player-count menu, 5 the options menu, 6 the instructions, 7 the about text, 8 the high
	 * scores and 9 the exit confirmation.
	 */
	private int[] mainMenuScreens = {4, 5, 6, 7, 8, 9};

	/**
	 * Parallel to shopItems. A true entry marks a row already chosen: the cursor skips it,
	 * paintShopItems draws it in labelColor, and overlays are drawn only on such rows.
	 */
	private boolean[] boughtRows;
	/**
	 * Row of itemRows under the cursor. moveCursorUp and moveCursorDown set it to -1 once every
	 * row is chosen, and after that no cursor box is painted and the cursor no longer moves.
	 */
	private int cursorRow;
	/**
	 * Pixels kept free at the right of chosen rows for their overlay text. At 0 the overlays are
	 * off in both paintShopItems and refreshItemWidth, which is the value setShopItems leaves it
	 * at.
	 */
	private int overlayWidth;
	/**
	 * Per-row text drawn right-aligned on chosen rows, such as a typed quantity, a pick number or
	 * a price. moveItemTo moves it together with its row.
	 */
	private String[] overlayTexts;
	/**
	 * Width passed to setShopItems before it is clamped to the canvas. Overlays are right-aligned
	 * at the label's left edge plus this width, and refreshItemWidth narrows labels from it.
	 */
	private int rowWidth;

	/**
	 * Name that resetScores writes into every row of both high-score tables.
	 */
	private static final String emptyName = StringTable.getString(108);

	private AppBase app;

	/**
	 * MovingSprite objects added by addLabel and addStyledLabel. paintWidgets advances and draws
	 * them, and disposeWidgets releases them and empties the list, so a screen's close must
	 * dispose them before its next open adds new ones or the labels stack up.
	 */
	private Vector widgetList = new Vector();

	private int messageIndex;

	/**
	 * Optional text painted above the menu rows by paintMenu. When it is null no heading is
	 * painted and no blank line is left for it.
	 */
	String menuHeading;

	String[] statusLines;

	/**
	 * Index into menuNames. pushState saves it in each HistoryEntry and applyPendingState restores
	 * it on return, so a menu reopened with keepSelection true shows the same row as before it was
	 * covered.
	 */
	int menuSelection;

	private Font messageFont;

	/**
	 * Sum of the tick counts passed to update. markTick takes a snapshot of it so widgets animate
	 * by ticks since the screen opened, and the quiz arrow bobs on its bit 3.
	 */
	private int blinkCounter = 0;

	/**
	 * Counts update calls rather than ticks. openHighScores resets it and scrollHighScores starts
	 * scrolling once it reaches scrollDelay.
	 */
	private int elapsed = 0;

	/**
	 * Counts paint calls. openGetReady sets it to 0, and tickGetReady only calls resetSlots once
	 * at least one paint has happened since then.
	 */
	private int paintCount = 0;

	/**
	 * While true, update returns at once, handleKeyPress drops every key and run sleeps in 100 ms
	 * steps instead of ticking.
	 */
	private boolean paused = false;

	/**
	 * Direction, +1 or -1, in which swayOffset moves on each aim step of the putt stage. It flips
	 * when the sway reaches 8 or -8.
	 */
	private int swayDir;

	/**
	 * All three key callbacks forward to handleKeyPress with a type code, so each screen handler
	 * can filter presses, releases and repeats on its own.
	 */
	protected final void keyPressed(int keyCode)
	{
		handleKeyPress(keyCode, KEY_PRESSED);
	}

	protected final void keyReleased(int keyCode)
	{
		handleKeyPress(keyCode, KEY_RELEASED);
	}

	protected final void keyRepeated(int keyCode)
	{
		handleKeyPress(keyCode, KEY_REPEATED);
	}

	/**
	 * Only clears paused. A pause menu pushed by hideNotify stays on screen until the player
	 * leaves it.
	 */
	public final void showNotify()
	{
		paused = false;
	}

	/**
	 * Leaving the display covers the current screen with the pause menu (41) and stops updates
	 * until showNotify or resumeGame clears paused.
	 */
	public final void hideNotify()
	{
		pauseGame();
	}

	/**
	 * Image keys for the bidding screen (mode 30). Entries 0 and 1 alternate as the background in
	 * tickBidScreen, 2 and 3 are the sliding title labels, and 4 marks an empty digit cell in
	 * drawDigits.
	 */
	private static final String[] biddingImageKeys = {"ia", "ib", "id", "ic", "jf"};

	/**
	 * Synchronized with update and commandAction, so a key is never handled in the middle of a
	 * tick. Every exception is swallowed, so a failing handler loses only that one key.
	 */
	private synchronized void handleKeyPress(int keyCode, int type)
	{
		try
		{
			// During a screen change the two codes differ, so keys pressed while the old screen is
			// torn down or before the new one is set up are dropped.
			if (requestedScreen == currentScreen)
			{
				int gameAction = 0;
				try
				{
					// getGameAction throws IllegalArgumentException for a key code it does not
					// know. gameAction then stays 0, which equals none of the Canvas game actions
					// the handlers test for.
					gameAction = getGameAction(keyCode);
				}
				catch (IllegalArgumentException e)
				{}
				if (!paused)
				{

					// Only presses pass through softKeyAction, so the release or repeat of a soft
					// key reaches the screen as a plain key with its own game action.
					if (type == KEY_PRESSED)
					{
						int softKey;
						// A result of -1 means the soft key has already acted, through popState or
						// pushState(41), so the key is consumed and goes no further.
						if ((softKey = softKeyAction(keyCode)) == -1)
							return;
						// soft keys are reported as game actions
						if (softKey == -2)
						{
							gameAction = FIRE;

						}
						 else if (softKey == 4)
						{
							gameAction = GAME_A;

						}
					}
					// keyCode is passed unchanged; only gameAction may have been replaced by the
					// soft-key mapping above, which lets screens treat the left soft key as FIRE
					// and a tip key as GAME_A.
					handleKeyAction(keyCode, gameAction, type);
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Screens 6 and 40 share the instructions handler and 5 and 41 share the options handler.
	 * Screen 1 returns at once, and any code without a case, including -1 between screens, ignores
	 * the key.
	 */
	private void handleKeyAction(int keyCode, int gameAction, int type) throws Exception
	{
		switch (currentScreen)
		{
			case 1:
				return;
			case 3:
				handleMainMenuKey(keyCode, gameAction, type);
				break;
			case 4:
				handleNewGameKey(keyCode, gameAction, type);
				break;
			case 5:
				handleOptionsKey(gameAction, type);
				break;
			case 6:
				handleInstructionsKey(keyCode, gameAction, type);
				break;
			case 7:
				handleAboutKey(gameAction, type);
				break;
			case 8:
				handleHighScoresKey(gameAction, type);
				break;
			case 9:
				handleExitConfirmKey(keyCode, gameAction, type);
				break;
			case 12:
				handleGetReadyKey(gameAction, type);
				break;
			case 13:
				handleStageResultKey(gameAction, type);
				break;
			case 14:
				handleGameResultKey(gameAction, type);
				break;
			case 20:
				handlePathStageKey(keyCode, gameAction, type);
				break;
			case 21:
				handleBudgetStageKey(keyCode, gameAction, type);
				break;
			case 22:
				handlePicksStageKey(keyCode, gameAction, type);
				break;
			case 23:
				handleQuizKey(keyCode, gameAction, type);
				break;
			case 24:
				handleOrderStageKey(keyCode, gameAction, type);
				break;
			case 25:
				handlePuttStageKey(keyCode, gameAction, type);
				break;
			case 30:
				handleBiddingKey(keyCode, gameAction, type);
				break;
			case 31:
				handleShowcaseKey(keyCode, gameAction, type);
				break;
			case 32:
				handleRoundKey(keyCode, gameAction, type);
				break;
			case 40:
				handleInstructionsKey(keyCode, gameAction, type);
				break;
			case 10:
				handleSelectionKey(keyCode, gameAction, type);
				break;
			case 2:
				handleSplashKey(gameAction, type);
				break;
			case 41:
				handleOptionsKey(gameAction, type);
				break;
		}
	}

	/**
	 * The run loop exits after its current frame and then frees the price data and options and
	 * saves the scores. setState(0) requests screen 0, which has no setup case.
	 */
	final synchronized void stopThread()
	{
		running = false;
		setState(0);
	}

	/**
	 * The screen now active. It is -1 after the old screen is torn down and until the
	 * new one is set up.
	 */
	private int currentScreen = 0;

	/**
	 * The screen requested next. When it differs from currentScreen, applyPendingState performs the
	 * change.
	 */
	private int requestedScreen = 0;

	/**
	 * True from pushState until enterState. leaveState then passes pushed = true so the covered
	 * screen keeps its data, and it does not clear the history stack.
	 */
	private boolean pushing = false;

	/**
	 * True from popState until enterState. applyPendingState pops one entry, leaveState keeps the
	 * soft keys it restored, and enterState sets the target up with resumed = true.
	 */
	private boolean popping = false;
	/**
	 * HistoryEntry objects for the screens covered by pushState, the most recent on top.
	 * clearStack releases them all when a plain setState change is carried out.
	 */
	private Stack history = new Stack();
	/**
	 * A plain change. Both flags are cleared, so leaveState releases the old screen fully and then
	 * calls clearStack to release every covered screen as well.
	 */
	private void setState(int requestedScreen)
	{
		this.requestedScreen = requestedScreen;
		pushing = false;
		popping = false;
	}

	/**
	 * Does nothing when the stack is empty. The target screen is only read from the stack later,
	 * when applyPendingState pops it.
	 */
	private void popState()
	{
		if (!history.empty())
		{
			pushing = false;
			popping = true;
		}
	}

	/**
	 * A change takes two calls. The first tears down the old screen and sets currentScreen to -1. The
	 * next call sets up the requested screen.
	 */
	private void applyPendingState()
	{
		// The currentScreen check means a return pops exactly one entry, even though popping stays
		// true until enterState.
		if (popping && currentScreen != -1)
		{
			HistoryEntry entry = (HistoryEntry)history.pop();
			// The covered screen becomes the requested one, and its soft-key labels and codes come
			// back from the snapshot before it is set up again.
			requestedScreen = entry.screen;
			restoreSnapshot(entry.snapshot);
			menuSelection = entry.menuSelection;
		}
		// Nothing happens when no change is pending, which is the case on most calls.
		if (requestedScreen != currentScreen)
		{
			// First call: tear down and set currentScreen to -1. Second call: currentScreen is -1,
			// so enterState sets up requestedScreen and stores it in currentScreen.
			if (currentScreen != -1)
				leaveState();
			else
				enterState();
		}
	}

	private void leaveState()
	{
		// currentScreen becomes -1 before anything is released, so key handling, which needs
		// requestedScreen to equal currentScreen, and paint, which has no case for -1, leave the
		// screen alone while its resources are freed.
		int previous = currentScreen;
		currentScreen = -1;
		// When popping, applyPendingState has just put back the covered screen's soft keys from
		// its snapshot; clearing here would lose them.
		if (!popping)
			clearSoftKeys();
		// Tells the release methods whether the screen will be resumed. With true most of them
		// keep their state and free only what their setup builds again on every call.
		boolean pushed = pushing;
		switch (previous)
		{
			case 30:
				releaseBidding(pushed);
				break;
			case 31:
				releaseShowcase(pushed);
				break;
			case 6:
				closeInstructions();
				break;
			case 40:
				closeInstructions();
				break;
			case 32:
				releaseRound(pushed);
				break;
			case 25:
				releasePuttStage(pushed);
				break;
			case 2:
				releaseSplash();
				break;
			case 3:
				closeMainMenu();
				break;
			case 4:
				closeNewGameMenu();
				break;
			case 10:
				closeSelection(pushed);
				break;
			case 5:
				closeOptionsMenu();
				break;
			case 41:
				closeOptionsMenu();
				break;
			case 7:
				closeAbout();
				break;
			case 8:
				closeHighScores();
				break;
			case 9:
				closeExitConfirm();
				break;
			case 13:
				closeStageResult(pushed);
				break;
			case 14:
				closeGameResult(pushed);
				break;
			// When covered, the path stage frees only its images; rows, track points and the guess
			// field stay for loadImages on return.
			case 20:
				if (pushed)
				{
					releaseImages();
				}
				else
				{
					releasePathStage();
				}
				break;
			// A covered budget stage keeps everything, including its images, because
			// setupBudgetStage(true) reuses them.
			case 21:
				if (!pushed)
					releaseBudgetStage();
				break;
			case 24:
				if (!pushed)
					releaseOrderStage();
				break;
			case 22:
				releasePicksStage(pushed);
				break;
			case 23:
				if (!pushed)
					releaseQuizScreen();
				break;
		}
		// Frees the memory of the released screen before the next setup loads its own images.
		collectGarbage();
		// A plain setState change also releases every covered screen, since none of them can be
		// returned to.
		if (!(pushing) && !(popping))
			clearStack();
	}

	private void enterState()
	{
		// A screen reached by popState is set up with resumed = true, so it reuses the data it
		// kept when it was covered.
		boolean resumed = popping;
		int target = requestedScreen;
		collectGarbage();
		switch (target)
		{
			case 30:
				setupBidding(resumed);
				break;
			case 40:
				openInstructions();
				break;
			case 31:
				setupShowcase(resumed);
				break;
			case 32:
				setupRound(resumed);
				break;
			case 6:
				// Screen 6, pushed from the main menu, always shows the default rules text. Screen
				// 40, pushed from the pause menu, keeps the rulesText that the covered stage set
				// through setPendingText.
				rulesText = null;
				openInstructions();
				break;
			case 25:
				setupPuttStage(resumed);
				break;
			case 2:
				resetSplash();
				break;
			case 3:
				openMainMenu(resumed);
				break;
			case 4:
				openNewGameMenu(resumed);
				break;
			case 10:
				openSelection(resumed);
				break;
			case 5:
				openOptionsMenu(5);
				break;
			case 41:
				openOptionsMenu(41);
				break;
			case 7:
				openAbout();
				break;
			case 8:
				openHighScores(resumed);
				break;
			case 9:
				openExitConfirm();
				break;
			case 21:
				setupBudgetStage(resumed);
				break;
			case 24:
				setupOrderStage(resumed);
				break;
			case 22:
				setupPicksStage(resumed);
				break;
			case 23:
				showQuizScreen(resumed);
				break;
			case 13:
				openStageResult(resumed);
				break;
			case 14:
				openGameResult(resumed);
				break;
			case 12:
				openGetReady(resumed);
				break;
			case 20:
				if (resumed)
				{
					loadImages();
				}
				else
				{
					setupPathStage();
				}
				break;
		}
		// Whenever a screen is shown on top of others, soft-key slot 1 offers going back, unless
		// the screen's setup has already filled that slot.
		if (!(history.empty()))
			showIfIdle(StringTable.getString(116));
		// Stored only after setup, so key handling and paint reach the new screen only once its
		// fields exist.
		currentScreen = target;
		popping = false;
		pushing = false;
		collectGarbage();
	}

	// state saved when a screen is opened on top of another one
	private final class HistoryEntry
	{
		/**
		 * Code of the covered screen, taken from currentScreen when pushState runs.
		 */
		int screen;
		/**
		 * Copies of both soft-key slots, put back by restoreSnapshot on return.
		 */
		ArrayHolder snapshot;
		/**
		 * Menu row that was selected when the screen was covered.
		 */
		int menuSelection;
	}

	/**
	 * Saves the current screen, its snapshot and menuSelection, then requests the covering screen.
	 * Call it when currentScreen names a real screen, because the entry stores currentScreen as it stands.
	 */
	private void pushState(int requestedScreen)
	{
		HistoryEntry entry = new HistoryEntry();
		entry.screen = currentScreen;
		entry.snapshot = copyState();
		entry.menuSelection = menuSelection;
		// The entry is pushed before the new screen is requested, and pushing = true makes
		// leaveState keep the covered screen's data.
		history.push(entry);
		this.requestedScreen = requestedScreen;
		pushing = true;
		popping = false;
	}

	/**
	 * Frees each covered screen as if it were left for good (pushed = false), because none of them
	 * will be resumed. Covered budget, order and quiz stages still hold all their data at this
	 * point, so this is where it is released.
	 */
	private void clearStack()
	{
		while (!history.empty())
		{
			HistoryEntry entry = (HistoryEntry)history.pop();
			switch (entry.screen)
			{
				case 30:
					releaseBidding(false);
					break;
				case 31:
					releaseShowcase(false);
					break;
				case 6:
					closeInstructions();
					break;
				case 40:
					closeInstructions();
					break;
				case 32:
					releaseRound(false);
					break;
				case 25:
					releasePuttStage(false);
					break;
				case 2:
					releaseSplash();
					break;
				case 3:
					closeMainMenu();
					break;
				case 4:
					closeNewGameMenu();
					break;
				case 10:
					closeSelection(false);
					break;
				case 5:
					closeOptionsMenu();
					break;
				case 41:
					closeOptionsMenu();
					break;
				case 7:
					closeAbout();
					break;
				case 8:
					closeHighScores();
					break;
				case 9:
					closeExitConfirm();
					break;
				case 13:
					closeStageResult(false);
					break;
				case 14:
					closeGameResult(false);
					break;
				case 20:
					releasePathStage();
					break;
				case 21:
					releaseBudgetStage();
					break;
				case 24:
					releaseOrderStage();
					break;
				case 22:
					releasePicksStage(false);
					break;
				case 23:
					releaseQuizScreen();
					break;
			}
		}
	}

	Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Identical to titleFont.
	 */
	Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	Font targetFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Bold at plainFont's size; menus draw the selected row with it, and the picks stage uses it
	 * for its title label.
	 */
	Font scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, plainFont.getSize());

	Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Font whose height sets the status line in drawStatusLine and the room needed below the panel
	 * in sizeChanged.
	 */
	Font defaultFont = plainFont;

	private Image background;

	/**
	 * Cache name of the loaded background, or null when the image came in through setBackground
	 * and belongs to the caller's own image array.
	 */
	private String backgroundName;

	/**
	 * True when less than one default-font line fits under the panel. Stages then shorten their
	 * lists and text boxes, and the path stage shrinks its question box.
	 */
	private boolean compactLayout;

	private int canvasWidth;

	private int canvasHeight;

	private int footerHeight;

	private int statusBarY;

	/**
	 * Top edge of the 176 x 176 play area in canvas coordinates; every offsetY value is relative
	 * to it.
	 */
	private int panelTop;

	private int panelBottom;

	/**
	 * Left edge of the play area. It is (width - 176) / 2, so it is negative on canvases narrower
	 * than 176.
	 */
	private int panelLeft;

	private int panelRight;

	/**
	 * Centre of the whole canvas, used by drawCenteredImage for the splash images; panelCenterX
	 * and panelCenterY are the centre of the play area.
	 */
	int centerX;

	int centerY;

	/**
	 * Panel-relative x of two anchor points: entry 0 is the origin of the about and instructions
	 * text boxes, entry 1 the title label position. computePositions adds panelLeft to build
	 * layoutX.
	 */
	private static final int[] layoutOffsetsX = {17, 41};

	private static final int[] layoutOffsetsY = {53, 26};

	/**
	 * Size of the about and instructions text boxes, in the same units as all panel offsets, since
	 * scaleWidth and scaleHeight return their argument.
	 */
	static final int[] textBoxWidths = {scaleWidth(140)};

	static final int[] textBoxHeights = {scaleHeight(105)};

	int[] layoutX = new int[layoutOffsetsX.length];

	int[] layoutY = new int[layoutOffsetsY.length];

	/**
	 * Each NameCount names a strip image and its frame count for ImageCache.createStrips; this
	 * ten-frame strip draws the two digits of the quiz clock.
	 */
	static final NameCount CLOCK_DIGITS = new NameCount("al", 10);

	/**
	 * Group g covers the records whose prices have g + 1 digits, the layout findRecordStart relies
	 * on. Records within a group are expected in ascending price order, because findRecordStart
	 * searches them by halving.
	 */
	private short[] groupStarts;

	/**
	 * Number of records in each price group; with groupStarts it gives the record range of a
	 * group.
	 */
	private short[] groupCounts;

	/**
	 * Name and description of every record, stored back to back; recordOffsets gives the slice
	 * that belongs to each record.
	 */
	private byte[] recordBytes;

	/**
	 * Price of each record, indexed by record number.
	 */
	private int[] recordPrices;

	/**
	 * Byte offsets into recordBytes, one per record plus one that marks the end of the last
	 * record.
	 */
	private short[] recordOffsets;

	/**
	 * A permutation of all record numbers. Slots below handedOut hold the records handed out since
	 * the last wrap, so later picks, which start their search at handedOut, favour the others.
	 */
	private short[] shuffledRecords;

	/**
	 * Next slot of shuffledRecords to receive a handed-out record. It wraps to 0 once every record
	 * has been taken.
	 */
	private int handedOut;

	private String pendingName;

	private ScrollableText mainMenu;

	private Image[] menuImages;

	private static final String[] menuImageKeys = {"md"};

	private TextLabel[] menuElements;

	private ShopItem[] menuItems;

	private Font listFont;

	private int listScroll;

	/**
	 * Text of the two soft keys: slot 0 is drawn at the bottom left of the canvas and slot 1 at
	 * the bottom right.
	 */
	private String[] softKeyLabels = new String[2];

	/**
	 * Action code of each soft-key slot, read by handleKeyResult when the key is pressed; 0 means
	 * the slot is empty.
	 */
	private int[] softKeyCodes = new int[2];

	/**
	 * Text for the instructions screen. Each stage sets it through setPendingText, so screen 40
	 * opened from the pause menu explains the stage being played.
	 */
	private String rulesText;

	/**
	 * First record of the hiscores store. loadScores reads it back but does not check its
	 * contents.
	 */
	private static final byte[] recordHeader = {1, 0};

	/**
	 * Default tables: row 0 is the single-player table and row 1 the multiplayer one, the same
	 * table numbers finishGame chooses from count.
	 */
	private static final int[][] defaultScores = {{19650, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000},
			{25300, 22500, 20000, 17500, 15000, 12500, 10000, 7500, 5000, 2500}};

	/**
	 * Scores per table, highest first; insertScore keeps that order when it adds a score.
	 */
	int[][] highScores;

	String[][] highScoreNames;

	/**
	 * Set whenever a table changes. writeScores writes only while it is set and clears it after a
	 * complete write.
	 */
	private boolean scoresDirty = false;

	/**
	 * Digit strips for bids: index 0 while a bid is being typed (states 0 to 2), index 1 when a
	 * price is revealed.
	 */
	private ImageStrip[] digitStrips;

	/**
	 * 30 for the bidding round and 31 for the showcase. It selects the prize range, the layout,
	 * the number of bidders and the result rules.
	 */
	private int mode;

	/**
	 * Bid-screen state: 0 prompt, 1 order choice, 2 entry, 3 no winner in bidding, 4 one winner, 5
	 * tie, 6 no winner in the showcase, 7 to 12 price reveals, 13 swap choice.
	 */
	private int state;

	/**
	 * True only at the start of a showcase. The first key in state 0 then leads to the order
	 * choice in state 1 instead of bid entry, and state 13 clears it again.
	 */
	private boolean canPass;

	private Image[] bidImages;

	private String[] bidImageKeys;

	private int animFrame;

	private int introTimer;

	private ShopItem[] prizes;

	private int prizeIndex;

	/**
	 * Per bidder, the index into prizes of the item that bidder bid on.
	 */
	private int[] bidPrizes;

	private DigitField bidField;

	/**
	 * Slot number of each bidder: the two top scorers in the showcase, every slot in order in
	 * bidding. keepWinners shrinks it to the winners.
	 */
	private int[] bidders;

	private int[] bids;

	private String[] bidderNames;

	/**
	 * Index into bidders of the bidder who is entering now, not a slot number.
	 */
	private int currentBidder;

	/**
	 * Index into bidders of the single winner, or -1. keepWinners turns it into an index of the
	 * shrunk arrays.
	 */
	private int winningBidder;

	/**
	 * Indexes into bidders of everyone sharing the best result; an empty array before any result.
	 */
	private int[] winningBidders;

	/**
	 * Points won by each bidder, indexed like bidders.
	 */
	private int[] winnings;

	/**
	 * Set when a showcase winner comes within 250 of the price and so wins the prices of both
	 * prizes.
	 */
	private boolean bothPrizes;

	static final NameCount TOKEN_FRAMES = new NameCount("bk", 3);

	static final NameCount PATH_MARKERS = new NameCount("bl", 5);

	static final NameCount BASKETS = new NameCount("fj", 5);

	static final NameCount WHEEL_CARDS_A = new NameCount("hh", 2);

	static final NameCount WHEEL_CARDS_B = new NameCount("hj", 2);

	static final NameCount PRIMARY_DIGITS = new NameCount("hf", 10);

	static final NameCount SECONDARY_DIGITS = new NameCount("hg", 10);

	static final NameCount WHEEL_FRAME = new NameCount("hi", 4);

	/**
	 * Name and description of the current prize, shown in a scrollable box.
	 */
	private ScrollableText prizeText;

	/**
	 * Name of the current bidder; it is only updated and painted in mode 30.
	 */
	private TextLabel bidderLabel;

	private int soundRow;

	private int resetRow;

	private int instructionsRow;

	private int quitRow;

	/**
	 * Number of rows on the options screen: 2 for screen 5 and 3 for screen 41.
	 */
	private int menuRowCount;

	private static final byte[] optionsMarker = {1, 0};

	/**
	 * Row selected in the quit confirmation: 0 quits to the main menu, 1 stays.
	 */
	private int quitChoice;

	private static final String[] quitChoices = {StringTable.getString(12), StringTable.getString(13)};

	private String[] menuLabels;

	/**
	 * Kind of each options row: 0 is a two-choice toggle, 1 an action row.
	 */
	private int[] menuKinds;

	/**
	 * Saved options. Index 0 is the toggle the sound calls test for 1 before they request a stop,
	 * and index 1 is read by submitAnswer. loadOptions fills in the defaults 1 and 0 first.
	 */
	public int[] optionValues;

	private int menuCursor;

	/**
	 * Pending value of the toggle row under the cursor. Flipping it also stores it in
	 * optionValues[0] when that row is the sound row.
	 */
	private int optionValue;

	private boolean confirmingQuit;

	/**
	 * Ticks left before a pending reset or close is carried out.
	 */
	private int delay;

	private boolean resetPending;

	private boolean closePending;

	/**
	 * Set when the toggle changes, so closeOptionsMenu writes the options back.
	 */
	private boolean optionsDirty;

	private Font highlightFont;

	private int tickCount;

	/**
	 * Paints left for message 111 after a reset; drawOptionsMenu counts it down and a FIRE press
	 * cuts it short.
	 */
	private int messageTimer;

	/**
	 * Splash image keys shown in order; splashDurations (in milliseconds) and splashColors are
	 * parallel to it.
	 */
	private static final String[] splashNames = {"sd", "sa", "sb", "sc"};

	private static final int[] splashDurations = {2000, 2000, 2000, 3000};

	private static final int[] splashColors = {0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00000000};

	private String splashName;

	private Image splashImage;

	private int splashIndex;

	/**
	 * Milliseconds left for the current splash image.
	 */
	private int splashTimer;

	private int splashColor = 0;

	private int mainMenuTicks = 0;

	/**
	 * Entry 0 starts a one-player game (count 1) and entry 1 a game of up to four slots (count 4),
	 * as handleNewGameKey sets.
	 */
	private static final String[] playerModeNames = {StringTable.getString(58),
			StringTable.getString(59)};

	private WrappedText aboutText;

	private int aboutTicks;

	/**
	 * Two seconds in ticks: 2000 / 66 is 30 in integer division.
	 */
	private static final long scrollDelay = fromScaledTicks(2000);

	/**
	 * A highlight list whose only entry, -1, matches no row index.
	 */
	private static final int[] noSelection = {-1};

	/**
	 * Pixels the high-score lists have scrolled up. It is set to minus the box height so the lists
	 * come back in from below.
	 */
	private int scrollPos;

	private Font highScoreFont;

	/**
	 * Rank entered by each slot in the last game, -1 where none was entered; drawTextList
	 * highlights these rows.
	 */
	private int[] highlightedRanks;

	/**
	 * 0 for no highlight, 1 for the first list and 2 for the second.
	 */
	private int highlightedTable = 0;

	private static final String[] yesNoNames = {StringTable.getString(12), StringTable.getString(13)};

	private int exitConfirmTicks;

	int editMode;

	Form editForm;

	TextField nameField;

	Command okCommand;

	Command backCommand;

	/**
	 * True when count is not 1. The selection screen then offers four slots, a counter row and a
	 * minimum of two players.
	 */
	boolean multiplayerMode;

	boolean editConfirmed;

	String[] editLabels;

	int hoverIndex = -1;

	int editSelection = -1;

	int editAnchor = -1;

	String[] choiceLabels;

	boolean[] choiceFlags;

	int choiceCount;

	boolean choiceChanged;

	/**
	 * Number of player slots on the selection screen: 4 in multiplayer mode, else 1.
	 */
	int slotCount;

	int valueX;

	/**
	 * Ticks since the stage result opened. Text is revealed at 15, 30 and 45, and multiplayer
	 * shows the ranking after 60.
	 */
	private int revealTicks;

	/**
	 * Ticks since the game result opened. Lines are revealed at 15 and 30, and 55 switches to the
	 * unlock or no-entry message.
	 */
	private int scoreTicks;

	private WrappedText textBox;

	private int maxLen;

	private WrappedText infoBox;

	private boolean infoVisible;

	private static final String[] playImageKeys = {"ba", "bb", "bm", "bn"};

	private static final NameCount[] playStyles = {TOKEN_FRAMES, PATH_MARKERS};

	private Image[] pathImages;

	private ImageStrip[] playSprites;

	private int playFrame;

	/**
	 * The three items of the path stage, each with a two-digit price.
	 */
	private ShopItem[] rows;

	/**
	 * Index into rows of the item being guessed.
	 */
	private int rowIndex;

	/**
	 * Two-digit entry field for the path-stage guess.
	 */
	private DigitField guessField;

	/**
	 * Index into pointX and pointY where the token stands, from 0 to 55.
	 */
	private int tokenPosition;

	/**
	 * Point the token moves toward: the sum of the guess errors so far, capped at 51, and moved on
	 * to 55 once the token reaches 51.
	 */
	private int tokenGoal;

	/**
	 * Ticks left before the token takes its next step.
	 */
	private int tokenDelay;

	private int stepCount;

	private int stepTimer;

	private int[] pathX;

	private int[] pathY;

	private ScrollableText playMenu;

	private int playScore;

	private int playBest;

	private int playLevel = 1;

	private int playTimer;

	private String[] playTexts;

	private static final String[] codeImageKeys = {"da", "db", "dc", "dd", "df"};

	private Image[] codeImages;

	private int codeFrame;

	/**
	 * Two characters of the low bound of the budget range, shown in hundreds.
	 */
	private char[] lowDigits;

	/**
	 * Lowest total that scores in the budget stage.
	 */
	private int targetLow;

	/**
	 * Four digits of the last purchase total, right-aligned and padded with zeros.
	 */
	private char[] totalDigits;

	private int entryLength;

	private char[] targetDigits;

	/**
	 * One two-digit quantity field per listed item, indexed by cursorRow.
	 */
	private DigitField[] quantityFields;

	/**
	 * Value of the current row's quantity field while a quantity is typed.
	 */
	private int enteredQuantity;

	/**
	 * Set when the budget stage is lost; tickBudgetStage commits the score only after every timer
	 * has drained.
	 */
	private boolean failFlag;

	/**
	 * Set when the last item is bought and some purchase total has hit the range.
	 */
	private boolean successFlag;

	/**
	 * True once any purchase total has fallen within the target range; it is never cleared during
	 * the stage.
	 */
	private boolean rangeHit;

	/**
	 * Ticks a finished purchase keeps its total on show and blocks input.
	 */
	private int lockTimer;

	/**
	 * Ticks the in-range message stays up after the lock ends.
	 */
	private int inRangeTimer;

	private int penaltyTimer3;

	/**
	 * Set at tick 19, when the slide-in ends and the stage contents start to be drawn.
	 */
	private boolean slideDone;

	/**
	 * True while the cursor moves over the list; false while a quantity is being typed.
	 */
	private boolean browsingList;

	private boolean codeSolved;

	private boolean codeFailed;

	/**
	 * Text of the range goal, shown in the info panel.
	 */
	private String targetText;

	private static final int[] codeColumnsX = {30, 47, 64, 80};

	private static final String[] picksImageKeys = {"ca"};

	private Image[] picksImages;

	/**
	 * Ticks since the picks stage opened; its contents appear at 20.
	 */
	private int picksFrames;

	/**
	 * Three four-character price slots, right-aligned with spaces.
	 */
	private char[][] pickedPrices;

	/**
	 * Slot the next pick fills; it counts down from 2 to 0.
	 */
	private int pickSlot;

	private boolean[] pickFilled;

	/**
	 * Sum of all five listed prices, paid out on a win.
	 */
	private int prizeTotal;

	private int gridTimer;

	/**
	 * Four characters of priceLimit, right-aligned with spaces.
	 */
	private char[] limitDigits;

	/**
	 * Highest sum the three picks may reach.
	 */
	private int priceLimit;

	private boolean loseFlag;

	private boolean winFlag;

	/**
	 * Paints left for the win message; paintPicksStage counts it down, one per paint.
	 */
	private int winTimer;

	private int loseTimer;

	private boolean gridDone;

	private static final String[] quizImageKeys = {"aa", "am", "an", "aq"};

	private static final NameCount[] quizStrips = {CLOCK_DIGITS};

	private Image[] quizImages;

	private ImageStrip[] digitSprites;

	/**
	 * Milliseconds gathered toward the next second of the quiz clock.
	 */
	private int msAccum;

	private int quizFrame;

	/**
	 * The two quiz items, each with a three-digit price.
	 */
	private ShopItem[] questions;

	private int questionIndex;

	/**
	 * Last wrong answer, or -1; drawQuizScreen uses it to show whether that answer was low or
	 * high.
	 */
	private int wrongGuess;

	private DigitField answerField;

	private ScrollableText quizMenu;

	/**
	 * True while the opening or closing text panel is shown. The clock stops and keys go to the
	 * panel.
	 */
	private boolean quizIntro;

	private String[] introTexts;

	/**
	 * Index into introTexts: 0 before the questions, 1 after both are answered.
	 */
	private int introIndex;

	/**
	 * Paints left before the high/low arrow appears after a wrong answer.
	 */
	private int flashTimer;

	private static final String[] orderImageKeys = {
			"ea", "cc", "ec", "ed", "ee"};

	/**
	 * Bonus added on the second, third and fourth correct picks of the order stage, in that order;
	 * their sum is also part of the points offered.
	 */
	private static final int[] scoreIncrements = {250, 500, 750};

	private Image[] orderImages;

	/**
	 * Ticks since the order stage opened. It drives the slide-in and opens the first hint panel at
	 * 25.
	 */
	private int frameCounter;

	private Font resultFont;

	/**
	 * Four score characters, right-aligned with spaces.
	 */
	private char[] scoreCells;

	/**
	 * Points earned so far in the order stage; they are banked or paid out at the end.
	 */
	private int score;

	/**
	 * Digit rows revealed as bonuses are reached: row 2 holds the digits of the first bonus and
	 * row 0 those of the last.
	 */
	private char[][] rowDigits;

	private int rowCount;

	/**
	 * Four entries so that rowRevealed[attemptsLeft] is valid on the first pick, when attemptsLeft
	 * is 3; only entries 0 to 2 have digits to draw.
	 */
	private boolean[] rowRevealed;

	/**
	 * Bonus messages, one per scoreIncrements entry, shown in turn by bonusIndex.
	 */
	private String[] rowLabels;

	private int bonusIndex;

	/**
	 * Price of the last correct pick; a cheaper pick fails the stage.
	 */
	private int previousPrice;

	private boolean gameOver;

	private boolean failed;

	/**
	 * True while the panel offers a choice between picking on and banking the score.
	 */
	private boolean offeringBank;

	private boolean resultPending;

	/**
	 * 0 to pick on, 1 to bank the score and end the stage at once.
	 */
	private int bankChoice;

	/**
	 * Paints left for the success message.
	 */
	private int successFlash;

	/**
	 * Paints left for the failure message.
	 */
	private int failFlash;

	/**
	 * Paints during which the score line is shown instead of the flash messages; it also blocks
	 * input.
	 */
	private int messageFrames;

	/**
	 * Paints left for the bonus message; when it reaches 1 the bank offer opens.
	 */
	private int bonusFrames;

	/**
	 * Number of rows already moved to the top; the next pick is moved to this index.
	 */
	private int picksMade;

	private boolean showingPanel;

	/**
	 * Correct picks so far; it selects the hint text.
	 */
	private int rightPicks;

	private final int[] bonusKeys = {52, 53, 54, 55};

	private static final String[] targetImageKeys = {"fa", "cc", "fi", "fb"};

	private static final NameCount[] basketStrip = {BASKETS};

	/**
	 * Texts of the putt-stage dialogs. Its length, 5, is also the number of correct picks that
	 * ends the ordering phase.
	 */
	private static final int[] dialogTextIds = {42, 43, 44, 45, 46};

	/**
	 * Panel-relative start points indexed by correctPicks, 0 to 5; more correct picks start the
	 * ball further along.
	 */
	private static final int[] startXs = {24, 42, 60, 78, 96, 114};

	private static final int[] startYs = {151, 133, 115, 97, 79, 61};

	private static final int[] markerXs = {62, 81, 98, 116, 134};

	private static final int[] markerYs = {163, 144, 127, 109, 92};

	private Image[] targetImages;

	private ImageStrip[] targetSprites;

	/**
	 * Ticks since the putt stage opened; the start dialog opens at 10.
	 */
	private int animTick;

	/**
	 * Correct picks in ascending price order before the first wrong one.
	 */
	private int correctPicks;

	/**
	 * Row of the last correct pick, or -1 before any.
	 */
	private int lastPick;

	/**
	 * Ticks to wait before the next putt-stage step.
	 */
	private int puttWait;

	private boolean targetHit;

	/**
	 * Missed shots so far; the second miss ends the stage.
	 */
	private int retryCount;

	/**
	 * Putt-stage phase: 0 intro, 1 ordering, 2 moving to the start point, 3 aiming, 4 shot, 5
	 * done.
	 */
	private int animStage;

	private boolean dialogVisible;

	private int dialogChoice;

	private String[] dialogTexts;

	/**
	 * Ball position in panel-relative coordinates; offsetX and offsetY are added when painting.
	 */
	private int ballX;

	private int ballY;

	/**
	 * Aim point in panel-relative coordinates; moveBall moves the ball toward it.
	 */
	private int aimX;

	private int aimY;

	/**
	 * Current sway of the aim, from -8 to 8.
	 */
	private int swayOffset;

	/**
	 * Image keys for the showcase (mode 31): the same roles as for bidding, plus entries 5 and 6,
	 * the separators drawn before the fourth digit in drawDigits.
	 */
	private static final String[] showcaseImageKeys = {"jc", "jd", "jg", "je", "jf", "ja", "jb"};

	/**
	 * Set when a showcase ends in a tie; the stage result then lists both tied players instead of
	 * the active one.
	 */
	private boolean tiedShowcase = false;

	/**
	 * Slots of the tied showcase players, read by paintStageMessage.
	 */
	private int[] tiedSlots;

	private int[] tiedScores;

	private static final String[] slotImageKeys = {"ga", "gc"};

	private static final NameCount[] slotStyles = {PRIMARY_DIGITS, SECONDARY_DIGITS, WHEEL_CARDS_A, WHEEL_CARDS_B, WHEEL_FRAME};

	/**
	 * Ticks between wheel steps, indexed by wheelSpeed / 2, so the wheel slows as wheelSpeed
	 * falls.
	 */
	private static final int[] speedDelays = {5, 4, 4, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};

	/**
	 * Animation frame of the wheel, 0 to 3; on odd frames the values are drawn half a row lower.
	 */
	private int wheelFrame;

	private boolean wheelSpinning;

	/**
	 * Index into wheelValues of the top value drawn.
	 */
	private int wheelIndex;

	/**
	 * Wheel rows visible inside the clip.
	 */
	private static int cellSpan = 5;

	/**
	 * Pixel height of one wheel row.
	 */
	private static int rowHeight = cellSpan + 26;

	private static final NameCount[] bidDigitStrips = {PRIMARY_DIGITS, SECONDARY_DIGITS};

	/**
	 * Ticks until commitScore(true) after a wheel win; -1 when idle.
	 */
	private int closeTimer;

	/**
	 * Ticks until commitScore(false) after a wheel loss; -1 when idle.
	 */
	private int closeDelay;

	/**
	 * True while the wheel rules panel waits for a key.
	 */
	private boolean showingRules;

	/**
	 * True while the target or turn message waits for a key before the turn begins.
	 */
	private boolean awaitingAck;

	/**
	 * True from the press that spins until the roll is reset.
	 */
	private boolean rolling;

	/**
	 * In the spin-again choice, true when the right option, stopping, is selected.
	 */
	private boolean stopSelected;

	/**
	 * True while the player may spin and the wheel steps.
	 */
	private boolean armed;

	/**
	 * True while the player chooses between spinning again and stopping.
	 */
	private boolean offeringSpinAgain;

	private boolean showingWin;

	private boolean showingLose;

	/**
	 * Set once the stopped value has been scored, so paint scores each roll only once.
	 */
	private boolean rollScored;

	/**
	 * True while the tie-break notice waits for a key.
	 */
	private boolean confirming;

	private String[] playerNameList;

	/**
	 * Wheel total of each player in this round.
	 */
	private int[] playerScores;

	/**
	 * Spins each player has taken after the first.
	 */
	private int[] playerHits;

	/**
	 * Slot number of each wheel player, kept when the list shrinks to a tie-break.
	 */
	private int[] playerOrder;

	private int currentPlayer;

	private int playerCount;

	private int turnTimer;

	private boolean spinStarted;

	/**
	 * Ticks after the wheel stops before its value is scored.
	 */
	private int cooldown;

	private boolean wheelStopped;

	/**
	 * Ticks before a press may spin the wheel; the prompt appears when it reaches 0.
	 */
	private int spinCountdown;

	/**
	 * Lowest winning total for a single player, between minTarget and maxTarget in steps of 5.
	 */
	private int wheelTarget;

	/**
	 * Bounds of the single-player wheel target; setupRound maps the share of offered points won
	 * onto this span.
	 */
	private static int minTarget = 20;

	private static int maxTarget = 95;

	private ScrollableText wheelMenu;

	private static final byte[] saveHeader = {1, 0};

	/**
	 * Players in the game: 1 or 4 from the new-game menu, then the checked count once selection is
	 * confirmed.
	 */
	int count = 1;

	/**
	 * Slot that receives stagePoints in commitScore and whose name and score the result screens
	 * show.
	 */
	private int activeSlot;

	/**
	 * Points won in the current stage. setStep clears it and commitScore adds it to the active
	 * slot.
	 */
	private int stagePoints;

	/**
	 * Whether the last game ended by completing every stage.
	 */
	private boolean gameCompleted;

	/**
	 * Points offered by the stages so far; single-player wheel difficulty is based on it.
	 */
	private int pointsOffered;

	/**
	 * Number of slots checked in the last multiplayer game, saved with the names.
	 */
	private int lastPlayerCount = 4;

	/**
	 * Saved names of the four slots.
	 */
	private String[] playerNames = new String[4];

	/**
	 * Game score per slot, cleared by resetSlots.
	 */
	private int[] slotScores = new int[4];

	/**
	 * High-score rank per slot after finishGame, -1 when not entered.
	 */
	private int[] slotRanks = new int[4];

	/**
	 * Set when this game first unlocked the last stage choice, for the result message.
	 */
	private boolean stageUnlocked;

	/**
	 * Stage screens in the order they are played; built by shuffleTurnOrder.
	 */
	private int[] turnOrder;

	/**
	 * Type codes passed to handleKeyPress: 0 for press, 1 for release, and KEY_REPEATED (2) for
	 * repeat. These fields are mutable statics shared by all instances.
	 */
	public static int KEY_PRESSED = 0;
	public static int KEY_RELEASED = 1;
	int roundIndex;

	public static int KEY_REPEATED = 2;
	/**
	 * Random source for shuffleTurnOrder; the other random helpers use the static random.
	 */
	private Random rng = new Random();

	/**
	 * Result of the last stage, passed in through commitScore.
	 */
	private boolean stageWon;

	/**
	 * Step last set by setStep; nextTurn decides from it what follows.
	 */
	private int currentStep;

	/**
	 * Set when names, the player count or the unlock flag change; saveRecords writes only then.
	 */
	private boolean playersDirty = false;
	/**
	 * Saved flag that adds stage 24 to the choices once a first place has been reached.
	 */
	private boolean lastStageUnlocked = false;

	TonePlayer soundPlayer;
	private boolean running;

	/**
	 * Only stores the owner; all setup happens on the worker thread in run.
	 */
	GameCanvas(AppBase app)
	{
		this.app = app;
	}

	/**
	 * Starts a new worker thread on every call.
	 */
	final synchronized void startThread()
	{
		paused = false;
		running = true;
		thread = new Thread(this);
		thread.start();
	}


	/**
	 * Covers the current screen with the pause menu (41) only when nothing is stacked yet and 41
	 * is not already requested. A change half done (currentScreen -1) first sets up its screen, so
	 * that screen is what gets covered. The old screen is torn down at once with pushed = true,
	 * and 41 is set up on the first update after resuming.
	 */
	final synchronized void pauseGame()
	{
		if (history.empty() && requestedScreen != 41)
		{
			if (currentScreen == -1)
				applyPendingState();
			pushState(41);
			applyPendingState();
		}
		paused = true;
	}


	/**
	 * Only clears paused; the pause menu pushed in pauseGame stays until the player leaves it.
	 */
	final void resumeGame()
	{
		paused = false;
	}


	/**
	 * Stage screens for single play; the last one is only offered once lastStageUnlocked is set.
	 */
	private static final int[] soloStages = {20, 21, 22, 23, 24};
	/**
	 * Multiplayer choices for the first stage; one is picked at random.
	 */
	private static final int[] firstStages = {20, 21};
	/**
	 * Multiplayer choices for the second stage; 24 only once unlocked.
	 */
	private static final int[] secondStages = {22, 23, 24};
	/**
	 * Set at the start of each paint. clearScreen clears it, so fillOutsidePanel skips borders
	 * that are already painted.
	 */
	private boolean bordersDirty;
	private Thread thread;
	/**
	 * Worker loop: sets up the layout and saved data, then each frame turns elapsed time into 66
	 * ms ticks, runs update, paints and sleeps for the rest of the frame.
	 */
	public final void run()
	{
		try
		{
			// Fetched first, because update flushes the player on every call.
			soundPlayer = TonePlayer.getInstance();
			setFullScreenMode(true);
			// Computes the panel layout for the full-screen size before anything is painted.
			sizeChanged(getWidth(), getHeight());

			long lastFrameStart = System.currentTimeMillis();
			long tickRemainder = 0L;
			long sleepDebt = 0L;

			gcCounter = 0;

			// Names, scores and options are loaded before the first screen, since setup code and
			// the options screen read them.
			initPlayerNames();

			initScores();

			loadOptions();

			// The splash screen is brought up by the first two updates: one leaves the initial
			// screen 0, the next sets up screen 2.
			setState(2);

			long frameTime;
			while (running)
			{
				long frameStart = System.currentTimeMillis();
				if (paused)
				{
					do
					{
						// Polls every 100 ms until resumed or stopped.
						Thread.sleep(100L);
					}
					while (paused && running);

					// Restarts frame timing so the paused time is not turned into ticks.
					lastFrameStart = System.currentTimeMillis();

					frameTime = 0;
				}
				else
				{

					// A gap longer than 500 ms counts as 500, so a stall yields at most 7 ticks
					// (500 / 66 = 7, with 38 ms carried).
					frameTime = Math.max(Math.min(frameStart - lastFrameStart, 500L), 0L);
					lastFrameStart = frameStart;

					tickRemainder += frameTime;

					// one game tick per 66 ms
					int ticks = (int)(tickRemainder / 66);
					tickRemainder -= ticks * 66;
					// update runs even with 0 ticks, and its per-call counters such as elapsed
					// still advance.
					update(ticks);
				}

				// serviceRepaints waits until paint has run, so every update is followed by one
				// paint.
				repaint();
				serviceRepaints();

				// frameTime is in milliseconds, so a garbage collection runs after about 10
				// seconds of play; collectGarbage resets the counter.
				gcCounter = (int)(gcCounter + frameTime);
				if (gcCounter >= 10000)
					collectGarbage();


				try
				{
					// The sleep is cut by how far the last frame ran past 66 ms plus any carried
					// debt, and never drops below 1 ms. Example: 20 ms of work after a 100 ms
					// frame with no debt leaves 46, sleeps 46 - 34 = 12 and carries 34.
					long remaining = Math.max(0L, 66 - (System.currentTimeMillis() - frameStart));
					long sleepTime = Math.max(1L, Math.min(66, remaining - (sleepDebt + frameTime - 66)));
					sleepDebt = Math.max(0L, remaining - sleepTime);
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{}
			}

			// Reached only after running is cleared: frees the price data and options, and writes
			// the high scores if they changed.
			releasePrices();

			clearOptions();

			saveScores();

			soundPlayer = null;

		}
		catch (Exception e)
		{}
	}

	int gcCounter = 0;
	/**
	 * Shared by randomIndex and randomInRange.
	 */
	static final Random random = new Random();

	/**
	 * Every screen paints inside the 176 x 176 panel clip. Borders and the status line are painted
	 * afterwards over the whole canvas.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			paintCount++;

			bordersDirty = true;

			// Screens draw in panel coordinates; clearScreen and fillOutsidePanel widen the clip
			// to the full canvas themselves.
			g.setClip(panelLeft, panelTop, 176, 176);
			g.setFont(plainFont);

			switch (currentScreen)
			{
				case 1:
					drawGoodbye(g);
					break;
				case 2:
					drawSplash(g);
					break;
				case 3:
					drawMainMenu(g);
					break;
				case 4:
					drawNewGameMenu(g);
					break;
				case 41:
					drawOptionsMenu(g);
					break;
				case 7:
					drawAbout(g);
					break;
				case 9:
					drawExitConfirm(g);
					break;
				case 10:
					paintCheckList(g);
					break;
				case 12:
					paintGetReady(g);
					break;
				case 13:
					paintStageResult(g);
					break;
				case 14:
					paintGameResult(g);
					break;
				case 20:
					paintPathStage(g);
					break;
				case 21:
					paintBudgetStage(g);
					break;
				case 22:
					paintPicksStage(g);
					break;
				case 23:
					drawQuizScreen(g);
					break;
				case 24:
					paintOrderStage(g);
					break;
				case 25:
					paintPuttStage(g);
					break;
				case 30:
					paintBidding(g);
					break;
				case 31:
					paintShowcase(g);
					break;
				case 32:
					paintWheel(g);
					break;
				case 40:
					paintInstructions(g);
					break;
				case 5:
					drawOptionsMenu(g);
					break;
				case 6:
					paintInstructions(g);
					break;
				case 8:
					drawHighScores(g);
					break;
			}
			// Runs even while currentScreen is -1 between screens.
			fillOutsidePanel(g);
			drawStatusLine(g);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Only the name editor of screen 10 uses commands; synchronized like the key and update paths.
	 */
	public final synchronized void commandAction(Command command, Displayable displayable)
	{
		try
		{
			switch (currentScreen)
			{
				case 10:
					handleEditorCommand(command);
					break;
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Synchronized with key handling. Each call carries out at most one half of a pending screen
	 * change and then ticks the current screen once.
	 */
	private synchronized void update(int ticks)
	{
		if (paused) return;

		// Counts ticks, not calls, so widget animations and the quiz blink follow real time.
		blinkCounter += ticks;

		elapsed++;

		try
		{
			soundPlayer.flush();

			// While a change is half done, currentScreen is -1 and the switch below runs no
			// screen.
			applyPendingState();

			switch (currentScreen)
			{
				case 3:
					advanceMainMenu();
					break;
				case 5:
					tickOptionsMenu();
					break;
				case 41:
					tickOptionsMenu();
					break;
				case 7:
					advanceAbout(ticks);
					break;
				case 9:
					advanceExitConfirm();
					break;
				case 20:
					tickPathStage(ticks);
					break;
				case 14:
					advanceGameResult(ticks);
					break;
				case 12:
					tickGetReady(ticks);
					break;
				case 13:
					advanceStageResult();
					break;
				case 21:
					tickBudgetStage(ticks);
					break;
				case 22:
					tickPicksStage(ticks);
					break;
				case 23:
					tickCountdown(ticks);
					break;
				case 24:
					tickOrderStage(ticks);
					break;
				case 2:
					updateSplashTimer(ticks);
					break;
				case 25:
					tickPuttStage(ticks);
					break;
				case 30:
					tickBidding(ticks);
					break;
				case 31:
					tickShowcase(ticks);
					break;
				case 32:
					tickWheel();
					break;
				// Screen 1 exits on the first update after it is set up, so the goodbye text is
				// painted at least once before shutdown.
				case 1:
					exitApp();
					break;
				case 8:
					scrollHighScores(ticks);
					break;
			}
		}
		catch (Exception e)
		{}
	}

    private int anchorY;
    private int bottomEdge;
    /**
     * Centre of the play area in canvas coordinates.
     */
    int panelCenterX;
    int panelCenterY; 
	/**
	 * blinkCounter at the last markTick; widget times count from it.
	 */
	private int widgetStart;
    /**
     * Rows of the current menu; null entries leave a gap and are skipped by the cursor.
     */
    String[] menuNames;  
    /**
     * Font of the menu heading; showMenu sets it bold and openExitConfirm plain.
     */
    private Font currentFont;                  
	
	static final NameCount taskSet = new NameCount( "al", 10 );
    static final NameCount dynamicSet = new NameCount( "bl", 5 );
    static final NameCount FADE_OUT = new NameCount( "hh", 2 );
    static final NameCount weatherSet = new NameCount( "hj", 2 );
    static final NameCount starSet = new NameCount( "hf", 10 );
    static final NameCount plantSet = new NameCount( "hg", 10 ); 	  
	
	
    /**
     * Text last given to setPanelTitle, so that repeating the same text does not reset the panel.
     */
    private String infoPanelText;
    private ScrollableText infoPanel;
    private Image[] infoPanelImages;
    

    private static final String[] infoPanelImageKeys = { "md" };
    

    /**
     * One label per shop row, laid out top to bottom by setShopItems.
     */
    private TextLabel[] itemRows;         
	private ShopItem[] shopItems;                  
    private Font labelFont;         
    /**
     * Colour of chosen rows and of their overlay text.
     */
    private int labelColor;
    
    protected final void sizeChanged( int w, int h )
    {
        canvasWidth = w;
        canvasHeight = h;
        
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        final int minY = 0;
         
        // the play area is 176x176, centred on the canvas and leaving room for a status line below
        panelTop = Math.max( minY, Math.min( (canvasHeight-176) >> 1, (canvasHeight-176 - /*status text height*/defaultFont.getHeight()) ) );
        // Example on a 176 x 208 canvas with a 16 px font: panelTop is min(16, 208 - 176 - 16 =
        // 16) = 16, panelBottom is 192, and 208 - 192 = 16 is not below 16, so compactLayout is
        // false.
        panelBottom = panelTop + 176;     
        
        // Negative when the canvas is narrower than 176, which moves the panel partly off screen.
        panelLeft = (canvasWidth-176) >> 1;
        panelRight = panelLeft + 176;
        
        panelCenterX = panelLeft + 88;
        panelCenterY = panelTop + 88;
        
        // Compact when the space below the panel is shorter than one status line.
        compactLayout = (h - panelBottom) < defaultFont.getHeight();  
        
        // Column and row positions depend on panelLeft and panelTop, so they must be recomputed after
        // every size change.
        computePositions();
    }
    
	
	/**
	 * Converts ticks to milliseconds at 66 ms per tick: 3 ticks give 198.
	 */
	private static long toScaledTicks( final int ticks )
	{ 
		return ticks * 66;    // ~15 FPS
    }
	
	/**
	 * Milliseconds to ticks, rounding down: 2000 gives 30.
	 */
	private static long  fromScaledTicks( final int ticks )
	{
		return ticks / 66;
	}
	
	
    /**
     * Fills the whole canvas and clears bordersDirty, so fillOutsidePanel does not paint the
     * borders again in this paint.
     */
    private void clearScreen( Graphics g, int color )
    {		
	  g.setClip(0,0,canvasWidth, canvasHeight);
	  g.setColor( color );
	  g.fillRect( 0, 0, canvasWidth, canvasHeight );
	  
	  bordersDirty = false;
	 }
    
    /**
     * Fills only the play area; the borders are left to fillOutsidePanel.
     */
    private void fillPanel( Graphics g, int color )
    {	    	
	  g.setColor( color );
	  g.fillRect( panelLeft, panelTop, 176, 176 );
    }	
    
    
    private void fillOutsidePanel( Graphics g )
    {
		// Borders are repainted only while bordersDirty. clearScreen resets the flag after painting the
		// whole canvas.
		if (bordersDirty) 
		{      
            g.setClip(0,0,canvasWidth, canvasHeight);
                	  
            g.setColor(BLACK);     
        
            // top
            final int fullWidth =canvasWidth, topHeight = panelTop, bandX = 0;
            // Each band is drawn only when it has a positive size, so a canvas exactly 176 wide
            // gets no side bands.
            if ( fullWidth > 0  && topHeight > 0 )
    		  g.fillRect( bandX, 0, fullWidth, topHeight ); 
                	      
            // bottom    
            final int bottomHeight = canvasHeight-panelBottom;		          
            
            if ( fullWidth > 0 && bottomHeight > 0 )
                g.fillRect( bandX, panelBottom, fullWidth, bottomHeight ); 
          
            // left
            final int leftWidth = panelLeft, fullHeight = canvasHeight, leftX = 0;
            if ( leftWidth > 0 && fullHeight > 0 )
    		  g.fillRect( leftX, 0, leftWidth, fullHeight );      
            
            // right
            int rightWidth = canvasWidth - panelRight;		          
            if (rightWidth > 0 && fullHeight > 0)
                g.fillRect( panelRight, 0, rightWidth, fullHeight ); 
        }
    }
    
	/**
	 * Rebuilds layoutX and layoutY from the panel-relative offsets; sizeChanged calls it after
	 * moving the panel.
	 */
	private void computePositions() 
	{
		for ( int i = 0;  i < layoutOffsetsX.length;   i++ ) layoutX[i] = offsetX( layoutOffsetsX[i] );

		for ( int i = 0;  i < layoutOffsetsY.length;   i++ ) layoutY[i] = offsetY( layoutOffsetsY[i] );
	}
    
    private int offsetX( int base ) {
        return panelLeft + base;
    }
    
    private int offsetY( int base ) { 
        return panelTop + base;
    }
    
    /**
     * Returns its argument: every layout number is already in 176 x 176 panel units.
     */
    private static int scaleWidth( int width ) {
        return width;
    }
    
    private static int scaleHeight( int height ) {
        return height;
    }
    
    /**
     * Anchor 3 is HCENTER | VCENTER, at the canvas centre.
     */
    private void drawCenteredImage( Graphics g, Image image )
    {     
          g.drawImage( image, centerX, centerY, 3 );
    }
    
    /**
     * Same anchor, at the centre of the play area.
     */
    private void drawPanelImage( Graphics g, Image image )
    {
    	g.drawImage( image, panelCenterX, panelCenterY, 3 );
    }
    
    /**
     * Fills the play area, then draws the background image centred on it if one is set.
     */
    private void drawBackground( Graphics g, int color )
    {
        fillPanel(  g, color );
        
    	if( background != null )
    		drawPanelImage( g, background );      	
    }
	
    /**
     * Only a background loaded by name goes back to ImageCache; one set directly is just dropped.
     */
    private void releaseBackground()
    {
        background = null; 
        
        if ( backgroundName != null ) 
        {
            ImageCache.releaseImage( backgroundName );
            backgroundName = null;
        }
    }
    
    /**
     * For images the caller owns, such as an entry of a stage's image array; any named background
     * loaded before is released.
     */
    private void setBackground( Image image )
    {        
        if ( image != background )
        {                
            releaseBackground();    
            background = image;
        }
    }
    
    /**
     * Names are compared by reference, so passing the same literal again keeps the cached image
     * without reloading.
     */
    private void loadBackground( String name )
    {        
        if ( name != backgroundName )
        {                
            releaseBackground();    
            if ( name != null )
            {
                background = ImageCache.getImage( name );
                backgroundName = name;
            }
        }
    }
    
	private void addWidget( MovingSprite delta ) 
	{
        widgetList.addElement( delta );   
	}
	
	/**
	 * Starts the widget clock at the current blinkCounter; labels added afterwards count their
	 * startTime from here.
	 */
	private void markTick() 
	{
		widgetStart = blinkCounter;
	}
	
	private void disposeWidgets() 
	{
		final int loopSize = widgetList.size();
			
		for ( int i = 0;  i < loopSize;  i++ )
		{
			(  (MovingSprite)  widgetList.elementAt( i )  ).release();
		}
			
		widgetList.removeAllElements();   
	}
	
	/**
	 * Widgets get the ticks since markTick, so their positions depend on elapsed time rather than
	 * on the number of paints.
	 */
	private void paintWidgets( Graphics g ) 
	{
		drawBackground( g, BLACK );
			
		final int delta = blinkCounter - widgetStart;
		
		final int loopSize = widgetList.size();
		
		for ( int i = 0;  i < loopSize;  i++ )	((MovingSprite) widgetList.elementAt( i )).advanceAndPaint( g, delta );                              
			
	}
	
	private void addLabel( String imageName, int x, int y, int startTime, int anchor, int startOffset, int overshoot, int steps )
    {
        // The label starts startOffset to the right of x, moves to x + overshoot with the given steps,
        // then settles at x.
        final MovingSprite m = new ImageSprite( imageName,  x + startOffset,  y,  startTime,  anchor );
        // With startOffset 100, overshoot -5 and steps 6, as openMainMenu passes, the label moves
        // from x + 100 to x - 5 in 6 steps, then to x. All zeros place it at x at once.
        m.addStep( x + overshoot, y, steps );
        m.addStep( x, y, 1 );
        addWidget( m );
    }

    /**
     * Text version of addLabel, with the same path: start at the offset, move to the overshoot
     * over steps, then rest at x.
     */
    private void addStyledLabel( String text, Font font, int color, int x, int y, int startTime, int anchor, int startOffset, int overshoot, int steps )
    {
        final MovingSprite s = new TextItem( text, font, color, x + startOffset, y, startTime, anchor );
        s.addStep( x + overshoot, y, steps );
        s.addStep( x, y, 1 );
        addWidget( s );
    }

    /**
     * keepSelection true leaves menuSelection as restored from history; false starts at selected.
     * The default prompt goes into soft-key slot 0.
     */
    private void showMenu( String title, String heading, String[] labels, boolean keepSelection, int selected )
	{	
		loadBackground( title );	
		this.menuHeading = heading;
		this.menuNames = labels; 
		if ( !keepSelection )
			this.menuSelection = selected; 
		this.currentFont = boldFont;
        
        showMessage( StringTable.getString( 118 ) );
    }

    /**
     * Releases the named background along with the menu rows.
     */
    private void clearMenu() 
	{
		this.menuNames = null;
		this.menuHeading = null;   		 
		setBackground( null );  	
	}

    private void paintMenu( Graphics g )
	{				
		// A new WrappedText each paint, so a changed heading shows at once.
		final WrappedText  heading = new WrappedText( offsetX(10), offsetY(50), scaleWidth(150), scaleHeight(80), currentFont, WHITE );
        heading.setText( menuHeading );                        
        
	    final int lineHeight = lineHeight();
        
        final int totalHeight = lineHeight*menuNames.length + heading.getContentHeight() + (menuHeading != null ? lineHeight : 0);
        // The heading and the rows together are centred on panel y 93.
        heading.top = offsetY(93) - (totalHeight >> 1);
        
        if ( menuHeading != null )
            heading.paint( g );       

		g.setFont( plainFont );
        
		int menuY = heading.top + heading.getContentHeight() + (menuHeading != null ? lineHeight : 0); 
		paintMenuItems(g, menuY, lineHeight);
        
	} 
	
	private void paintMenuItems( Graphics g, int menuY, int lineHeight)
	{			
		for ( int i = 0;  i < menuNames.length;  i++,  menuY += lineHeight ){
			if( menuNames[ i ] != null )
			{    
				// The selected row is drawn in scoreFont and YELLOW, the rest in plainFont and
				// WHITE.
				g.setFont(  i != menuSelection ?  plainFont  : scoreFont );
				g.setColor(  i != menuSelection ?  WHITE : YELLOW );
						
				g.drawString( menuNames[ i ], panelCenterX, menuY, 17 );     // 1|16
			}
		}	
    }
    
    // Returns true when an option was chosen
    private boolean handleKey( int action, int type )
	{	  
        // Navigation keys only act in the KEY_PRESSED mode, and never with an empty list. UP and
        // DOWN return false; only FIRE on a non-null entry returns true.
        if( type == KEY_PRESSED  &&  menuNames.length > 0 ) 
        {            
            switch ( action )
            {
				case Canvas.UP: 
			   
				// The walk stops when it comes back to the start row, so a list of only null rows
				// does not loop forever. Example: rows {A, null, C} with C selected: UP lands on
				// the null row 1 and goes on to row 0.
				final int startUp = Math.min( menuSelection,  menuNames.length-1 );
					  
					do
					{   
						if ( menuSelection-- <= 0 )                             
							menuSelection = menuNames.length - 1;                        
					}
					while (  menuNames[ menuSelection ] == null  &&  menuSelection != startUp
					);

				return false; 			   
			   
				case Canvas.DOWN:
			   
				// Same guard for the downward walk: from row 2 of {A, null, C}, DOWN wraps to row
				// 0, which is not null.
				final int startDown = Math.min( menuSelection,  menuNames.length - 1 );
					  
				do
				{   
					if ( ++menuSelection >= menuNames.length )          
						 menuSelection = 0;
				}
				while ( menuNames[ menuSelection ] == null  &&  menuSelection != startDown );

				return false; 
			   
				case Canvas.FIRE: // confirm current selection

                    // The bounds check covers a selection left past the end of a shorter list.
                    return ( menuSelection < menuNames.length  &&
                        menuNames[ menuSelection ] != null ); 
			   
				default:
					break;
                }            
        }    
		return false;
	}
	
	
	/**
	 * Clamps menuSelection into the list and walks upward, wrapping at the top, to the nearest
	 * non-null row. If every row is null it stops where it started.
	 */
	private void selectFirstEnabled()
	{
		if ( menuNames != null  &&  menuNames.length > 0 )
		{
			final int start = Math.min( menuSelection,  menuNames.length - 1 );
			
			menuSelection = Math.min( menuSelection, menuNames.length-1 );
			menuSelection = Math.max( menuSelection, 0 );
			
			do
			{
				if( menuNames[ menuSelection ] != null )
				{
					break;
				} 
				
				if ( menuSelection-- <= 0 )
					 menuSelection = menuNames.length-1;
			}
			while ( menuSelection != start );
		}	  
		
	}
	
     /**
      * Scales a 31-bit non-negative random value into 0 to n - 1 as (x * n) >> 31. Example: x =
      * 2^30 with n = 10 gives 5. n must be positive.
      */
     private static int randomBelow(Random r, int n) 
    {
        long x = r.nextInt() & 0x7FFFFFFF;
        return (int) ((x*n) >> 31);
    }
       
    private static int randomIndex( int range ){
        return randomBelow (random, range );
    }
    
    /**
     * Inclusive at both ends: randomInRange(-8, 8) returns one of 17 values.
     */
    private static int randomInRange( int min, int max ){
        return min + randomBelow (random, max-min+1 );
    }
    
    /**
     * Integers are stored as decimal text records and parsed back by readInt.
     */
    private static void writeInt( RecordStore recordstore, int i)
    	throws RecordStoreException
    	{
    	String s = Integer.toString( i );
    	writeString( recordstore, s );
    }
    
    private static void writeString( RecordStore recordstore, String s)
    	throws RecordStoreException{
    	// getBytes here and new String in readString both use the platform default encoding, so
    	// names round-trip on the same device.
    	byte bytes[] = s.getBytes();
    	recordstore.addRecord(bytes, 0, bytes.length);
    }
    
    /**
     * One byte, 1 for true and 0 for false.
     */
    private static void writeBoolean( RecordStore recordstore, boolean b)
    	throws RecordStoreException{
    	byte bytes[] = new byte[1];
    	bytes[0] = b ? (byte)1 : (byte)0;
    	recordstore.addRecord(bytes, 0, bytes.length);
    }
    
    /**
     * A record with no data reads as 0.
     */
    private static int readInt( RecordStore recordstore, int i)
    	throws RecordStoreException{
    	String s = readString( recordstore, i );
    	return s == null ? 0 : Integer.parseInt( s );
    }
    
    private static String readString( RecordStore recordstore, int i) 
    	throws RecordStoreException{
    	byte bytes[] = recordstore.getRecord(i);
		if ( bytes != null )
		{
			return new String( bytes );
		}
		return null;
    }
    
    /**
     * Any non-zero first byte reads as true.
     */
    private static boolean readBoolean( RecordStore recordstore, int i)
    	throws RecordStoreException{
    	byte bytes[] = recordstore.getRecord(i);
    	return bytes[0] != 0;
    }
    
    
    static void drawTriangle(
        Graphics g,
        int x1, int y1,
        int x2, int y2,
        int x3, int y3 )
    {
        // Filled first and then outlined along its three edges.
        g.fillTriangle( x1, y1, x2, y2, x3, y3 );
        g.drawLine( x1, y1, x2, y2 );
        g.drawLine( x2, y2, x3, y3 );
        g.drawLine( x3, y3, x1, y1 );
    }
	
//----------------------------------------------------------------------------- 

	private int lineHeight() { 
    	return measureFontHeight( plainFont );
    }
	
	private static int measureFontHeight( Font font ){
		return font.getHeight();
	}

	
	/**
	 * Resets gcCounter, so the periodic collection in run starts its 10-second count again.
	 */
	private void collectGarbage()
	{
		final Runtime rt = Runtime.getRuntime();
		rt.gc();
		
		gcCounter = 0;
	}
	
//----------------------------------------------------------------------------
    
    private void loadPrices()
    {         
        if ( groupStarts == null )
        {
        	try
			{
				InputStream is; 
	    	
            	// A missing file raises a RuntimeException, which the catch in the calling update
            	// or key handler swallows.
            	if (  (is = getClass().getResourceAsStream("prices.dat")) == null  )
                	throw new RuntimeException( "Error opening prices.dat" );
				
				DataInputStream  dis = new DataInputStream( is );  
				
				// header, not used
		        dis.readFully( new byte[ 8 ] );			      
		        // A short after the header is skipped as well.
		        dis.readShort();    
		        
		        // Group counts follow, one short per group.
		        final int numGroups = dis.readShort();
		        groupStarts = new short[ numGroups ];    
		        groupCounts = new short[ numGroups ]; 				
					
				short addedRecords = 0;
					
				for(  int i = 0;  i < numGroups;  i++  ) 
				{				
					final short c; 
						
					// groupStarts[g] is the first record index of group g and groupCounts[g] its count.
					// Example: counts 3 and 5 give groupStarts = {0, 3} and 8 records.
					groupCounts[i] = ( c = dis.readShort()); 
					groupStarts[i] = addedRecords;
								
					addedRecords += c;								
				}	
					
				// Prices are ints stored in record order.
				recordPrices = new int[ addedRecords ];   	     
					
				for ( int i = 0;  i < addedRecords;  i++ ) 
					recordPrices[i] = dis.readInt();		
										    
				// One extra slot so the length of record i is always recordOffsets[i+1] -
				// recordOffsets[i], the last record included.
				recordOffsets = new short[ addedRecords + 1 ]; 
				   
				short bufferSize = 0;
				recordOffsets[ 0 ] = bufferSize;
					
				// Record lengths are shorts summed into a short, so the record bytes must total
				// less than 32768.
				for ( int i = 0;  i < addedRecords;  i++ )    
					recordOffsets[ i + 1 ] = (bufferSize += dis.readShort());	
					
				recordBytes = new byte[ bufferSize ];
		        
		        // The rest of the stream is the record bytes.
		        dis.readFully( recordBytes );
		        dis.close();
		        
				final int nmax =  addedRecords;
		        
			   
				// shuffledRecords starts as the identity permutation and is then shuffled by swapping
				// each slot with a random one. This only runs when groupStarts is null, so releasePrices
				// forces a fresh load and reshuffle.
				shuffledRecords = new short[ nmax ];
			   
				for ( int i = 0;  i < nmax;  i++ )   shuffledRecords[ i ] =  (short) i;
			   
				
				for ( int i = 0;  i < nmax;  i++ )
				{
					// Each slot is swapped with a slot chosen over the whole array.
					final int j = randomIndex( nmax );
				  
					final short temp = shuffledRecords[ i ];  
					shuffledRecords[ i ] = shuffledRecords[ j ];
					shuffledRecords[ j ] = temp;
				}
			   
				// Nothing has been handed out from the new order yet.
				handedOut = 0;   
			}
			catch ( IOException e )
		    {
		        throw new RuntimeException( e.getMessage() );
		    }      
        }
    }
	
    /**
     * The shuffled order stays in place; the next loadPrices builds a new one.
     */
    private void releasePrices()
    {
        groupStarts = null;     
        groupCounts = null;   
        recordBytes = null;  
        recordOffsets = null;
		recordPrices = null;
    }
 	
 //----------------------------------------------------------------------------
	
    private ShopItem[] loadItemsByPrice( int numItems, int price, boolean checkDuplicateNames )
    {
        loadPrices();
        final int priceIndex = zeroBased( price );        
        final int xstart = groupStarts[ priceIndex ];
        final int xend = xstart + groupCounts[ priceIndex ];
								  
        return pickItems( numItems, xstart, xend, checkDuplicateNames  );
    }
    
    /**
     * Selects records priced from pmin to pmax inclusive by taking the first record at or above
     * pmin and the first at or above pmax + 1. Example: 10 and 999 cover all two- and three-digit
     * prices.
     */
    private ShopItem[] loadItemsInRange( int numItems, int pmin, int pmax, boolean checkDuplicateNames )
    {
        loadPrices();
        final int xstart = findRecordStart( pmin );
	    final int xend  = findRecordStart( pmax+1 );
        
        return pickItems( numItems, xstart, xend, checkDuplicateNames  );
    }
    
    /**
     * Fills numItems slots by repeated random draws from records xstart to xend - 1. Each accepted
     * record is moved into the handed-out part of shuffledRecords.
     */
    private ShopItem[] pickItems( int numItems, int xstart, int xend, boolean checkDuplicateNames )
    {
        final ShopItem[] items = new ShopItem[ numItems ];
        
        int colIndex = 0;
        
        while ( colIndex < items.length)
        {
			final int i = pickShuffled( xstart, xend );
				
			boolean accepted = true;
			// Rejects a candidate whose price equals that of an item already picked. Names are not
			// compared. The range must hold at least numItems distinct prices when this is on, or
			// the loop never ends.
			if ( checkDuplicateNames )
			{
				// i is a slot in the shuffled permutation; shuffledRecords[i] is the record it holds.
				final int gid = shuffledRecords[i];
                final int v = recordPrices[ gid ]; 
                
			    for (  int j = 0;  j < colIndex;  j++  )
			    {				
                    if (  items[ j ].price == v  )
                    {
                        accepted = false;
                        break;
                    }
                }
            }
                            
            if ( accepted ) {       
                final int z = takeShuffled( i );
                items[ colIndex++ ] = readItem( z );
            }
        }
        
        return items;
    }
    
    private static int zeroBased( int rawPrice ){
        return rawPrice-1;
    }
    
    /**
     * Returns the index of the first record whose price is at least minPrice. The loop counts
     * digits: 250 gives numDigits 2 and p 100, so group 2 is searched; 1000 gives numDigits 3 and
     * equals p, so group 3's start is returned.
     */
    private int findRecordStart( int minPrice )
    {
		int numDigits = 0;
        int p = 1, pmax = 10;
        
        while ( minPrice >= pmax )
        {
            p = pmax;
            pmax *= 10;
            ++numDigits;
        }
        
        if ( numDigits >= groupStarts.length )
            return (recordBytes.length+1);
        
        // A power of ten is the smallest price with that many digits, so the group start is the
        // answer.
        if ( minPrice == p )
            return  groupStarts[ numDigits ];
        
        int imin = groupStarts[ numDigits ];
        int imax = imin + groupCounts[ numDigits ];
        
        while ( imax > imin )  // binary search
        {
		    int i = (imin + imax) >> 1;
			
            final int iPrice = recordPrices[i];
			  
			// Several records can share a price, so the walk below moves back to the first of
			// them.
			if (iPrice == minPrice) 
            {                 
                final int a = groupStarts[ numDigits ];
			    
                while ( i > a )  // retrocede
                { 
                    if ( recordPrices[ --i ] != iPrice )
                        return (i + 1);
                }
                
                return a;
            }
		    else if (iPrice < minPrice) 
                imin = i + 1;
		    else
                imax = i;
        }
		
        // minPrice was not found: imin is the first record in the group priced above it, or the
        // group end.
        return imin;
    }
    
    /**
     * Picks a slot of shuffledRecords holding a record in [xstart, xend). skip is below 1 + 76 *
     * range / 256, about 30% of the range: 100 records give 1 + 29 = 30, so skip is 0 to 29. The
     * range must hold at least one record.
     */
    private int pickShuffled(
		final int xstart,
        final int xend
    ) {
		int skip = randomIndex( 1 + (76*(xend-xstart) >> 8) );
			
		// The search starts at handedOut, so records not handed out since the last wrap are met
		// first.
		int k = handedOut;			
			
		// Starting at handedOut, walks shuffledRecords circularly to the (skip+1)-th entry whose
		// record index lies in [xstart, xend). The trailing ">= 0" test is always true and only
		// serves to advance k with wrap-around.
		do 
        {
			while (  (shuffledRecords[k] < xstart  ||  shuffledRecords[k] >= xend)
			   )
			{
                if ( ++k >= shuffledRecords.length ) k = 0;
			}					
		} while ( skip-- > 0  &&  ( k = ++k >= shuffledRecords.length ? 0 : k ) >= 0 );
			
		return k;   
    }
    
	/**
	 * Swaps the chosen slot to position handedOut and moves handedOut past it, so positions
	 * below handedOut hold records already handed out. Once every record has been handed out,
	 * handedOut starts over at 0. Returns the record index, not the slot.
	 */
	private int takeShuffled( final int i )
	{
	    final short record = shuffledRecords[i];
		shuffledRecords[i] = shuffledRecords[handedOut];
		shuffledRecords[handedOut] = record;
					
		if ( ++handedOut >= shuffledRecords.length ) handedOut = 0;
        return record;
    }
    
    /**
     * Each record holds the name and then the description as modified-UTF strings, read from its
     * own slice of recordBytes.
     */
    private ShopItem readItem( final int record )
	{
		final short start = recordOffsets[ record ];
		final int length = recordOffsets[ record+1 ] - start;
		
		try
		{
            final ByteArrayInputStream  bais = new ByteArrayInputStream( recordBytes, start, length );
			final DataInputStream  dais = new DataInputStream( bais ); 
            
			final String name = dais.readUTF();
            final String desc = dais.readUTF();
            return  new ShopItem( name, desc, recordPrices[ record ] );
		} 
        catch (  IOException ioex  ) 
		{
			throw new RuntimeException( ioex.getMessage() );
		}            
    }
        
//-- Info Panel ------------------------------------------------------------
        
    private void openInfoPanel()
	{
		infoPanel = new ScrollableText( offsetX(50), offsetY(78), scaleWidth(118), scaleHeight(75), smallFont, 0x000000 );
		infoPanel.setScrollStep( 1 );
		infoPanel.setArrowsEnabled( true );
		infoPanelText = null;  

		infoPanelImages = ImageCache.getImages( infoPanelImageKeys );
	}
	
	private void closeInfoPanel()
	{
		ImageCache.releaseImages( infoPanelImageKeys );
		
		infoPanelImages = null;     
		infoPanel = null;
		infoPanelText = null;  
	}
        
	private void setPanelTitle( final String s )
	{
		if ( !s.equals( infoPanelText ) )
		{
			infoPanelText = s;
			infoPanel.setText( s );
			
			showMessage( StringTable.getString( 125 ) );
		}
	}  
	
	private void paintInfoPanelLow( final Graphics g )
	{
		infoPanel.setHeight( scaleHeight( 75 - smallFont.getHeight() ) - 3 );
		paintPanelFrame( g );
	}
	    

	private void paintInfoPanel( final Graphics g )
	{
		infoPanel.setHeight( scaleHeight( 75 ) );
		paintPanelFrame( g );
	}
	
	private void paintPanelFrame( final Graphics g )
	{
		g.drawImage( infoPanelImages[0], offsetX(171), offsetY(171), 40 );
		infoPanel.paint( g );
	}
	
	private boolean handlePanelKey( int keyCode, final int action, final int type )
	{
		return infoPanel.handleKeyPress( action, type );
	}

	private void setShopItems( final ShopItem[]  paramArray, int left, final int top, int width, final int height, final Font paramFont, final int paramColor )
    {
 		labelFont = paramFont;
		labelColor = paramColor;
			
		cursorRow = 0;   
		shopItems = paramArray;
		boughtRows = new boolean[  shopItems.length  ];
			
		for ( int i = 0;  i < boughtRows.length;  i++ )
                boughtRows[i] = false;
			   
		itemRows = new TextLabel[  shopItems.length  ];  
			         
		final int tagX = Math.max( 1, left );
		int tagTop =  top;
		final int width2 = Math.min( width, canvasWidth - tagX - 2 ); 
			   
		rowWidth = width;
			 
		final int tagHeight = height / shopItems.length;

		for ( int i = 0;  i < shopItems.length;  i++ )           
		{
			final TextLabel  tag = new TextLabel( tagX, tagTop, width2, tagHeight );
					
			if ( i == 0 && shopItems[i].description.length() != 0 )
                tag.setText(shopItems[ i ].name + " - " +  shopItems[ i ].description );
			else
                tag.setText( shopItems[ i ].name );
					   
			tag.setFont( labelFont );
            
			itemRows[ i ] = tag;		   

			tagTop += tagHeight;               
		}   
        overlayWidth = 0;
        overlayTexts = new String[ shopItems.length ];  
    }
    
    
	private void clearShopItems()
	{
		itemRows = null;
		shopItems = null;
		boughtRows = null;
		labelFont = null;  
        overlayTexts = null;
	}
           
    
    private void paintShopItems( final Graphics g )
    { 
		if ( cursorRow != -1 )
		{   
			final int x =  itemRows[ cursorRow ].getLeft() - 1; 
            final int y =  itemRows[ cursorRow ].getBaselineY() - 1;
            final int width =  itemRows[ cursorRow ].getWidth();
            final int height = itemRows[ cursorRow ].getFontHeight();
            g.setColor( 65280 );
            g.drawRect( x, y, width, height );
		}
		  
		for ( int i = 0;  i < itemRows.length;  i++ )                              
		{
			final TextLabel  tag = itemRows[ i ];  
			
			tag.setColor( boughtRows[ i ] ? labelColor : WHITE ); 
			tag.setScrollEnabled(i == cursorRow  );
			tag.setEllipsize( i != cursorRow   );  
			
            // The overlay text is drawn right-aligned rowWidth to the right of the label's left
            // edge, only for bought rows.
            if ( overlayWidth > 0  &&    overlayTexts[ i ] != null  && boughtRows[ i ] )
			{				
				g.setFont( labelFont );  
				g.setColor( labelColor );  
				g.drawString( overlayTexts[ i ], tag.getLeft() + rowWidth, tag.getTop() + 1, Graphics.RIGHT|Graphics.TOP );
			}
			
			tag.paint( g );
		}       
    }
  
    private void setItemProgress( final int percent )
	{
		final long millis = toScaledTicks( percent );
		
		for (  int i = 0;  i < itemRows.length;  i++  )
               itemRows[ i ].update( millis );       
	}
  
	private void setOverlayLabel( final int index, final String s )
	{        
         if (  cursorRow != -1  )
            overlayTexts[ index ] = s;
         refreshItemWidth( index );
	}
    
	private int itemPrice( int index ) {
		return shopItems[index].price;
	}
	
	private int totalPrice()
	{
		int i, total = 0;
		
		for (  i = 0;  i < shopItems.length;  i++  )
			total += shopItems[i].price;		
		return total;
	}
	
	// sums the prices of items that at least two others cost as much as or more than
	private int sumMiddlePrices()
	{
		int total = 0;
		
		for (  int i = 0;  i < shopItems.length;  i++  )
		{
			int notCheaper = 0;
			
			for (  int j = 0;  j < shopItems.length;  j++  )
			{
				if (shopItems[i].price <= shopItems[j].price) ++notCheaper;  
			}
			// Self is counted in notCheaper, so notCheaper > 2 needs two other prices at least as high.
			// Example: prices 5, 7 and 9 sum to 5; 5, 5 and 5 sum to 15.
			if (notCheaper > 2)
				total += shopItems[i].price;		
		}
		
		return total;
	}
	
	private void refreshItemWidth( int index )
	{
		int remainingSpace = rowWidth;
			
		// Bought rows with an overlay give up overlayWidth pixels so the text does not run under it.
		if ( overlayWidth > 0  &&  overlayTexts[index] != null  &&  boughtRows[index] )
				remainingSpace -= overlayWidth;
		
		itemRows[ index ].setWidth( remainingSpace );  
	}
	
	
	private void confirmSelection() 
	{
		final int val = cursorRow;
			
        boughtRows[ val ] = true;
		
		refreshItemWidth( val );
			
		if ( cursorRow < shopItems.length-1 )
            moveCursorDown();
		else
			moveCursorUp();  
	}
	
	private void moveItemTo( int src, int dest )
	{			
		final ShopItem e =  shopItems[ src ];  
		
		final boolean bought =  boughtRows[ src ];
        final String overlayText = overlayTexts[ src ];
		for ( int i = src;  i >= dest;  --i )
		{               	
			if ( i == dest )
			{
				shopItems[ i ] = e;  
				boughtRows[ i ] = bought;
				overlayTexts[ i ] = overlayText;
			}
			else {
				shopItems[ i ] = shopItems[ i-1 ];
				boughtRows[ i ] = boughtRows[ i-1 ];
				overlayTexts[ i ] = overlayTexts[ i-1 ];
			}
			
			if ( i == dest && shopItems[ i ].description.length() != 0 )
                itemRows[ i ].setText(shopItems[ i ].name + " - " +  shopItems[ i ].description );
			else
                itemRows[ i ].setText( shopItems[ i ].name );
				
		}   
			
		this.cursorRow = dest;
	}
	
	
	
	private boolean handleNavKey( int key )
	{
		if ( Canvas.UP == key )
		{
			moveCursorUp();
			return true;
		}
		if ( Canvas.DOWN == key )
		{
			moveCursorDown();
			return true;
		}
		return false;
	}
	
	private void moveCursorUp() 
	{
		if ( cursorRow > 0   &&   cursorRow != -1 )
		{				
			itemRows[cursorRow].setText( shopItems[ cursorRow ].name );
			--cursorRow;    
			
			String description = "";
			
			if ( shopItems[cursorRow].description.length() != 0 )
				description = " - " + shopItems[cursorRow].description;
			
			itemRows[cursorRow].setText( shopItems[ cursorRow ].name + description );
		
			
			if (  boughtRows[ cursorRow ]  )
			{
				if ( allPurchased() )
                    cursorRow = -1;
				else if ( cursorRow > 0 )				               
					moveCursorUp();            
				else
					moveCursorDown();
			}
		}
	}
	
	private void moveCursorDown() 
	{
		if ( cursorRow < shopItems.length-1   &&   cursorRow != -1 )
		{				
			itemRows[cursorRow].setText( shopItems[ cursorRow ].name );
			++cursorRow;    
			
			String description = "";
			
			if ( shopItems[cursorRow].description.length() != 0 )
				description = " - " + shopItems[cursorRow].description;
			
			itemRows[cursorRow].setText( shopItems[ cursorRow ].name + description );
		
			
			if (  boughtRows[ cursorRow ]  )
			{
				if ( allPurchased() )
                    cursorRow = -1;
				else if ( cursorRow < shopItems.length-1 )				            
					moveCursorDown();            
				else
					moveCursorUp();
			}
		}
	}
	
	private boolean allPurchased()
	{
		boolean all = true;	
		for (  int i = 0;  i < boughtRows.length; ++i )
            if ( !boughtRows[ i ] ) 
                all = false;		
		return all;
	} 
    
    
    private  void showDefaultMessage() {
        showMessage( StringTable.getString( 118 ) );
    }
    
    
        
    private void clearSoftKeys()
    {        
    	for ( int i = 0;  i < 2;  ++i )
    		clearMessage( i );
    }


    private ArrayHolder copyState()
    {
        final ArrayHolder holder = new ArrayHolder();
            // The snapshot holds its own arrays, so later changes to the soft key slots do not
            // alter it.
            System.arraycopy( softKeyCodes, 0, ArrayHolder.setValues( holder, new int[ softKeyCodes.length ] ), 0, softKeyCodes.length );
      
            System.arraycopy( softKeyLabels, 0, ArrayHolder.setNames( holder, new String[ softKeyLabels.length ] ), 0, softKeyLabels.length );
      
        return holder;
    }


    int                      editedSlot;
    Command                  cancelCommand;
    boolean                  okShown;
    boolean                  editorArmed;
    String[]                 displayRows;
    int                      highlightIndex = -1;
    int                      firstSlotRow = -1;

    /**
     * The holder arrays must have at least two entries, since exactly softKeyCodes.length entries are
     * copied into each slot array.
     */
    private void restoreSnapshot(final ArrayHolder holder) {
        clearSoftKeys();
        System.arraycopy(ArrayHolder.getValues(holder), 0, softKeyCodes, 0, softKeyCodes.length);
        System.arraycopy(ArrayHolder.getNames(holder), 0, softKeyLabels, 0, softKeyLabels.length);
    }

    private void showTip(final String tip) {
        setMessage(1, tip, 4);
    }

    final void showMessage(final String message) {
        setMessage(0, message, 2);
    }

    private void showIfIdle(final String message) {
        if (softKeyCodes[1] == 0) {
            setMessage(1, message, 1);
        }
    }

    private void setPendingText(final String text) {
        rulesText = text;
        showDefaultPrompt();
    }

    private void showDefaultPrompt() {
        setMessage(1, StringTable.getString(117), 3);
    }

    /**
     * The value stored in softKeyCodes for a soft key acts as its action code, not a timer. Code 1
     * goes back with popState, 2 returns -2, 3 opens screen 41, and 4 returns 4. Any other code
     * returns the caller's value unchanged.
     */
    private int handleKeyResult(final int value, final int code) {
        switch (code) {
            case 1: {
                popState();
                return -1;
            }
            case 2: {
                return -2;
            }
            case 3: {
                pushState(41);
                return -1;
            }
            case 4: {
                return 4;
            }
            default: {
                return value;
            }
        }
    }

    /**
     * Each text sits on a black box just above canvasHeight, with slot 0 at x 0 and slot 1 flush with
     * the right edge. Anchor 20 is TOP | LEFT.
     */
    private void drawStatusLine(final Graphics graphics) {
        final int height = defaultFont.getHeight();
        final int y = canvasHeight - height;
        graphics.setFont(defaultFont);
        final String text;
        if ((text = softKeyLabels[0]) != null) {
            final int width = defaultFont.stringWidth(text);
            graphics.setColor(BLACK);
            graphics.fillRect(0, y, width, height);
            graphics.setColor(WHITE);
            graphics.drawString(text, 0, y, 20);
        }
        final String text2;
        if ((text2 = softKeyLabels[1]) != null) {
            final int width = defaultFont.stringWidth(text2);
            final int x = canvasWidth - width;
            graphics.setColor(BLACK);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(WHITE);
            graphics.drawString(text2, x, y, 20);
        }
    }

    private int softKeyAction(final int key) {
        switch (key) {
            case -6: {
                return handleKeyResult(1, softKeyCodes[0]);
            }
            case -7: {
                return handleKeyResult(2, softKeyCodes[1]);
            }
            default: {
                return 0;
            }
        }
    }

    private void clearMessage(final int slot) {
        softKeyLabels[slot] = null;
        softKeyCodes[slot] = 0;
    }

    private void setMessage(final int slot, final String text, final int code) {
        if (text == null || code == 0) {
            clearMessage(slot);
        }
        else {
            softKeyLabels[slot] = text;
            softKeyCodes[slot] = code;
        }
    }

    private void initScores() {
        this.highScores = new int[2][];
        this.highScoreNames = new String[2][];
        for (int i = 0; i < 2; ++i) {
            this.highScores[i] = new int[10];
            this.highScoreNames[i] = new String[10];
        }
        if (!this.loadScores()) {
            this.resetScores();
        }
    }

    private void saveScores() {
        this.writeScores();
    }

    private void resetScores() {
        for (int i = 0; i < 2; ++i) {
            final String[] names = this.highScoreNames[i];
            System.arraycopy(GameCanvas.defaultScores[i], 0, this.highScores[i], 0, 10);
            for (int j = 0; j < names.length; ++j) {
                names[j] = GameCanvas.emptyName;
            }
        }
        this.scoresDirty = true;
    }

    private int insertScore(final int table, final String name, final int score) {
        final int[] scores = this.highScores[table];
        for (int i = 0; i < 10; ++i) {
            if (score >= scores[i]) {
                final String[] names = this.highScoreNames[table];
                final int shift;
                if ((shift = i + 1) < 10) {
                    System.arraycopy(scores, i, scores, shift, 10 - shift);
                    System.arraycopy(names, i, names, shift, 10 - shift);
                }
                scores[i] = score;
                names[i] = name;
                this.scoresDirty = true;
                return i;
            }
        }
        return -1;
    }

    private void writeScores() {
        if (this.scoresDirty) {
            RecordStore store = null;
            try {
                try {
                    RecordStore.deleteRecordStore("hiscores");
                }
                catch (Exception ex) {}
                (store = RecordStore.openRecordStore("hiscores", true)).addRecord(GameCanvas.recordHeader, 0, GameCanvas.recordHeader.length);
                for (int i = 0; i < 2; ++i) {
                    final int[] scores = this.highScores[i];
                    final String[] names = this.highScoreNames[i];
                    for (int j = 0; j < 10; ++j) {
                        writeString(store, names[j]);
                        writeInt(store, scores[j]);
                    }
                }
                store.closeRecordStore();
                this.scoresDirty = false;
            }
            catch (Exception ex) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch (Exception ex2) {
                    }
                }
            }
        }
    }

    private boolean loadScores() {
        RecordStore store = null;
        boolean loaded = false;
        try {
            // one header record, then a name and a score record per table entry
            if ((store = RecordStore.openRecordStore("hiscores", false)).getNumRecords() == 41) {
                int index = 1;
                ++index;
                store.getRecord(1);
                for (int i = 0; i < 2; ++i) {
                    final int[] tableScores = this.highScores[i];
                    final String[] tableNames = this.highScoreNames[i];
                    for (int j = 0; j < 10; ++j) {
                        tableNames[j] = readString(store, index++);
                        tableScores[j] = readInt(store, index++);
                    }
                }
                loaded = true;
                this.scoresDirty = false;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {
                }
            }
        }
        return loaded;
    }

    private void tickBidScreen(final int rawTicks) {
        ++animFrame;
        if (animFrame < 4) {
            this.setBackground(this.bidImages[0]);
        }
        else if (animFrame < 8) {
            this.setBackground(this.bidImages[1]);
        }
        else {
            animFrame = 0;
        }
        ++introTimer;
        if (mode == 30) {
            final long ticks = toScaledTicks(rawTicks);
            bidderLabel.update(ticks);
        }
    }

    private void paintBidScreen(final Graphics g) {
        paintWidgets(g);
        if (introTimer > 16) {
            prizeText.paint(g);
            drawDigits(g, state == 0 || state == 1 || state == 2);
            if (mode == 30) {
                bidderLabel.paint(g);
            }
            final StringBuffer buffer = new StringBuffer();
            switch (state) {
                case 0: {
                    buffer.append(StringTable.getString((mode == 30) ? 144 : 146));
                    buffer.append(WrappedText.NEWLINES);
                    buffer.append(StringTable.getFormatted(65, bidderNames[currentBidder]));
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 1: {
                    buffer.append(StringTable.getString(66));
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 2: {
                    return;
                }
                case 3: {
                    buffer.append(StringTable.getString(70));
                    buffer.append(WrappedText.NEWLINES);
                    buffer.append(StringTable.getString(20));
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 4: {
                    if (mode == 31) {
                        buffer.append(StringTable.getString(73));
                        buffer.append('\n');
                        if (winningBidders.length > 1) {
                            for (int i = 0; i < bidderNames.length; ++i) {
                                if (i > 0) {
                                    buffer.append(", ");
                                }
                                buffer.append(bidderNames[i]);
                            }
                            buffer.append('\n');
                            if (winningBidders.length > 2) {
                                buffer.append(StringTable.getString(74));
                            }
                            else {
                                buffer.append(StringTable.getString(75));
                            }
                        }
                        else {
                            buffer.append(bidderNames[winningBidder]);
                            buffer.append('\n');
                            if (bothPrizes) {
                                buffer.append(StringTable.getString(76));
                                buffer.append('\n');
                            }
                            buffer.append(StringTable.getFormatted(77, winnings[winningBidder]));
                        }
                    }
                    else if (mode == 30) {
                        buffer.append(StringTable.getFormatted(78, bidderNames[winningBidder]));
                        buffer.append('\n');
                        buffer.append(StringTable.getString(79));
                    }
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    break;
                }
                case 5: {
                    for (int j = 0; j < bidderNames.length; ++j) {
                        if (j > 0) {
                            buffer.append(", ");
                        }
                        buffer.append(bidderNames[j]);
                    }
                    buffer.append('\n');
                    buffer.append(StringTable.getString(69));
                    buffer.append('\n');
                    buffer.append(StringTable.getString(20));
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 6: {
                    buffer.append(StringTable.getString(71));
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 7:
                case 8:
                case 9: {
                    if (mode == 30) {
                        buffer.append(StringTable.getFormatted(72, prizes[prizeIndex].price));
                    }
                    else if (mode == 31) {
                        buffer.append(bidderNames[0]);
                        buffer.append('\n');
                        buffer.append(StringTable.getFormatted(72, prizes[bidPrizes[0]].price));
                    }
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 10:
                case 11:
                case 12: {
                    if (mode == 31) {
                        buffer.append(bidderNames[1]);
                        buffer.append('\n');
                        buffer.append(StringTable.getFormatted(72, prizes[bidPrizes[1]].price));
                        this.setPanelTitle(buffer.toString());
                        this.paintInfoPanel(g);
                        return;
                    }
                    break;
                }
                case 13: {
                    return;
                }
            }
        }
    }

    /**
     * When resuming, all per-mode data is kept, and only the background and the two title labels
     * are added again, with no slide. bidImageKeys needs at least four entries, because indexes 2 and 3
     * are used.
     */
    private void openBidScreen(final boolean resuming, final int newMode, final String[] newTitles) {
        if (!resuming) {
            markTick();
            openInfoPanel();
            soundPlayer.setSequence(TonePlayer.TONE_F);
            mode = newMode;
            state = 0;
            bothPrizes = false;
            winningBidders = new int[0];
            winningBidder = -1;
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            if (mode == 31) {
                x1 = 45;
                y1 = 70;
                x2 = 116;
                y2 = 70;
            }
            else if (mode == 30) {
                x1 = 63;
                y1 = 65;
                x2 = 93;
                y2 = 85;
            }
            prizeText = new ScrollableText(offsetX(x1), offsetY(y1), scaleWidth(x2), scaleHeight(y2), plainFont, WHITE);
            prizeText.setScrollStep(1);
            prizeText.setArrowsEnabled(true);
            bidImageKeys = newTitles;
            bidImages = ImageCache.getImages(bidImageKeys);
            animFrame = 0;
            introTimer = 0;
            digitStrips = ImageCache.createStrips(GameCanvas.bidDigitStrips);
            if (mode == 31) {
                // The two modes load prizes through different range arguments. Those ranges limit
                // the prices, and the price digit count sets the input width.
                prizes = this.loadItemsInRange(2, 1000, 99999, true);
            }
            else if (mode == 30) {
                prizes = this.loadItemsInRange(1, 10, 999, true);
            }
            prizeIndex = 0;
            this.showPrizeText();
            int bidderCount = 0;
            if (mode == 31) {
                final int[] prices = new int[count];
                for (int k = 0; k < prices.length; ++k) {
                    prices[k] = this.getSlotScore(k);
                }
                bidders = new int[2];
                for (int k = 0; k < bidders.length; ++k) {
                    bidders[k] = -1;
                }
                this.selectTopIndices(prices, 2, 0);
                // This orders the two picks so that bidders[0] is the player with the higher
                // score.
                if (prices[bidders[0]] < prices[bidders[1]]) {
                    final int tmp = bidders[0];
                    bidders[0] = bidders[1];
                    bidders[1] = tmp;
                }
                bidderCount = 2;
            }
            else if (mode == 30) {
                bidders = new int[count];
                for (int k = 0; k < bidders.length; ++k) {
                    bidders[k] = k;
                }
                bidderCount = count;
            }
            currentBidder = 0;
            bidderNames = new String[bidderCount];
            for (int k = 0; k < bidderNames.length; ++k) {
                bidderNames[k] = this.getPlayerName(bidders[k]);
            }
            bidPrizes = new int[bidderCount];
            for (int k = 0; k < bidPrizes.length; ++k) {
                bidPrizes[k] = 0;
            }
            bids = new int[bidderCount];
            for (int k = 0; k < bids.length; ++k) {
                bids[k] = 0;
            }
            winnings = new int[bidderCount];
            for (int k = 0; k < winnings.length; ++k) {
                winnings[k] = 0;
            }
            this.setupInput();
            final int labelY = 100 - plainFont.getHeight() / 2;
            bidderLabel = new TextLabel(offsetX(5), offsetY(labelY), scaleWidth(48), plainFont.getHeight());
            bidderLabel.setFont(plainFont);
            bidderLabel.setColor(WHITE);
            bidderLabel.setText(bidderNames[currentBidder]);
            if (mode == 31) {
                canPass = true;
            }
            else {
                canPass = false;
            }
        }
        this.setBackground(bidImages[0]);
        int slide = 200;
        int pad = 10;
        int step = 5;
        int margin = 10;
        if (resuming) {
            slide = 0;
            pad = 0;
            step = 0;
            margin = 0;
            introTimer = 17;
        }
        this.addLabel(bidImageKeys[3], panelLeft, panelBottom, margin, 36, slide, -step, pad);
        this.addLabel(bidImageKeys[2], panelCenterX, panelTop + scaleHeight(5), margin, 17, -slide, step, pad);
    }

    /**
     * This counts, for each positive value, how many other values it beats or equals, and takes it
     * if that count reaches minRank. While both slots are not filled and some positive value is
     * still unpicked, it recurses with minRank lowered by one, down to 0; a later pass skips the
     * index already picked. Any slots still empty are then filled at random.
     */
    private void selectTopIndices(final int[] values, int minRank, int filled) {
        for (int i = 0; i < values.length; ++i) {
            int count = 0;
            if (values[i] > 0) {
                for (int j = 0; j < values.length; ++j) {
                    if (values[i] >= values[j] && i != j) {
                        ++count;
                    }
                }
                if (count >= minRank && filled < 2 && bidders[0] != i) {
                    bidders[filled] = i;
                    ++filled;
                }
            }
        }
        boolean allFilled = true;
        for (int k = 0; k < values.length; ++k) {
            boolean found = false;
            for (int j = 0; j < bidders.length; ++j) {
                if (k == bidders[j]) {
                    found = true;
                }
            }
            if (!found && values[k] > 0) {
                allFilled = false;
            }
        }
        if (filled < 2 && --minRank >= 0 && !allFilled) {
            this.selectTopIndices(values, minRank, filled);
        }
        else {
            this.pickRandomIndices(filled, values);
        }
    }

    private void pickRandomIndices(int filled, final int[] values) {
        if (bidders.length - filled > 0) {
            final int n2 = randomInRange(0, values.length - 1);
            boolean dup = false;
            for (int j = 0; j < bidders.length; ++j) {
                if (n2 == bidders[j]) {
                    dup = true;
                }
            }
            if (!dup) {
                bidders[filled] = n2;
                ++filled;
            }
            this.pickRandomIndices(filled, values);
        }
    }

    private void closeBidScreen(final boolean resuming) {
        if (!resuming) {
            ImageCache.releaseImages(bidImageKeys);
            ImageCache.releaseStrips(digitStrips);
            digitStrips = null;
            bidImages = null;
            bidImageKeys = null;
            prizes = null;
            bidders = null;
            bids = null;
            bidderNames = null;
            bidField = null;
            winnings = null;
            bidderLabel = null;
            closeInfoPanel();
        }
        disposeWidgets();
    }

    private void handleBidKey(final int keyCode, final int action, final int type) {
        if (type == GameCanvas.KEY_PRESSED) {
            switch (state) {
                case 0: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    if (canPass) {
                        state = 1;
                    }
                    else {
                        state = 2;
                        bidField.reset();
                    }
                    return;
                }
                case 1: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    // Key FIRE in state 1 leads to state 13. There, key GAME_A swaps the two players'
                    // order before play starts, and key FIRE keeps the current order.
                    if (action == FIRE) {
                        state = 13;
                        this.showMessage(StringTable.getString(67));
                        this.showTip(StringTable.getString(68));
                        return;
                    }
                    break;
                }
                case 2: {
                    if (bidField.handleKey(keyCode)) {
                        return;
                    }
                    if (prizeText.handleKeyPress(action, type)) {
                        return;
                    }
                    if (action == FIRE && bidField.getValue() > 0) {
                        bidPrizes[currentBidder] = prizeIndex;
                        this.finishBid();
                        return;
                    }
                    break;
                }
                case 3: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    this.restartBidding();
                    return;
                }
                case 4: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    this.endRound(true);
                    return;
                }
                case 5: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    this.restartBidding();
                    return;
                }
                case 6: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    this.endRound(false);
                    return;
                }
                case 7: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    if (mode == 31) {
                        state = 10;
                        this.showPriceInField(bidPrizes[1]);
                        return;
                    }
                    state = 4;
                    this.keepWinners();
                    return;
                }
                case 8: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    if (mode == 31) {
                        state = 11;
                        this.showPriceInField(bidPrizes[1]);
                        return;
                    }
                    state = 6;
                    return;
                }
                case 9: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    if (mode == 31) {
                        state = 12;
                        this.showPriceInField(bidPrizes[1]);
                        return;
                    }
                    state = 5;
                    this.keepWinners();
                    return;
                }
                case 10: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    state = 4;
                    this.keepWinners();
                    return;
                }
                case 11: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    state = 6;
                    return;
                }
                case 12: {
                    if (this.handlePanelKey(keyCode, action, type)) {
                        return;
                    }
                    state = 5;
                    this.keepWinners();
                    break;
                }
                case 13: {
                    if (action != GAME_A && action != FIRE) {
                        break;
                    }
                    if (action == GAME_A) {
                        final String tmp = bidderNames[0];
                        final int tmpId = bidders[0];
                        bidderNames[0] = bidderNames[1];
                        bidders[0] = bidders[1];
                        bidderNames[1] = tmp;
                        bidders[1] = tmpId;
                        state = 0;
                    }
                    else if (action == FIRE) {
                        state = 2;
                    }
                    this.showDefaultPrompt();
                    bidField.reset();
                    canPass = false;
                    return;
                }
            }
        }
    }

    private void endRound(final boolean finished) {
        commitScore(finished);
    }

    private void showPriceInField(int index) {
        final char[] digits = Integer.toString(prizes[index].price).toCharArray();
        this.createBidField(index);
        int filled = 0;
        // pad with leading zeros until the field width is reached
        for (int k = 0; k < digits.length; ++k) {
            if (filled + digits.length != bidField.getDigits().length) {
                bidField.appendDigit('0');
                ++filled;
                --k;
            }
            else {
                bidField.appendDigit(digits[k]);
            }
        }
    }

    private void restartBidding() {
        clearSoftKeys();
        state = 0;
        currentBidder = 0;
        this.selectBidder(currentBidder);
        winningBidder = -1;
        if (mode == 30) {
            prizes = this.loadItemsInRange(1, 10, 999, true);
            this.showPrizeText();
            // Mode 30 reloads its prizes, so the input field is rebuilt to match the new price's
            // digit count.
            this.setupInput();
        }
        bidField.reset();
    }

    private void setupInput() {
        this.createBidField(prizeIndex);
    }

    private void createBidField(final int index) {
        final char[] digits = Integer.toString(prizes[index].price).toCharArray();
        bidField = new DigitField(this, 0, 0, digits.length);
        bidField.setFont(titleFont);
        bidField.setColor(WHITE);
    }

    /**
     * Moves to the next prize and wraps to the first after the last. The input field is rebuilt
     * for the new price.
     */
    private void nextPrize() {
        ++prizeIndex;
        if (prizeIndex >= prizes.length) {
            prizeIndex = 0;
        }
        this.showPrizeText();
        this.setupInput();
    }

    private void showPrizeText() {
        String suffix = "";
        if (prizes[prizeIndex].description.length() != 0) {
            suffix = new StringBuffer().append(" - ").append(prizes[prizeIndex].description).toString();
        }
        prizeText.setText(new StringBuffer().append(prizes[prizeIndex].name).append(suffix).toString());
    }

    private void nextBidder() {
        state = 0;
        ++currentBidder;
        if (currentBidder > bidders.length - 1) {
            currentBidder = 0;
        }
        this.selectBidder(currentBidder);
        bidField.reset();
    }

    private void selectBidder(final int slot) {
        currentBidder = slot;
        if (mode == 30 && bidderNames[currentBidder] != null) {
            bidderLabel.setText(bidderNames[currentBidder]);
        }
    }

    private void finishBid() {
        clearSoftKeys();
        final int entered = bidField.getValue();
        bids[currentBidder] = entered;
        if (currentBidder < bidders.length - 1) {
            this.nextBidder();
            if (mode == 31) {
                this.nextPrize();
            }
        }
        else {
            int tied = 0;
            final int[] diffs = new int[2];
            if (mode == 31) {
                for (int i = 0; i < diffs.length; ++i) {
                    diffs[i] = prizes[bidPrizes[i]].price - bids[i];
                }
                int best = 100000;
                for (int k = 0; k < diffs.length; ++k) {
                    if (diffs[k] >= 0 && diffs[k] < best) {
                        best = diffs[k];
                    }
                }
                for (int k = 0; k < diffs.length; ++k) {
                    if (diffs[k] == best) {
                        ++tied;
                    }
                }
                winningBidders = new int[tied];
                int fill = 0;
                for (int j = 0; j < diffs.length; ++j) {
                    if (diffs[j] == best) {
                        winningBidders[fill] = j;
                        ++fill;
                    }
                }
            }
            else if (mode == 30) {
                int best = 0;
                for (int k = 0; k < bids.length; ++k) {
                    if (bids[k] <= prizes[prizeIndex].price && bids[k] > best) {
                        best = bids[k];
                    }
                }
                for (int k = 0; k < bids.length; ++k) {
                    if (bids[k] == best) {
                        ++tied;
                    }
                }
                winningBidders = new int[tied];
                int fill = 0;
                for (int j = 0; j < bids.length; ++j) {
                    if (bids[j] == best) {
                        winningBidders[fill] = j;
                        ++fill;
                    }
                }
            }
            if (winningBidders.length == 0) {
                if (mode == 31) {
                    state = 8;
                }
                else if (mode == 30) {
                    state = 3;
                }
            }
            else if (winningBidders.length == 1) {
                winningBidder = winningBidders[0];
                if (mode == 31) {
                    // A gap under 250 wins the prices of all loaded prizes added together. Any
                    // other gap wins only the price of the winner's own item.
                    if (diffs[winningBidder] < 250) {
                        bothPrizes = true;
                        for (int k = 0; k < prizes.length; ++k) {
                            winnings[winningBidder] += prizes[k].price;
                        }
                    }
                    else {
                        winnings[winningBidder] = prizes[bidPrizes[winningBidder]].price;
                    }
                }
                else if (mode == 30) {
                    winnings[winningBidder] = prizes[0].price;
                    if (bids[winningBidder] == prizes[0].price) {
                        winnings[winningBidder] += 250;
                    }
                }
                activeSlot = bidders[winningBidder];
                state = 7;
                addPoints(winnings[winningBidder]);
                if (optionValues[0] == 1) {
                    soundPlayer.setStopPending(true);
                }
            }
            else {
                // In mode 31 every tied player is paid their own item's price, and is queued in
                // tiedSlots and tiedScores. Afterwards winningBidder and activeSlot are left
                // on the last tied player.
                if (mode == 31) {
                    for (int k = 0; k < winningBidders.length; ++k) {
                        winnings[winningBidder = winningBidders[k]] = prizes[bidPrizes[winningBidder]].price;
                        tiedSlots[k] = bidders[winningBidder];
                        tiedScores[k] = winnings[winningBidder];
                        addScoreTo(tiedSlots[k], tiedScores[k]);
                    }
                    activeSlot = bidders[winningBidder];
                    tiedShowcase = true;
                    state = 7;
                }
                else if (mode == 30) {
                    state = 9;
                }
                // After a tie, winningBidder is reset to the first tied slot for display.
                winningBidder = winningBidders[0];
            }
            // After a result, the digit field shows the price of the first bidder's prize.
            this.showPriceInField(bidPrizes[0]);
        }
        this.showDefaultPrompt();
    }


    Font accentFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font smallFont2 = plainFont;
    int pendingIndex = -1;
    int countRow = -1;
    String[] slotNames;
    boolean[] checkedSlots;
    int checkedCount;
    int minPlayers;
    int turnIndex;

    /**
     * Shrinks the bidder arrays to the bidders listed in winningBidders, in slot order, and turns
     * winningBidder from a bidder index into a slot index. Example: winningBidders {2, 5} with
     * winningBidder 5 gives bidderNames {old 2, old 5} and winningBidder 1. If winningBidders is empty,
     * the arrays stay as they are.
     */
    private void keepWinners() {
        clearSoftKeys();
        if (winningBidders.length > 0) {
            bids = new int[winningBidders.length];
            String[] names = new String[winningBidders.length];
            int[] ids = new int[winningBidders.length];
            int[] winnerWinnings = new int[winnings.length];
            boolean selectionMoved = false;

            for (int slot = 0; slot < winningBidders.length; ++slot) {
                bids[slot] = 0;

                for (int item = 0; item < bidders.length; ++item) {
                    if (item == winningBidders[slot]) {
                        names[slot] = bidderNames[item];
                        ids[slot] = bidders[item];
                        winnerWinnings[slot] = winnings[item];
                        // Without this flag a later slot could match again, because winningBidder
                        // now holds a slot number. Example: winningBidders {3, 0} and winningBidder 3
                        // gives 0 at slot 0, and slot 1 (item 0) would then move it on to 1.
                        if (!selectionMoved && item == winningBidder) {
                            winningBidder = slot;
                            selectionMoved = true;
                        }
                    }
                }
            }

            bidderNames = names;
            bidders = ids;
            winnings = winnerWinnings;
        }

        selectBidder(winningBidder);
        showDefaultPrompt();
    }

    private void drawDigits(Graphics graphics, boolean primary) {
        char[] digits = bidField.getDigits();
        int strip = primary ? 0 : 1;
        int step = digitStrips[strip].getFrameWidth() + 2;
        int x = 0;
        int y = 0;
        if (mode == 30) {
            x = offsetX(100);
            y = offsetY(48);
        } else if (mode == 31) {
            x = offsetX(100);
            y = offsetY(52);
        }

        // Digits are drawn right to left, starting from the rightmost position
        x += step * digits.length / 2;
        if (mode == 31) {
            x += step / 2;
        }

        for (int pos = 0; pos < digits.length; ++pos) {
            if (mode == 31 && pos == 3) {
                int separator = primary ? 5 : 6;
                graphics.drawImage(bidImages[separator], x, y + scaleHeight(10), 3);
                x -= step;
            }

            if (digits[pos] == '_') {
                graphics.drawImage(bidImages[4], x, y, 3);
            } else {
                digitStrips[strip].drawFrame(graphics, Character.digit(digits[pos], 10), x, y, 3);
            }

            x -= step;
        }

    }

    /**
     * When delay runs out, resetPending resets and writes the scores, then shows message 111 for
     * 40 paints. drawOptionsMenu counts messageTimer down once per paint.
     */
    private void tickOptionsMenu() {
        ++tickCount;
        if (resetPending) {
            if (delay > 0) {
                --delay;
            } else {
                resetScores();
                writeScores();
                resetPending = false;
                messageTimer = 40;
            }
        }

        if (closePending) {
            if (delay > 0) {
                --delay;
                return;
            }
            popState();
        }

    }

    /**
     * The states are checked in priority order: wait text, then the quit confirmation, then
     * the timed message, then the normal rows.
     */
    private void drawOptionsMenu(Graphics g) {
        paintWidgets(g);
        int rightLabelWidth = 0;
        int fontHeight = 0;
        if (resetPending || closePending) {
            WrappedText wt = new WrappedText(offsetX(10), offsetY(60),
                    scaleWidth(150), scaleHeight(60), plainFont,
                    WHITE);
            wt.setText(StringTable.getString(136));
            wt.paint(g);
            return;
        }

        if (confirmingQuit) {
            WrappedText wt = new WrappedText(offsetX(10), offsetY(60),
                    scaleWidth(150), scaleHeight(60), plainFont,
                    WHITE);
            wt.setText(StringTable.getString(82));
            wt.paint(g);
            int y = wt.getBottom() + lineHeight();
            int x = panelCenterX;

            for (int i = 0; i < quitChoices.length; ++i) {
                g.setColor(i == quitChoice ? YELLOW : WHITE);
                g.setFont(i == quitChoice ? scoreFont : plainFont);
                g.drawString(quitChoices[i], x, y, 17);
                y += lineHeight();
            }

            return;
        }

        if (messageTimer > 0) {
            WrappedText wt = new WrappedText(offsetX(10), offsetY(60),
                    scaleWidth(150), scaleHeight(60), plainFont,
                    WHITE);
            wt.setText(StringTable.getString(111));
            wt.paint(g);
            --messageTimer;
            return;
        }

        int x = panelLeft + 15;
        int y = panelCenterY - menuRowCount / 2 - 10;
        int lineStep = lineHeight() + 5;
        int i = 0;
        int drawUnderline = 0;

        for (int row = 0; row < menuRowCount; ++row) {
            if (menuKinds[row] == 0) {
                // Two-choice row: label on the left, both choices on the right,
                // the currently stored choice is underlined
                g.setFont(plainFont);
                g.setColor(WHITE);
                g.drawString(menuLabels[row], x, y, 68);
                i = 0;
                // Only the sound row reflects a stored value. The choice for text 109 is
                // underlined when optionValues[0] is 0, and the choice for text 110 when it is 1. The
                // highlight follows optionValue, not the stored value.
                if (row == soundRow) {
                    i = optionValues[0] == 0 ? 1 : 0;
                }

                if (i != 0) {
                    drawUnderline = 1;
                }

                if (menuCursor == row && optionValue == 0) {
                    g.setColor(YELLOW);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(WHITE);
                    g.setFont(plainFont);
                }

                String rightLabel = StringTable.getString(109);
                // Anchor 72 is BASELINE|RIGHT, so the label ends 20 px left of panelRight. The
                // underline below runs leftward from that same edge, 3 px under the baseline.
                g.drawString(rightLabel, panelRight - 20, y, 72);
                if (drawUnderline != 0) {
                    g.drawLine(panelRight - 20, y + 3, panelRight - 20
                               - g.getFont().stringWidth(rightLabel), y + 3);
                    drawUnderline = 0;
                }

                i = 0;
                if (row == soundRow) {
                    i = optionValues[0] == 1 ? 1 : 0;
                }

                if (i != 0) {
                    drawUnderline = 1;
                }

                if (menuCursor == row && optionValue == 1) {
                    g.setColor(YELLOW);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(WHITE);
                    g.setFont(plainFont);
                }

                rightLabelWidth = highlightFont.stringWidth(rightLabel);
                String leftLabel = StringTable.getString(110);
                g.drawString(leftLabel, panelRight - 20 - rightLabelWidth - 5, y, 72);
                if (drawUnderline != 0) {
                    g.drawLine(panelRight - 20 - rightLabelWidth - 5, y + 3, panelRight
                               - 20 - rightLabelWidth - 5
                               - g.getFont().stringWidth(leftLabel), y + 3);
                    drawUnderline = 0;
                }
            } else if (menuKinds[row] == 1) {
                if (menuCursor == row) {
                    g.setColor(YELLOW);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(WHITE);
                    g.setFont(plainFont);
                }

                fontHeight = g.getFont().getHeight();
                WrappedText wrapped = new WrappedText(0, y,
                        Math.min(canvasWidth, scaleWidth(120)),
                        canvasHeight, highlightFont, 0);
                wrapped.setText(menuLabels[row]);

                for (int line = 0; line < wrapped.lines.size(); ++line) {
                    g.drawString((String) wrapped.lines.elementAt(line),
                                 panelCenterX, y, 65);
                    y += fontHeight;
                }

                y -= lineStep;
            }

            y += lineStep;
        }

    }

    /**
     * Screen 5 has two rows: soundRow is the two-choice row and resetRow starts the reset. Screen 41
     * has three rows: instructionsRow opens screen 40, soundRow, and quitRow confirms quitting. Indexes that are not
     * used are set to -1 so they never equal menuCursor.
     */
    private void openOptionsMenu(int screen) {
        markTick();
        loadBackground("ma");
        highlightFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD, plainFont.getSize());
        addLabel("mc", panelLeft, panelTop, 0, 20, 0, 0, 0);
        String title = "";
        if (screen == 5) {
            title = StringTable.getString(112);
        } else if (screen == 41) {
            title = StringTable.getString(84);
        }

        addStyledLabel(title, boldFont, WHITE, layoutX[1],
                       layoutY[1], 0, 36, 0, 0, 0);
        tickCount = 0;
        menuCursor = 0;
        messageTimer = 0;
        confirmingQuit = false;
        quitChoice = 1;
        delay = 0;
        resetPending = false;
        closePending = false;
        optionsDirty = false;
        if (screen == 5) {
            soundRow = 0;
            resetRow = 1;
            instructionsRow = -1;
            quitRow = -1;
            menuRowCount = 2;
            menuLabels = new String[menuRowCount];
            menuLabels[soundRow] = StringTable.getString(113);
            menuLabels[resetRow] = StringTable.getString(115);
            menuKinds = new int[menuRowCount];
            menuKinds[soundRow] = 0;
            menuKinds[resetRow] = 1;
        } else if (screen == 41) {
            instructionsRow = 0;
            soundRow = 1;
            resetRow = -1;
            quitRow = 2;
            menuRowCount = 3;
            menuLabels = new String[menuRowCount];
            menuLabels[instructionsRow] = StringTable.getString(3);
            menuLabels[soundRow] = StringTable.getString(113);
            menuLabels[quitRow] = StringTable.getString(7);
            menuKinds = new int[menuRowCount];
            menuKinds[instructionsRow] = 1;
            menuKinds[soundRow] = 0;
            menuKinds[quitRow] = 1;
        }

        // optionValues must already be loaded by loadOptions. menuCursor is 0 here, so this reads
        // optionValues[0].
        optionValue = optionValues[menuCursor];
        updateHelpText();
    }

    private void closeOptionsMenu() {
        if (optionsDirty) {
            saveOptions();
        }

        highlightFont = null;
        menuKinds = null;
        menuLabels = null;
        disposeWidgets();
        clearMenu();
    }

    /**
     * The action values match the Canvas game actions: 1 up, 6 down, 2 left, 5 right, 8 fire, 9
     * GAME_A. Only calls whose type equals KEY_PRESSED are handled.
     */
    private void handleOptionsKey(int action, int type) {
        if (type == KEY_PRESSED) {
            switch (action) {
            case UP:
                if (confirmingQuit) {
                    // quitChoice only takes the values 0 and 1, so moving up from 0 wraps to 1.
                    if (quitChoice-- <= 0) {
                        quitChoice = 1;
                    }
                } else {
                    if (menuCursor-- <= 0) {
                        menuCursor = menuRowCount - 1;
                    }

                    if (menuCursor == soundRow) {
                        optionValue = optionValues[0];
                    }
                }
                updateHelpText();
                return;
            case LEFT:
            case RIGHT:
                break;
            case DOWN:
                if (confirmingQuit) {
                    if (++quitChoice >= 2) {
                        quitChoice = 0;
                    }
                } else {
                    if (menuCursor++ >= menuRowCount - 1) {
                        menuCursor = 0;
                    }

                    if (menuCursor == soundRow) {
                        optionValue = optionValues[0];
                    }
                }
                updateHelpText();
                return;
            // Fire is handled in priority order: first the quit confirmation, then dismissing the
            // message, then the row's own action. On the sound row it falls through to the flip
            // below.
            case FIRE:
                if (confirmingQuit) {
                    confirmingQuit = false;
                    // quitChoice starts at 1, so only choosing the first confirm line switches to
                    // screen 3.
                    if (quitChoice == 0) {
                        setState(3);
                    }

                    quitChoice = 1;
                    return;
                }

                if (messageTimer > 0) {
                    messageTimer = 0;
                    return;
                }

                // delay 1 makes tickOptionsMenu run the reset on its second tick rather than the first.
                // Meanwhile drawOptionsMenu shows the wait text.
                if (menuCursor == resetRow) {
                    delay = 1;
                    resetPending = true;
                    return;
                }

                if (menuCursor == quitRow) {
                    confirmingQuit = true;
                    return;
                }

                if (menuCursor == instructionsRow) {
                    pushState(40);
                    return;
                }
                break;
            case GAME_A:
                closePending = true;
                delay = 1;
                return;
            default:
                return;
            }

            // Left, right and fire on a two-choice row flip its value
            if (menuKinds[menuCursor] == 0) {
                if (optionValue-- <= 0) {
                    optionValue = 1;
                }

                if (menuCursor == soundRow) {
                    optionValues[0] = optionValue;
                }

                optionsDirty = true;
            }
        }
    }

    /**
     * The store is deleted and recreated so that record ids start again at 1. loadOptions depends
     * on this: the marker is id 1 and optionValues[i] is id i + 2. Any failure is swallowed, and the
     * store is closed if it was opened.
     */
    private void saveOptions() {
        try {
            RecordStore.deleteRecordStore("options");
        } catch (Exception ex) {
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", true);
            store.addRecord(optionsMarker, 0, optionsMarker.length);

            for (int i = 0; i < optionValues.length; ++i) {
                writeInt(store, optionValues[i]);
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    private void loadOptions() {
        optionValues = new int[2];
        optionValues[1] = 0;
        optionValues[0] = 1;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", false);
            // One marker record followed by one record per option
            int expected = 1 + optionValues.length;
            if (store.getNumRecords() == expected) {
                int recordId = 1;
                ++recordId;
                store.getRecord(1);

                for (int i = 0; i < optionValues.length; ++i) {
                    optionValues[i] = readInt(store, recordId++);
                }
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    private void clearOptions() {
        optionValues = null;
    }

    private void updateHelpText() {
        int textId;
        if (messageTimer > 0) {
            textId = 119;
        } else if (menuKinds[menuCursor] == 1) {
            textId = 118;
        } else if (confirmingQuit) {
            textId = 118;
        } else {
            textId = 126;
        }

        showMessage(StringTable.getString(textId));
    }

    private void exitApp() {
        app.shutdown();
    }

    private void drawGoodbye(Graphics graphics) {
        clearScreen(graphics, BLACK);
        graphics.setColor(WHITE);
        graphics.drawString(StringTable.getString(80), panelCenterX, panelCenterY, 65);
    }

    private void updateSplashTimer(int elapsedMs) {
        long scaled = toScaledTicks(elapsedMs);
        splashTimer = (int) (splashTimer - scaled);
        if (splashTimer <= 0) {
            ++splashIndex;
            if (splashIndex < splashNames.length) {
                loadSplash();
                return;
            }
            setState(3);
        }
    }

    private void drawSplash(Graphics graphics) {
        clearScreen(graphics, splashColor);
        if (splashImage != null) {
            drawCenteredImage(graphics, splashImage);
        }

    }

    private void handleSplashKey(int action, int type) {
        if (type == KEY_PRESSED && action == FIRE) {
            if (splashIndex < splashNames.length) {
                splashTimer = 0;
                return;
            }
            setState(3);
        }
    }

    private void resetSplash() {
        splashIndex = 0;
        loadSplash();
    }

    private void releaseSplash() {
        splashImage = null;
        ImageCache.releaseImage(splashName);
        splashName = null;
    }

    private void loadSplash() {
        if (splashIndex >= 0 && splashIndex < splashNames.length) {
            splashImage = null;
            ImageCache.releaseImage(splashName);
            splashName = splashNames[splashIndex];
            splashImage = ImageCache.getImage(splashName);
            splashTimer = splashDurations[splashIndex];
            splashColor = splashColors[splashIndex];
            return;
        }
        splashImage = null;
        splashTimer = 0;
        splashColor = 0;
    }

    private void advanceMainMenu() {
        ++mainMenuTicks;
    }

    private void drawMainMenu(Graphics g) {
        paintWidgets(g);
        // The menu appears only from the 17th frame on. handleMainMenuKey ignores keys until then,
        // and the instant form of openMainMenu starts at 17.
        if (mainMenuTicks > 16) {
            paintMenu(g);
        }
    }

    private void openMainMenu(boolean instant) {
        markTick();
        showMenu("ma", null, mainMenuNames, instant, 0);
        if (!instant) {
            showTip(StringTable.getString(6));
        }

        mainMenuTicks = 0;
        int offset = 100;
        int steps = 6;
        int shift = 5;
        int margin = 5;
        // Without animation everything starts in place and the menu is shown at once
        if (instant) {
            offset = 0;
            steps = 0;
            shift = 0;
            margin = 0;
            mainMenuTicks = 17;
        }

        addLabel("mb", panelRight, panelTop, 0, 24, offset, -shift, steps);
        addLabel("mc", panelLeft, panelTop, margin, 20, -offset, shift, steps);
        addStyledLabel(StringTable.getString(0), boldFont, WHITE,
                       layoutX[1], layoutY[1], margin, 36, -offset,
                       shift, steps);
    }

    private void closeMainMenu() {
        disposeWidgets();
        clearMenu();
    }

    private void handleMainMenuKey(int keyCode, int action, int type) {
        if (mainMenuTicks > 16) {
            if (handleKey(action, type)) {
                // menuSelection is used as the chosen entry, so it must be 0 to 5 to index
                // mainMenuScreens.
                pushState(mainMenuScreens[menuSelection]);
                return;
            }
            if (action == GAME_A) {
                pushState(9);
            }
        }
    }

    private void drawNewGameMenu(Graphics graphics) {
        paintWidgets(graphics);
        paintMenu(graphics);
    }

    private void openNewGameMenu(boolean instant) {
        showIfIdle(StringTable.getString(116));
        markTick();
        addLabel("mc", panelLeft, panelTop, 0, 20, 0, 0, 0);
        addStyledLabel(StringTable.getString(103), boldFont, WHITE,
                       layoutX[1], layoutY[1], 0, 36, 0, 0, 0);
        showMenu("ma", null, playerModeNames, instant, 0);
    }

    private void closeNewGameMenu() {
        disposeWidgets();
        clearMenu();
    }

    private void handleNewGameKey(int keyCode, int action, int type) {
        if (handleKey(action, type)) {
            if (menuSelection == 0) {
                count = 1;
            } else if (menuSelection == 1) {
                count = 4;
            }

            pushState(10);
        }
    }

    private void advanceAbout(int step) {
        ++aboutTicks;
        // Scrolling starts only after scrollDelay ticks. Once the text has passed contentHeight, it
        // restarts at minus the box height, so it comes back in from below.
        if (aboutTicks >= scrollDelay) {
            int position = aboutText.scrollPixels;
            int contentHeight = aboutText.getContentHeight();
            position += step;
            // Once the text has scrolled out, restart it from below the box
            if (position >= contentHeight) {
                position = -aboutText.height;
            }

            aboutText.scrollPixels = position;
        }

    }

    private void drawAbout(Graphics graphics) {
        paintWidgets(graphics);
        aboutText.paint(graphics);
    }

    private void openAbout() {
        aboutText = new WrappedText(layoutX[0], layoutY[0],
                                textBoxWidths[0], textBoxHeights[0], accentFont,
                                WHITE);
        aboutText.setText(StringTable.getString(48));
        markTick();
        loadBackground("ma");
        addLabel("mc", panelLeft, panelTop, 0, 20, 0, 0, 0);
        addStyledLabel(StringTable.getString(49), boldFont, WHITE,
                       layoutX[1], layoutY[1], 0, 36, 0, 0, 0);
        aboutTicks = 0;
    }

    private void closeAbout() {
        aboutText = null;
        disposeWidgets();
        clearMenu();
    }

    private void handleAboutKey(int action, int type) {
        if (type == KEY_PRESSED && action == FIRE) {
            popState();
        }

    }

    private void scrollHighScores(int step) {
        if (elapsed >= scrollDelay) {
            scrollPos += step;
        }

    }

    private void drawHighScores(Graphics graphics) {
        paintWidgets(graphics);
        int left = offsetX(23);
        int top = offsetY(44);
        int width = scaleWidth(104);
        int height = scaleHeight(104);
        int bottom = top + height;
        Font textFont = plainFont;
        graphics.setClip(left, top, width, height);
        int y = top - scrollPos;
        // Only the list chosen by highlightedTable gets highlighted rows: 1 means the first table and 2
        // the second.
        int firstEnd = drawTextList(graphics, StringTable.getString(60), 0,
                                    left, width, y, top, bottom,
                                    highlightedTable == 1 ? highlightedRanks : noSelection);
        y = firstEnd + textFont.getHeight();
        int secondEnd = drawTextList(graphics, StringTable.getString(61), 1,
                                     left, width, y, top, bottom,
                                     highlightedTable == 2 ? highlightedRanks : noSelection);
        // Both lists scrolled past the top: start again from below the box
        if (secondEnd <= top) {
            scrollPos = -height;
        }
    }

    private int drawTextList(Graphics graphics, String title, int table,
                             int x, int width, int y, int top, int bottom,
                             int[] highlighted) {
        if (y < bottom) {
            Font listFont = plainFont;
            graphics.setFont(highScoreFont);
            graphics.setColor(WHITE);
            if (title != null) {
                WrappedText heading = new WrappedText(x, y, width, canvasHeight,
                                                      highScoreFont, WHITE);
                heading.setText(title);
                heading.setClipToBounds(false);
                heading.paint(graphics);
                y += heading.getContentHeight() + 2;
            }

            int[] values = highScores[table];
            String[] names = highScoreNames[table];
            graphics.setFont(listFont);
            int rowHeight = measureFontHeight(listFont);
            int rankX = x;
            int labelX = x + (listFont.charWidth('8') << 1) + 4;
            int valueX = x + width;
            // Rows above this line are outside the clip and are not drawn
            int hiddenAbove = top - rowHeight;
            int row = 0;
            while (row < values.length && y < bottom) {
                boolean marked = false;
                for (int i = 0; i < highlighted.length; ++i) {
                    if (highlighted[i] == row) {
                        marked = true;
                    }
                }

                graphics.setColor(marked ? YELLOW : WHITE);
                if (y > hiddenAbove) {
                    graphics.drawChars(digitChars, row << 1, 2, rankX, y, 20);
                }

                String valueText = Integer.toString(values[row]);
                int room = valueX - listFont.stringWidth(valueText) - labelX - 5;
                String label = names[row];
                // A label too long for its row pushes the value onto the next line
                boolean wraps = listFont.stringWidth(label) > room;
                if (y > hiddenAbove) {
                    graphics.drawString(label, labelX, y, 20);
                }

                if (wraps) {
                    y += rowHeight;
                }

                if (y > hiddenAbove) {
                    graphics.drawString(valueText, valueX, y, 24);
                }

                y += rowHeight;
                y += 2;
                row++;
            }
        }

        return y;
    }

    private void openHighScores(boolean keepPosition) {
        markTick();
        loadBackground("hx");
        addLabel("hy", panelRight, panelBottom, 0, 40, 100, -5, 6);
        addStyledLabel(StringTable.getString(62), boldFont, 16776960, centerX,
                       panelTop, 5, 17, -200, 5, 6);
        if (!keepPosition) {
            scrollPos = 0;
            elapsed = 0;
        }

        // With highlightedTable 0 no row is highlighted. closeHighScores sets highlightedTable back to 0, so the next
        // opening starts without a highlight.
        if (highlightedTable == 0) {
            highlightedRanks = noSelection;
        }

        highScoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        if (history.empty()) {
            showTip(StringTable.getString(119));
        }
    }

    private void closeHighScores() {
        disposeWidgets();
        clearMenu();
        highlightedTable = 0;
        highScoreFont = null;
    }

    private void handleHighScoresKey(int action, int type) {
        if (type == KEY_PRESSED && (action == FIRE || action == GAME_A)) {
            setState(3);
        }
    }

    private void advanceExitConfirm() {
        ++exitConfirmTicks;
    }

    private void drawExitConfirm(Graphics graphics) {
        paintWidgets(graphics);
        paintMenu(graphics);
    }

    private void openExitConfirm() {
        markTick();
        showMenu("ma", StringTable.getString(82), yesNoNames, false, 1);
        currentFont = plainFont;
        addLabel("mc", panelLeft, panelTop, 0, 20, 0, 0, 0);
        addStyledLabel(StringTable.getString(64), boldFont, WHITE,
                       layoutX[1], layoutY[1], 0, 36, 0, 0, 0);
        exitConfirmTicks = 0;
    }

    private void closeExitConfirm() {
        disposeWidgets();
        clearMenu();
    }

    /**
     * The first entry switches to screen 1. Any other entry returns with popState.
     */
    private void handleExitConfirmKey(int keyCode, int action, int type) {
        if (handleKey(action, type)) {
            if (menuSelection == 0) {
                setState(1);
                return;
            }
            popState();
        }

    }


    private static final int DISP_TIMER = 20;
    private static final int YELLOW = 0x00FFF080;
    private static final int WHITE = 0x00FFFFFF;
    private static final int GRAY = 0x00808080;
    private static final int BLACK = 0x00000000;
    private static final String EMPTY = "";
    private static final String GLUE = ", ";
    private TextLabel[] textLabels;
    private boolean[] slotFlags;
    private int extraTotal;
    int confirmIndex = -1;
    private int readyTimer;
    private WrappedText stageResultText;
    private WrappedText gameResultText;
    private boolean noneEntered;
    private static final String[] pathImageKeys = {"ba", "bb", "bm", "bn"};
    private static final NameCount[] pathStripSpecs = {GameCanvas.TOKEN_FRAMES, GameCanvas.PATH_MARKERS};
    private ImageStrip[] pathStrips;
    private int frameCount;
    private int tokenFrame;
    private int tokenX;
    private int tokenY;
    private int[] pointX;
    private int[] pointY;
    private ScrollableText questionText;
    private int countdown;
    private int phase = 1;
    private int hintIndex;
    private String[] hints;

    private void paintCheckList(Graphics graphics) {
        paintWidgets(graphics);
        if (this.multiplayerMode) {
            graphics.setFont(this.plainFont);
            int lineStep = this.lineHeight();
            int listHeight = this.menuNames.length * lineStep + 8;
            int y = this.offsetY(93) - (listHeight >> 1) + 3;
            int index;
            for (index = 0; index < this.menuNames.length; ++index) {
                int rowAdvance = lineStep;
                int color;
                if (index == this.menuSelection) {
                    color = YELLOW;
                } else {
                    color = WHITE;
                }
                Font font;
                if (index == this.menuSelection) {
                    font = this.scoreFont;
                } else {
                    font = this.plainFont;
                }
                String rowText = this.menuNames[index];
                if (index == this.countRow) {
                    int arrowGap = font.stringWidth(StringTable.getFormatted(35, 4)) >> 1;
                    arrowGap += 4;
                    boolean canRemove = this.checkedCount > this.minPlayers;
                    boolean canAdd = this.checkedCount < this.slotCount;
                    int halfHeight = 1 + (lineStep >> 1);
                    int leftX = this.panelCenterX - arrowGap;
                    int arrowBottom = y + font.getBaselinePosition() - 1;
                    int arrowMiddle = (arrowBottom - halfHeight + arrowBottom) >> 1;
                    int arrowDepth = halfHeight * 221 >> 8;
                    // An arrow is grayed when it cannot act: left at minPlayers, right at slotCount.
                    graphics.setColor(canRemove ? color : GRAY);
                    this.drawTriangle(graphics, leftX, arrowBottom - halfHeight, leftX - arrowDepth, arrowMiddle, leftX, arrowBottom);
                    int rightX = this.panelCenterX + arrowGap;
                    graphics.setColor(canAdd ? color : GRAY);
                    this.drawTriangle(graphics, rightX, arrowBottom - halfHeight, rightX, arrowBottom, arrowDepth + rightX, arrowMiddle);
                    rowAdvance += 4;
                } else if (index >= this.firstSlotRow && index < this.firstSlotRow + this.slotCount) {
                    int slot = index - this.firstSlotRow;
                    if (!this.checkedSlots[slot]) {
                        color = BLACK;
                    }
                    rowText = this.slotNames[slot];
                } else if (index == this.confirmIndex) {
                    y += 4;
                    if (this.multiplayerMode && this.checkedCount < this.minPlayers) {
                        color = BLACK;
                        rowText = StringTable.getString(34);
                    }
                }
                if (rowText != null) {
                    graphics.setFont(font);
                    graphics.setColor(color);
                    graphics.drawString(rowText, this.panelCenterX, y, 17);
                }
                y += rowAdvance;
            }
        } else {
            paintMenu(graphics);
        }
    }

    private void openSelection(boolean resumed) {
        this.showIfIdle(StringTable.getString(116));
        this.markTick();
        // When resumed is true the previous selection state is reused unchanged.
        if (!resumed) {
            this.multiplayerMode = (this.count != 1);
            this.slotCount = (this.multiplayerMode ? 4 : 1);
            this.minPlayers = (this.multiplayerMode ? 2 : 1);
            // Number of slots checked at first: the stored lastPlayerCount in multiplayer mode, otherwise the
            // single slot.
            int checkedAtFirst = this.multiplayerMode ? this.lastPlayerCount : 1;
            // One extra row for confirm, plus the counter row in multiplayer mode.
            int rowTotal = this.slotCount + 1;
            if (this.multiplayerMode) {
                ++rowTotal;
            }
            this.displayRows = new String[rowTotal];
            this.slotNames = new String[this.slotCount];
            this.checkedSlots = new boolean[this.slotCount];
            for (int i = 0; i < this.slotCount; ++i) {
                this.slotNames[i] = this.getPlayerName(i);
                this.checkedSlots[i] = (i < checkedAtFirst);
            }
            this.rebuildRows();
        }
        this.addLabel("mc", this.panelLeft, this.panelTop, 0, 20, 0, 0, 0);
        String text = StringTable.getString(this.multiplayerMode ? 31 : 32);
        int min = Math.min(176 - this.boldFont.stringWidth(text), this.layoutX[1]);
        this.addStyledLabel(text, this.boldFont, WHITE, min, this.layoutY[1], 0, 36, 0, 0, 0);
        String subtitle = null;
        if (!this.multiplayerMode) {
            subtitle = StringTable.getString(33);
        }
        this.editorArmed = false;
        this.showMenu("ma", subtitle, this.displayRows, resumed, 0);
        this.updateHint();
    }

    private void closeSelection(boolean pushed) {
        this.clearEditor();
        this.clearMenu();
        this.disposeWidgets();
        this.saveRecords();
        // When pushed is true the row arrays are kept so openSelection(true) can reuse them.
        if (!pushed) {
            this.displayRows = null;
            this.checkedSlots = null;
            this.slotNames = null;
        }
    }

    private void handleSelectionKey(int keyCode, int action, int type) {
        int slot = this.menuSelection - this.firstSlotRow;
        if (slot >= this.slotCount) {
            slot = -1;
        }
        int previousSelection = this.menuSelection;
        if (this.handleKey(action, type)) {
            if (this.menuSelection == this.confirmIndex) {
                for (int i3 = 0; i3 < this.slotCount; ++i3) {
                    this.setPlayerName(i3, this.slotNames[i3]);
                }
                this.count = this.checkedCount;
                // lastPlayerCount changes only in multiplayer mode, and playersDirty records that it changed.
                if (this.multiplayerMode && this.lastPlayerCount != this.count) {
                    this.playersDirty = true;
                    this.lastPlayerCount = this.count;
                }
                this.setState(12);
                return;
            }
            // Activating an option row only arms the editor. It opens on the following KEY_RELEASED
            // event.
            if (slot >= 0) {
                this.editedSlot = slot;
                this.editorArmed = true;
            }
        } else {
            if (type == GameCanvas.KEY_PRESSED) {
                switch (action) {
                    case 2: {
                        if (this.checkedCount > this.minPlayers) {
                            this.checkedSlots[--this.checkedCount] = false;
                            this.rebuildRows();
                        }
                        break;
                    }
                    case 5: {
                        if (this.checkedCount < this.slotCount) {
                            // Left and right remove or add only the last checked entry. This
                            // assumes the checked entries are a prefix of checkedSlots. removeItem keeps
                            // that true by rotating a removed entry to the end, unchecked.
                            this.checkedSlots[this.checkedCount++] = true;
                            this.rebuildRows();
                        }
                        break;
                    }
                    default: {
                        // Raw key code -8 removes the highlighted entry, and only in multiplayer mode.
                        if (keyCode == -8 && this.multiplayerMode && slot >= 0) {
                            this.removeItem(slot);
                        }
                        break;
                    }
                }
            } else if (type == GameCanvas.KEY_RELEASED) {
                if (this.editorArmed) {
                    this.editorArmed = false;
                    this.openNameEditor();
                }
            }
            if (this.menuSelection != previousSelection) {
                this.updateHint();
            }
        }
    }

    private void updateHint() {
        int slot = this.menuSelection - this.firstSlotRow;
        if (slot >= this.slotCount) {
            slot = -1;
        }
        if (this.menuSelection == this.confirmIndex) {
            this.showMessage(StringTable.getString(123));
        } else if (slot >= 0) {
            this.showMessage(StringTable.getString(124));
        } else {
            this.showMessage(null);
        }
    }

    /**
     * Row layout: an optional counter row (multiplayer mode only), then slotCount option rows, then the
     * confirm row, then null padding. For example, in multiplayer mode with 3 of 4 checked, the length
     * is 6: row 0 is the counter, rows 1-4 are options (row 4 is null), and row 5 is confirm.
     */
    private void rebuildRows() {
        int i = 0;
        if (this.multiplayerMode) {
            this.countRow = 0;
            this.displayRows[i++] = null;
        } else {
            this.countRow = -1;
        }
        this.firstSlotRow = i;
        int checkedCount = 0;
        for (int j = 0; j < this.slotCount; ++j) {
            if (this.checkedSlots[j]) {
                this.displayRows[i++] = this.slotNames[j];
                ++checkedCount;
            } else {
                this.displayRows[i++] = null;
            }
        }
        this.checkedCount = checkedCount;
        if (this.multiplayerMode) {
            this.displayRows[this.countRow] = StringTable.getFormatted(35, this.checkedCount);
        }
        // In multiplayer mode the confirm row is hidden until at least 2 entries are checked, and
        // confirmIndex -1 then matches no row.
        if (this.multiplayerMode && checkedCount < 2) {
            this.confirmIndex = -1;
        } else {
            this.confirmIndex = i;
            this.displayRows[i++] = StringTable.getString(34);
        }
        while (i < this.displayRows.length) {
            this.displayRows[i++] = null;
        }
        this.selectFirstEnabled();
    }

    private void openNameEditor() {
        this.okShown = false;
        this.editForm = new Form(StringTable.getString(36));
        String text = this.slotNames[this.editedSlot];
        this.nameField = new TextField(StringTable.getString(37), text, 10, TextField.ANY);
        this.editForm.append(this.nameField);
        this.okCommand = new Command(StringTable.getString(39), Command.SCREEN, 1);
        // OK is offered only while the field is non-empty. okShown records whether okCommand is
        // currently on the form, so the listener below adds or removes it only on a change.
        if (text.length() != 0) {
            this.okShown = true;
            this.editForm.addCommand(this.okCommand);
        }
        this.cancelCommand = new Command(StringTable.getString(40), Command.BACK, 3);
        this.editForm.addCommand(this.cancelCommand);
        this.editForm.setCommandListener(this);
        this.editForm.setItemStateListener(new ItemStateListener() {
            private final GameCanvas owner;

            {
                this.owner = GameCanvas.this;
            }

            public final void itemStateChanged(Item item) {
                if (item == this.owner.nameField) {
                    boolean b = this.owner.nameField.size() != 0;
                    if (b != this.owner.okShown) {
                        if (b) {
                            this.owner.editForm.addCommand(this.owner.okCommand);
                        } else {
                            this.owner.editForm.removeCommand(this.owner.okCommand);
                        }
                        this.owner.okShown = b;
                    }
                }
            }
        });
        Display.getDisplay(this.app).setCurrent(this.editForm);
    }

    private void clearEditor() {
        this.editForm = null;
        this.nameField = null;
        this.okCommand = null;
        this.cancelCommand = null;
    }

    private void closeEditor() {
        Display.getDisplay(this.app).setCurrent(this);
        this.clearEditor();
    }

    private void handleEditorCommand(Command command) {
        if (command == this.okCommand) {
            String string = this.nameField.getString();
            if (string.length() != 0) {
                this.slotNames[this.editedSlot] = string;
                this.checkedSlots[this.editedSlot] = true;
                this.rebuildRows();
                this.closeEditor();
            }
        } else if (command == this.cancelCommand) {
            this.closeEditor();
        }
    }

    /**
     * Rotates entry i to the end and unchecks it, shifting the later entries up. With slotCount = 4
     * and i = 1, [A,B,C,D] becomes [A,C,D,B]. When i is the last slot, nothing is copied.
     */
    private void removeItem(int i) {
        int moved = this.slotCount - (i + 1);
        String removedName = this.slotNames[i];
        System.arraycopy(this.checkedSlots, i + 1, this.checkedSlots, i, moved);
        System.arraycopy(this.slotNames, i + 1, this.slotNames, i, moved);
        this.slotNames[this.slotCount - 1] = removedName;
        this.checkedSlots[this.slotCount - 1] = false;
        this.rebuildRows();
    }

    private void tickGetReady(int ticks) {
        if (this.readyTimer != 0) {
            if (this.paintCount != 0) {
                this.resetSlots();
            }
            this.readyTimer = Math.max(0, this.readyTimer - ticks);
            if (this.readyTimer == 0) {
                this.showMessage(StringTable.getString(125));
            }
        }
    }

    private void paintGetReady(Graphics graphics) {
        this.drawBackground(graphics, BLACK);
        graphics.setColor(WHITE);
        int lineHeight = this.lineHeight();
        int centerY = this.panelCenterY;
        graphics.drawString(StringTable.getString(102), this.panelCenterX, centerY, 65);
        if (this.readyTimer == 0) {
            graphics.drawString(this.activeName(), this.panelCenterX, centerY + lineHeight, 65);
        }
    }

    private void openGetReady(boolean resumed) {
        this.loadBackground("ma");
        if (!resumed) {
            this.paintCount = 0;
            // readyTimer is decreased by the step passed to tickGetReady.
            this.readyTimer = DISP_TIMER;
            this.showDefaultPrompt();
            this.rulesText = null;
        }
    }

    private void handleGetReadyKey(int action, int type) {
        if (type == GameCanvas.KEY_PRESSED) {
            if (this.readyTimer == 0) {
                if (action == FIRE) {
                    this.startFirstTurn();
                }
            }
        }
    }

    private void advanceStageResult() {
        ++this.revealTicks;
    }

    private void paintStageResult(Graphics graphics) {
        this.drawBackground(graphics, BLACK);
        graphics.setColor(WHITE);
        if (this.count > 1) {
            if (this.revealTicks < 60) {
                this.paintStageMessage(graphics);
            } else if (this.count > 1) {
                int nameX = this.offsetX(15);
                int centerY = this.panelCenterY;
                int rowWidth = this.scaleWidth(145);
                int lineHeight = this.lineHeight();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Centres the ranking vertically around panelCenterY.
                int y = centerY - lineHeight * this.count / 2;
                for (int i = 0; i < this.count; ++i) {
                    String formatted = StringTable.getFormatted(101, this.getSlotScore(i));
                    int labelWidth = rowWidth - 5 - this.plainFont.stringWidth(formatted);
                    if (this.plainFont.stringWidth(this.getPlayerName(i)) > labelWidth) {
                        labelWidth -= this.plainFont.stringWidth("...");
                    }
                    graphics.setClip(nameX, y - 2, labelWidth, lineHeight + 2);
                    graphics.drawString(this.getPlayerName(i), nameX, y, 20);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    if (this.plainFont.stringWidth(this.getPlayerName(i)) > labelWidth) {
                        graphics.drawString("...", nameX + labelWidth, y, 20);
                    }
                    graphics.drawString(formatted, nameX + rowWidth, y, 24);
                    y += lineHeight;
                }
            }
        } else {
            this.paintStageMessage(graphics);
        }
    }

    private void openStageResult(boolean resumed) {
        this.loadBackground("ma");
        if (!resumed) {
            this.revealTicks = 0;
            this.showDefaultPrompt();
            this.showMessage(StringTable.getString(125));
            if (this.stageWon) {
                this.soundPlayer.setSequence(TonePlayer.TONE_D);
            } else {
                this.soundPlayer.setSequence(TonePlayer.TONE_E);
            }
            if (this.optionValues[0] == 1) {
                this.soundPlayer.setStopPending(true);
            }
            this.stageResultText = new WrappedText(this.offsetX(17), this.offsetY(48), this.scaleWidth(140), this.scaleHeight(116), this.plainFont, WHITE);
            this.rulesText = null;
        }
    }

    private void closeStageResult(boolean pushed) {
        if (!pushed) {
            this.stageResultText = null;
            this.tiedShowcase = false;
            this.tiedSlots = null;
            this.tiedScores = null;
        }
    }

    private void handleStageResultKey(int action, int type) {
        if (type == GameCanvas.KEY_PRESSED) {
            if (action == FIRE) {
                if (this.revealTicks < 15) {
                    this.revealTicks = 15;
                } else if (this.revealTicks < 30) {
                    this.revealTicks = 30;
                } else if (this.revealTicks < 45) {
                    this.revealTicks = 45;
                } else if (this.count > 1) {
                    if (this.revealTicks < 60) {
                        this.revealTicks = 60;
                    } else if (this.revealTicks > 60) {
                        this.nextTurn();
                    }
                } else {
                    this.nextTurn();
                }
            }
        }
    }

    private void paintStageMessage(Graphics graphics) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(StringTable.getFormatted(99, GameCanvas.EMPTY));
        if (this.revealTicks < 30 && this.revealTicks > 15) {
            stringBuffer.append(WrappedText.NEWLINES);
            String shownName = GameCanvas.EMPTY;
            if (!this.tiedShowcase) {
                shownName = this.activeName();
            }
            stringBuffer.append(StringTable.getFormatted(this.stageWon ? 94 : 95, shownName));
        } else {
            if (this.revealTicks > 30) {
                stringBuffer.append(WrappedText.NEWLINES);
                if (this.tiedShowcase) {
                    // With tiedShowcase set, both tiedSlots and tiedScores need at least
                    // two entries.
                    stringBuffer.append(new StringBuffer().append(this.playerNames[this.tiedSlots[0]]).append(GameCanvas.GLUE).toString());
                    stringBuffer.append(StringTable.getFormatted(100, this.tiedScores[0]));
                } else {
                    stringBuffer.append(StringTable.getFormatted(100, this.stagePoints));
                }
            }
            if (this.revealTicks > 45) {
                stringBuffer.append('\n');
                if (this.tiedShowcase) {
                    stringBuffer.append(new StringBuffer().append(this.playerNames[this.tiedSlots[1]]).append(GameCanvas.GLUE).toString());
                    stringBuffer.append(StringTable.getFormatted(100, this.tiedScores[1]));
                } else {
                    stringBuffer.append(StringTable.getFormatted(96, this.activeScore()));
                }
            }
        }
        this.stageResultText.setText(stringBuffer.toString());
        this.stageResultText.paint(graphics);
    }

    private void advanceGameResult(int ticks) {
        // Skipped on the first tick after openGameResult resets scoreTicks to 0.
        if (this.scoreTicks > 0) {
            this.writeScores();
        }
        this.scoreTicks += ticks;
    }

    private void paintGameResult(Graphics graphics) {
        this.drawBackground(graphics, BLACK);
        graphics.setColor(WHITE);
        this.paintGameMessage(graphics);
    }

    private void openGameResult(boolean resuming) {
        if (!resuming) {
            this.showDefaultPrompt();
            this.showMessage(StringTable.getString(125));
            this.soundPlayer.setSequence(this.gameCompleted ? TonePlayer.TONE_D : TonePlayer.TONE_E);
            if (this.optionValues[0] == 1) {
                this.soundPlayer.setStopPending(true);
            }
            this.scoreTicks = 0;
            this.gameResultText = new WrappedText(this.offsetX(17), this.offsetY(48), this.scaleWidth(140), this.scaleHeight(116), this.plainFont, WHITE);
            this.noneEntered = true;
            for (int i = 0; i < this.count; ++i) {
                if (this.getSlotRank(i) >= 0) {
                    this.noneEntered = false;
                }
            }
            this.selectLeader();
        }
        this.loadBackground("ma");
    }

    private void selectLeader() {
        int count = this.count;
        int[] array = new int[count];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.getSlotScore(i);
        }
        int n = 0;
        int index = 0;
        for (int j = 0; j < array.length; ++j) {
            if (array[j] >= n) {
                n = array[j];
                index = j;
            }
        }
        this.activeSlot = index;
    }

    private void closeGameResult(boolean pushed) {
        if (!pushed) {
            this.gameResultText = null;
        }
    }

    private void handleGameResultKey(int action, int type) {
        if (type == GameCanvas.KEY_PRESSED) {
            if (action == FIRE) {
                if (this.scoreTicks < 15) {
                    this.scoreTicks = 15;
                } else if (this.scoreTicks < 30) {
                    this.scoreTicks = 30;
                } else if (this.scoreTicks < 55) {
                    // When stageUnlocked or noneEntered holds, one more stage at 55 shows its message before
                    // saving. Otherwise the third press saves directly.
                    if (this.stageUnlocked || this.noneEntered) {
                        this.scoreTicks = 55;
                    } else {
                        this.showNewHighScores();
                    }
                } else {
                    this.showNewHighScores();
                }
            }
        }
    }

    private void showNewHighScores() {
        this.highlightedRanks = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.highlightedRanks[i] = this.getSlotRank(i);
        }
        if (this.count > 1) {
            this.highlightedTable = 2;
        } else {
            this.highlightedTable = 1;
        }
        this.setState(8);
    }

    private void paintGameMessage(Graphics graphics) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(StringTable.getString(this.gameCompleted ? 92 : 93));
        // After stage 55, message 98 (stageUnlocked) takes precedence over 137 (noneEntered) and replaces the
        // name and field lines.
        if (this.scoreTicks > 55 && (this.stageUnlocked || this.noneEntered)) {
            if (this.stageUnlocked) {
                stringBuffer.append(WrappedText.NEWLINES);
                stringBuffer.append(StringTable.getString(98));
            } else if (this.noneEntered) {
                stringBuffer.append(WrappedText.NEWLINES);
                stringBuffer.append(StringTable.getString(137));
            }
        } else {
            if (this.scoreTicks > 15) {
                stringBuffer.append(WrappedText.NEWLINES);
                stringBuffer.append(StringTable.getFormatted(this.gameCompleted ? 94 : 95, this.activeName()));
            }
            if (this.scoreTicks > 30) {
                stringBuffer.append('\n');
                stringBuffer.append(StringTable.getFormatted(97, this.activeScore()));
            }
        }
        this.gameResultText.setText(stringBuffer.toString());
        this.gameResultText.paint(graphics);
    }

    private void tickPathStage(int elapsedFrames) {
        ++this.frameCount;
        switch (this.phase) {
            case 0: {
                // Frame 6 is when the slide-in in paintPathStage ends.
                if (this.frameCount == 6) {
                    this.openHintPanel();
                    return;
                }
                break;
            }
            case 3: {
                // tokenDelay is post-decremented, so a step happens only once it has counted down past
                // zero. A delay of 3 gives 4 ticks per step on the diagonal, and a delay of 1
                // gives 2 ticks per step beyond point 50.
                if (this.tokenPosition != this.tokenGoal && this.tokenDelay-- <= 0) {
                    if (this.optionValues[0] == 1) {
                        byte[] array;
                        if ((this.tokenPosition & 0x1) == 0x0) {
                            array = TonePlayer.TONE_B;
                        } else if (this.tokenPosition < 40) {
                            array = TonePlayer.TONE_A;
                        } else {
                            array = TonePlayer.TONE_C;
                        }
                        this.soundPlayer.setSequence(array);
                        this.soundPlayer.setStopPending(true);
                    }
                    if (++this.tokenFrame >= this.pathStrips[0].getFrameCount()) {
                        this.tokenFrame = 0;
                    }
                    if (this.tokenPosition < 55) {
                        ++this.tokenPosition;
                    }
                    // Point 51 is the first point down the right side. Once the token gets there,
                    // the tokenGoal moves to the last point (55) so it carries on down the side.
                    if (this.tokenPosition == 51) {
                        this.tokenGoal = 55;
                    }
                    this.tokenDelay = ((this.tokenPosition > 50) ? 1 : 3);
                }
                if (this.tokenPosition == this.tokenGoal) {
                    if (this.optionValues[0] == 1) {
                        this.soundPlayer.requestStop();
                    }
                    this.openHintPanel();
                    return;
                }
                break;
            }
            case 4: {
                if (--this.countdown > 0) {
                    break;
                }
                // True only when the tokenGoal never moved past the diagonal and the last row is
                // current.
                this.commitScore(this.tokenGoal <= 50 && this.rowIndex == this.rows.length - 1);
                break;
            }
            default:
                break;
        }
    }

    private void releaseImages() {
        ImageCache.releaseImages(GameCanvas.pathImageKeys);
        ImageCache.releaseStrips(this.pathStrips);
        this.pathImages = null;
        this.pathStrips = null;
    }

    private void releasePathStage() {
        if (this.pathImages != null) {
            this.releaseImages();
        }
        this.rows = null;
        this.pointX = null;
        this.pointY = null;
        this.questionText = null;
        this.answerField = null;
        this.hints = null;
        this.closeInfoPanel();
    }

    private void loadImages() {
        this.setPendingText(StringTable.getString(129));
        this.pathImages = ImageCache.getImages(GameCanvas.pathImageKeys);
        this.pathStrips = ImageCache.createStrips(GameCanvas.pathStripSpecs);
        // paintPathStage relies on pathImages[1] being the panel and on pathImages[2] and pathImages[3], in
        // pathImageKeys order.
        this.setBackground(this.pathImages[0]);
    }

    private void setupPathStage() {
        this.rows = this.loadItemsByPrice(3, 2, false);
        this.guessField = new DigitField(this, 0, 0, 2);
        this.guessField.setFont(this.titleFont);
        this.guessField.setColor(WHITE);
        this.guessField.setLabelId(101);
        this.hints = new String[5];
        this.hints[0] = StringTable.getString(127);
        for (int i = 0; i < this.rows.length; ++i) {
            this.hints[i + 1] = new StringBuffer().append(this.rows[i].name).append("\n").append(this.rows[i].description).append("\n ").append(StringTable.getFormatted(101, this.rows[i].price)).toString();
        }
        this.hints[4] = StringTable.getString(128);
        this.pointX = new int[56];
        this.pointY = new int[56];
        int startX = this.offsetX(3);
        int startY = this.offsetY(127);
        int spanX = this.offsetX(153) - startX;
        int spanY = this.offsetY(42) - startY;
        int index = 0;
        // 51 points along the diagonal track, then 5 points down the right side
        for (int j = 0; j <= 50; ++j) {
            // Multiplying before dividing keeps the steps even. With spanX = 150, point 25 is 75 px
            // along.
            this.pointX[index] = startX + j * spanX / 50;
            this.pointY[index++] = startY + j * spanY / 50;
        }
        int sideX = this.offsetX(168);
        int sideTop = this.offsetY(35);
        int sideSpan = this.offsetY(300) - sideTop;
        for (int k = 0; k < 5; ++k) {
            this.pointX[index] = sideX;
            // k stops at 4, so the last side point is 4/5 of the way down. With sideSpan = 265 that is
            // 212 px below sideTop.
            this.pointY[index++] = sideTop + k * sideSpan / 5;
        }
        this.rowIndex = 0;
        this.loadImages();
        int panelHeight;
        // The questionText fits inside the panel image, minus 2 px, and minus one text line in compact
        // layout.
        int textHeight = panelHeight = this.pathImages[1].getHeight();
        if (this.compactLayout) {
            textHeight -= this.defaultFont.getHeight();
        }
        (this.questionText = new ScrollableText(Math.max(1, this.offsetX(2)), this.panelBottom - panelHeight + 1, Math.min(this.scaleWidth(172), this.canvasWidth - 2), textHeight - 2, this.plainFont, WHITE)).setArrowsEnabled(true);
        this.questionText.setScrollStep(1);
        if (this.compactLayout) {
            this.questionText.setAutoExpand(false);
        }
        this.frameCount = 0;
        this.hintIndex = 0;
        this.tokenFrame = 0;
        this.tokenX = this.pointX[0];
        this.tokenY = this.pointY[0];
        this.tokenGoal = 0;
        this.tokenPosition = 0;
        this.tokenDelay = 0;
        this.countdown = 20;
        int coins = 250;
        for (int l = 0; l < this.rows.length; ++l) {
            coins += this.rows[l].price;
        }
        this.offerPoints(coins);
        this.openInfoPanel();
        this.showQuestion();
    }

    private void paintPathStage(Graphics graphics) {
        this.drawBackground(graphics, BLACK);
        int centerX = this.panelCenterX;
        int top = this.panelTop;
        int x10 = this.pointX[10];
        int y10 = this.pointY[10];
        int x20 = this.pointX[20];
        int y20 = this.pointY[20];
        int x30 = this.pointX[30];
        int y30 = this.pointY[30];
        int x40 = this.pointX[40];
        int y40 = this.pointY[40];
        int x50 = this.pointX[50];
        int y50 = this.pointY[50];
        int dx10;
        int dx20;
        int dx30;
        int dx40;
        int dx50;
        if (this.frameCount < 6) {
            dx10 = 176 - x10;
            dx20 = 176 - x20;
            dx30 = 176 - x30;
            dx40 = 176 - x40;
            dx50 = 176 - x50;
            int framesLeft = 6 - this.frameCount;
            centerX -= framesLeft * 10;
            x10 += framesLeft * dx10 / 6;
            x20 += framesLeft * dx20 / 6;
            x30 += framesLeft * dx30 / 6;
            x40 += framesLeft * dx40 / 6;
            x50 += framesLeft * dx50 / 6;
        }
        graphics.drawImage(this.pathImages[2], centerX, top, 17);
        // The token is drawn at the point saved by the previous paint, and the target is only
        // updated afterwards, so the token trails the tokenPosition by one frame. It is drawn before
        // the markers, so the markers cover it.
        this.pathStrips[0].drawFrame(graphics, this.tokenFrame, this.tokenX, this.tokenY, 33);
        this.tokenX = this.pointX[this.tokenPosition];
        this.tokenY = this.pointY[this.tokenPosition];
        this.pathStrips[1].drawFrame(graphics, 0, x10, y10, 3);
        this.pathStrips[1].drawFrame(graphics, 1, x20, y20, 3);
        this.pathStrips[1].drawFrame(graphics, 2, x30, y30, 3);
        this.pathStrips[1].drawFrame(graphics, 3, x40, y40, 3);
        this.pathStrips[1].drawFrame(graphics, 4, x50, y50, 3);
        graphics.drawImage(this.pathImages[1], this.panelCenterX, this.panelBottom, 33);
        // The questionText is shown only while rows remain.
        if (this.rowIndex < this.rows.length) {
            this.questionText.paint(graphics);
        }
        int padBottom = this.panelBottom - this.pathImages[1].getHeight() - 2;
        Image image = this.pathImages[3];
        // Anchor 40 is BOTTOM|RIGHT. The answer pad sits 1 px above this image, ending 2 px left
        // of the narrower of panelRight and the canvas width.
        graphics.drawImage(image, this.panelRight, padBottom, 40);
        int rightEdge = Math.min(this.panelRight, this.canvasWidth);
        int padWidth = this.guessField.getPreferredWidth();
        int padX = rightEdge - padWidth - 2;
        int padY = padBottom - 1;
        this.guessField.setPosition(padX, padY);
        this.guessField.paint(graphics);
        if (this.phase == 1) {
            this.paintInfoPanel(graphics);
        }
    }


	String[] textLines;
	int textLineCount;
	static final NameCount STRIP_AL = new NameCount("al", 10);
	static final NameCount STRIP_BK = new NameCount("bk", 3);
	static final NameCount STRIP_BL = new NameCount("bl", 5);
	static final NameCount STRIP_FJ = new NameCount("fj", 5);
	static final NameCount STRIP_HH = new NameCount("hh", 2);
	static final NameCount STRIP_HJ = new NameCount("hj", 2);
	static final NameCount STRIP_HF = new NameCount("hf", 10);
	static final NameCount STRIP_HG = new NameCount("hg", 10);
	static final NameCount STRIP_HI = new NameCount("hi", 4);
	int[][] valueTable;
	String[][] textTable;
	private static final String[] OPTION_LABELS = { StringTable.getString(12), StringTable.getString(13) };
	int primaryIndex = -1;
	int secondaryIndex = -1;
	private static final String[] budgetImageKeys = { "da", "db", "dc", "dd", "df" };
	private Image[] budgetImages;
	private int elapsedTicks;
	private char[] highDigits;
	private int targetHigh;
	private int tooMuchTimer;
	private boolean entering;
	private boolean panelOpen;
	private static final int[] digitOffsets = { 30, 47, 64, 80 };
	private int pickedTotal;
	private boolean rulesOpen;
	private int secondsLeft;
	private ScrollableText questionBox;

	private void handlePathStageKey(int keyCode, int action, int type) {
		if (type == KEY_PRESSED) {

			if (phase == 1) {

				if (handlePanelKey(keyCode, action, type))
					return;

				if (hintIndex == 0)
					return;

				// hintIndex == 4 means every row was scored, so the next fire moves to phase 4 with a
				// countdown of 20.
				if (hintIndex == 4) {
					countdown = 20;

					phase = 4;
				} else if (tokenGoal <= 50) {
					if (rowIndex < rows.length - 1) {

						rowIndex++;

						showQuestion();
					} else {
						// Reached only while tokenGoal stayed within 50: every row's price is awarded,
						// plus a 250 bonus.
						for (int k = 0; k < rows.length; k++) {
							addPoints(rows[k].price);
						}

						addPoints(250);

						hintIndex = 4;
						openHintPanel();
					}
				} else {
					countdown = 20;

					phase = 4;
				}
				return;
			} else if (phase == 2) {

				if (guessField.handleKey(keyCode)) {
				} else if (action == UP) {

					questionText.scrollUp();
				} else if (action == DOWN) {

					questionText.scrollDown();
				} else if (action == FIRE) {

					int answer = guessField.getValue();
					// Non-positive entries are ignored. The gap between the guess and the price is
					// added to tokenGoal, e.g. price 120 with guess 100 adds 20.
					if (answer > 0) {

						int diff = Math.abs(rows[rowIndex].price - answer);

						phase = 3;

						tokenDelay = 0;

						tokenGoal += diff;
						int over = tokenGoal - 50;
						if (over > 0) {
							// Any overshoot is clamped to 51, so tokenGoal stays just past the limit of
							// 50. The tokenGoal <= 50 test in phase 1 then sends play to phase 4.
							tokenGoal = 50 + 1;

							hintIndex++;
						} else {
							hintIndex++;
						}

						showMessage(null);
					}
				}
				return;
			}
		}
	}

	private void showQuestion() {
		String desc = (rows[rowIndex].description.length() == 0) ? "" : (" - " + rows[rowIndex].description);
		questionText.setText(rows[rowIndex].name + desc);

		phase = 2;

		guessField.reset();
	}

	private void openHintPanel() {
		phase = 1;

		// hints must hold an entry for every value hintIndex takes.
		setPanelTitle(hints[hintIndex]);
	}

	private void tickBudgetStage(int frames) {

		elapsedTicks++;

		// the slide-in animation has ended
		if (elapsedTicks == 19) {
			panelOpen = true;
			slideDone = true;
		}

		if (lockTimer > 0) {
			lockTimer = Math.max(0, lockTimer - frames);
			return;
		}

		if (inRangeTimer > 0) {
			inRangeTimer = Math.max(0, inRangeTimer - frames);
			return;
		}

		if (tooMuchTimer > 0) {
			tooMuchTimer = Math.max(0, tooMuchTimer - frames);
			return;
		}

		if (failFlag) {
			commitScore(false);
		}

		if (successFlag) {
			commitScore(true);
		}

		if (!panelOpen && slideDone) {
			setItemProgress(frames);
		}
	}

	private void paintBudgetStage(Graphics dst) {
		drawBackground(dst, BLACK);

		// The right image slides left 10 pixels a tick over ticks 0-9 and stops at min(panelRight,
		// canvasWidth). The bottom image then slides right 10 pixels a tick over ticks 10-18 and
		// rests at panelLeft from tick 19, when tickBudgetStage sets panelOpen and slideDone.
		int startX = Math.min(panelRight, canvasWidth) + 100;
		int y = panelTop + 5;

		if (elapsedTicks < 10) {
			dst.drawImage(budgetImages[4], startX - elapsedTicks * 10, y, Graphics.TOP | Graphics.RIGHT);
		} else {
			dst.drawImage(budgetImages[4], startX - 100, y, Graphics.TOP | Graphics.RIGHT);

			int bottomX = panelLeft - 100;
			int bottomY = panelBottom;

			if (elapsedTicks >= 10 && elapsedTicks < 19) {
				dst.drawImage(budgetImages[1], bottomX + (elapsedTicks - 10) * 10, bottomY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				dst.drawImage(budgetImages[1], bottomX + 100, bottomY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		int col;
		int row;

		if (slideDone) {
			dst.setColor(0xffff00);
			dst.setFont(targetFont);
			int halfHeight = budgetImages[1].getHeight();
			halfHeight >>= 1;
			int timeOutBaseY = panelBottom - halfHeight;

			dst.drawString(StringTable.getString(107), offsetX(92), timeOutBaseY - (targetFont.getHeight() >> 1),
					Graphics.TOP | Graphics.RIGHT);

			dst.setColor(WHITE);
			int digitWidth = titleFont.charWidth('0');

			row = offsetY(166);
			col = offsetX(171);
			if (compactLayout)
				row -= scaleHeight(8);

			for (int i = 1; i >= 0; i--) {
				dst.drawChar(highDigits[i], col, row, Graphics.BOTTOM | Graphics.RIGHT);
				col -= digitWidth;
			}

			dst.drawChar('-', col, row, Graphics.BOTTOM | Graphics.RIGHT);
			col -= digitWidth;

			for (int i = 1; i >= 0; i--) {
				dst.drawChar(lowDigits[i], col, row, Graphics.BOTTOM | Graphics.RIGHT);
				col -= digitWidth;
			}

			if (inRangeTimer > 0 && lockTimer == 0) {
				row = offsetY(23) - (titleFont.getHeight() >> 1);
				col = offsetX(55);

				dst.setFont(titleFont);
				dst.setColor(WHITE);
				dst.drawString(StringTable.getString(50), col, row, Graphics.TOP | Graphics.HCENTER);
			} else if (tooMuchTimer > 0 && lockTimer == 0) {
				row = offsetY(23) - titleFont.getHeight() / 2;
				col = offsetX(55);

				dst.setFont(titleFont);
				dst.setColor(WHITE);
				dst.drawString(StringTable.getString(88), col, row, Graphics.TOP | Graphics.HCENTER);
			} else {
				dst.setColor(WHITE);
				dst.setFont(titleFont);

				if (lockTimer == 0) {
					for (int i = 0; i < totalDigits.length; i++)
						totalDigits[i] = '0';
				}

				int digY = offsetY(23) - titleFont.getHeight() / 2;

				for (int i = 0; i < totalDigits.length; i++) {
					dst.drawChar(totalDigits[i], offsetX(digitOffsets[i]), digY, Graphics.TOP | Graphics.HCENTER);
				}

				dst.drawChar(',', offsetX(55), offsetY(35), Graphics.BOTTOM | Graphics.HCENTER);
			}

			paintShopItems(dst);

			// entry box above the selected item
			if (!browsingList && entering) {
				int boxHeight = smallFont.getHeight() + 4;

				int itemY = itemRows[cursorRow].getTop() - boxHeight - 2;

				int boxX = Math.max(0, offsetX(10) - 2);
				int boxWidth = Math.min(canvasWidth - boxX, scaleWidth(160) + 4);

				dst.setColor(BLACK);
				dst.drawRect(boxX, itemY, boxWidth - 1, boxHeight - 1);
				dst.setColor(0xFFF6D5);
				dst.fillRect(boxX + 1, itemY + 1, boxWidth - 2, boxHeight - 2);

				int textY = itemY + (boxHeight - 2);

				dst.setFont(smallFont);
				dst.setColor(BLACK);
				dst.drawString(StringTable.getString(104), boxX + 2, textY, Graphics.BOTTOM | Graphics.LEFT);

				DigitField field = quantityFields[cursorRow];
				field.setPlaceholder('_');
				field.setColor(BLACK);
				field.setPosition(boxX + boxWidth - field.getPreferredWidth() - 5, textY);
				field.paint(dst);
			}

			if (panelOpen) {
				setPanelTitle(targetText);
				paintInfoPanel(dst);
			}
		}
	}

	private void setupBudgetStage(boolean resuming) {
		if (!resuming) {
			elapsedTicks = 0;
			budgetImages = ImageCache.getImages(budgetImageKeys);

			setShopItems(loadItemsByPrice(5, 2, false), offsetX(10), offsetY(55), scaleWidth(160),
					scaleHeight(88), plainFont, 0x666666);

			overlayWidth = 5 + (plainFont.charWidth('0') << 1);

			lowDigits = new char[] { '1', '5' };
			targetLow = 1500;
			highDigits = new char[] { '2', '1' };
			targetHigh = 2100;

			int low = targetLow / 100;
			int high = targetHigh / 100;
			targetText = StringTable.getFormatted(105, low, high);

			totalDigits = new char[] { '0', '0', '0', '0' };
			// There is one field per loaded item. cursorRow indexes this array, so it must stay
			// below 5.
			quantityFields = new DigitField[5];
			for (int i = 0; i < 5; i++) {
				quantityFields[i] = new DigitField(this, 0, 0, 2);
				quantityFields[i].setFont(smallFont);
			}

			lockTimer = 0;
			inRangeTimer = 0;
			tooMuchTimer = 0;
			slideDone = false;
			failFlag = false;
			successFlag = false;
			rangeHit = false;
			browsingList = true;
			entering = false;
			panelOpen = false;

			openInfoPanel();

			offerPoints(500);

			soundPlayer.setSequence(TonePlayer.TONE_F);
		}

		setPendingText(StringTable.getString(106));

		setBackground(budgetImages[0]);
	}

	private void releaseBudgetStage() {
		budgetImages = null;
		ImageCache.releaseImages(budgetImageKeys);

		elapsedTicks = 0;
		lowDigits = null;
		highDigits = null;
		totalDigits = null;
		quantityFields = null;
		closeInfoPanel();
		clearShopItems();
	}

	private void handleBudgetStageKey(int keyCode, int action, int type) {
		if (type != KEY_PRESSED)
			return;

		if (lockTimer != 0 || inRangeTimer != 0 || tooMuchTimer != 0)
			return;

		if (successFlag || failFlag)
			return;

		if (panelOpen) {
			if (handlePanelKey(keyCode, action, type))
				return;
			panelOpen = false;
			browsingList = true;
			showDefaultMessage();
			return;
		}

		if (browsingList) {

			if (handleNavKey(action))
				return;

			// Fire enters number entry for the selected item, and enteredQuantity starts from that
			// field's current value.
			if (action == FIRE) {
				browsingList = false;
				entering = true;
				enteredQuantity = quantityFields[cursorRow].getValue();
				quantityFields[cursorRow].notifyCleared();
			}
		} else if (entering) {

			if (quantityFields[cursorRow].handleKey(keyCode)) {
				enteredQuantity = quantityFields[cursorRow].getValue();
			} else if (handleNavKey(action)) {
				enteredQuantity = quantityFields[cursorRow].getValue();
			} else if (action == UP) {
			} else if (action == DOWN) {
			} else if (action == FIRE) {

				if (enteredQuantity > 0) {
					if (!allPurchased()) {
						String text = String.valueOf(enteredQuantity);

						setOverlayLabel(cursorRow, text);

						int total = enteredQuantity * itemPrice(cursorRow);
						char[] chars = String.valueOf(total).toCharArray();
						// Example: a total of 840 gives "840", offset 1, and totalDigits "0840". A
						// total of more than four digits never meets the start test and shows as
						// 0000.
						int offset = totalDigits.length - chars.length;

						// right-align the total, padding the front with '0'
						boolean started = false;
						for (int i = 0; i < totalDigits.length; i++) {
							if (started) {
								totalDigits[i] = chars[i - offset];
							} else if (chars.length + i == totalDigits.length) {
								started = true;
								totalDigits[i] = chars[i - offset];
							} else {
								totalDigits[i] = '0';
							}
						}

						confirmSelection();

						lockTimer = 15;

						// Totals inside [targetLow, targetHigh] score 100 and set rangeHit, which
						// stays set. Totals below targetLow score nothing, but play continues.
						// Anything above targetHigh loses at once. When the last item is bought,
						// the session is a win only if some purchase ever hit the range.
						if (total <= targetHigh) {
							if (total >= targetLow) {
								addPoints(100);

								inRangeTimer = 15;

								rangeHit = true;

								if (optionValues[0] == 1) {
									soundPlayer.setStopPending(true);
								}
							}

							if (allPurchased()) {
								if (rangeHit)
									successFlag = true;
								else
									failFlag = true;
							}
						} else {
							tooMuchTimer = 15;
							failFlag = true;
						}

						browsingList = true;
						entering = false;

						showDefaultMessage();
					}
				}
			}
		}
	}

	private void tickPicksStage(int frames) {

		if (!rulesOpen && picksFrames > 20 && !winFlag && !loseFlag) {
			setItemProgress(frames);
		}

		// The session ends only after the message timers drain, and paintPicksStage decrements those
		// once per paint, not per tick. A win pays out prizeTotal, the totalPrice() taken at setup.
		if (winTimer == 0 && loseTimer == 0) {
			if (loseFlag) {
				commitScore(false);
			} else if (winFlag) {
				addPoints(prizeTotal);
				commitScore(true);
			}
		}

		picksFrames++;
	}

	private void paintPicksStage(Graphics dst) {
		paintWidgets(dst);

		int w, h;

		if (picksFrames >= 20) {
			if (picksFrames == 20)
				rulesOpen = true;

			paintShopItems(dst);

			dst.setColor(WHITE);
			Font font = dst.getFont();

			int rowStep = scaleHeight(18);

			int letterSpacing = font.charWidth('0') + 1;

			int cy = offsetY(4);
			int ch = scaleHeight(13);
			int textY = cy + ((ch - font.getHeight()) >> 1);
			StringBuffer priceText;

			for (int code = 0; code < 3; code++) {
				if (pickFilled[code]) {
					priceText = new StringBuffer();
					for (int i = 0; i < 4; i++)
						priceText.append(pickedPrices[code][i]);

					String msg = StringTable.getFormatted(101, priceText.toString());

					cy = offsetX(13) + ((scaleWidth(53) - letterSpacing * msg.length()) >> 1);
					for (int k = 0; k < msg.length(); k++) {
						dst.drawChar(msg.charAt(k), cy, textY, Graphics.TOP | Graphics.LEFT);
						cy += letterSpacing;
					}
				}
				// textY advances even for empty slots, so each slot keeps a fixed row.
				textY += rowStep;
			}

			// winTimer is set by a win and shows string 50. loseTimer is set by a loss and
			// shows string 88, the same strings as the hit and over-budget messages of the
			// purchase screen.
			if (winTimer > 0) {
				int msgY = offsetY(65) + titleFont.getHeight() / 2;
				int msgX = offsetX(125);

				dst.setFont(titleFont);
				dst.setColor(WHITE);
				dst.drawString(StringTable.getString(50), msgX, msgY, Graphics.BOTTOM | Graphics.HCENTER);
				winTimer--;
			} else if (loseTimer > 0) {
				int msgY = offsetY(65) + titleFont.getHeight() / 2;
				int msgX = offsetX(125);

				dst.setFont(titleFont);
				dst.setColor(WHITE);
				dst.drawString(StringTable.getString(88), msgX, msgY, Graphics.BOTTOM | Graphics.HCENTER);
				loseTimer--;
			} else {

				dst.setFont(titleFont);

				h = titleFont.getHeight();

				StringBuffer limitText = new StringBuffer();

				for (int k = 0; k < limitDigits.length; k++) {
					limitText.append(limitDigits[k]);
				}

				String msg = StringTable.getFormatted(101, limitText.toString());

				int len = msg.length();
				int charStep = Math.min(titleFont.charWidth('0') + scaleWidth(3), 58 / len);
				w = len * charStep;

				textY = offsetY(56) + ((scaleHeight(18) - h) >> 1);

				int charX = offsetX(96) + ((scaleWidth(58) - w + charStep) >> 1);

				for (int k = 0; k < len; k++) {
					dst.drawChar(msg.charAt(k), charX, textY, Graphics.TOP | Graphics.HCENTER);
					charX += charStep;
				}
			}

			if (rulesOpen) {
				setPanelTitle(StringTable.getString(90));
				paintInfoPanel(dst);
			}
		}
	}

	private void setupPicksStage(boolean resuming) {
		if (!resuming) {
			picksFrames = 0;
			picksImages = ImageCache.getImages(picksImageKeys);

			int shopY = offsetY(87);
			if (compactLayout)
				shopY -= scaleHeight(7);

			setShopItems(loadItemsInRange(5, 100, 2000, false), offsetX(6), shopY, scaleWidth(164),
					scaleHeight(83), plainFont, 0x969696);

			prizeTotal = totalPrice();
			priceLimit = sumMiddlePrices();

			limitDigits = new char[4];
			char[] chars = String.valueOf(priceLimit).toCharArray();
			int offset = limitDigits.length - chars.length;

			// right-align the target, padding the front with spaces
			boolean started = false;
			for (int i = 0; i < limitDigits.length; i++) {
				if (started) {
					limitDigits[i] = chars[i - offset];
				} else if (chars.length + i == limitDigits.length) {
					started = true;
					limitDigits[i] = chars[i - offset];
				} else {
					limitDigits[i] = ' ';
				}
			}

			pickSlot = 2;
			pickedTotal = 0;

			winFlag = false;
			loseFlag = false;
			winTimer = 0;
			loseTimer = 0;

			pickFilled = new boolean[3];
			pickedPrices = new char[3][4];
			for (int col = 0; col < pickedPrices.length; col++) {
				char[] digits = pickedPrices[col];
				for (int row = 0; row < digits.length; row++)
					digits[row] = '0';
				pickFilled[col] = false;
			}

			rulesOpen = false;

			markTick();

			openInfoPanel();

			offerPoints(prizeTotal);

			soundPlayer.setSequence(TonePlayer.TONE_F);
		}

		setPendingText(StringTable.getString(91));

		setBackground(picksImages[0]);

		int sx = 200, fw = 10;
		int sy = 5, fh = 10;
		if (resuming) {
			sx = 0;
			fw = 0;
			sy = 0;
			fh = 0;
		}

		addLabel("cd", offsetX(174), offsetY(4), fh, Graphics.TOP | Graphics.RIGHT, -sx, sy, fw);

		int cy = offsetY(172);
		if (compactLayout)
			cy -= scaleHeight(7);
		addLabel("cc", offsetX(3), cy, fh, Graphics.BOTTOM | Graphics.LEFT, sx, -sy, fw);

		addLabel("ce", offsetX(3), offsetY(2), fh, Graphics.TOP | Graphics.LEFT, -sx, sy, fw);

		int dy = offsetY(65);
		addLabel("cb", panelLeft, dy - scaleHeight(15), fh, Graphics.TOP | Graphics.LEFT, -sx, sy, fw);

		addStyledLabel(StringTable.getString(89), scoreFont, 0xffff00, offsetX(40),
				dy - (scoreFont.getHeight() >> 1), fh, Graphics.TOP | Graphics.HCENTER, -sx, sy, fw);
	}

	private void releasePicksStage(boolean resuming) {
		if (!resuming) {
			picksImages = null;
			ImageCache.releaseImages(picksImageKeys);

			picksFrames = 0;
			pickedPrices = null;
			pickFilled = null;

			closeInfoPanel();
			clearShopItems();
		}

		// Runs on resume too, because setupPicksStage adds its labels on every call. Skipping it
		// would stack duplicate labels.
		disposeWidgets();
	}

	private void handlePicksStageKey(int keyCode, int action, int type) {
		if (type != KEY_PRESSED)
			return;
		if (winFlag || loseFlag)
			return;
		if (winTimer != 0 || loseTimer != 0)
			return;

		if (rulesOpen) {
			if (handlePanelKey(keyCode, action, type))
				return;
			rulesOpen = false;
			showDefaultMessage();
			return;
		}

		if (handleNavKey(action))
			return;

		switch (action) {
			case FIRE:
				pickFilled[pickSlot] = true;

				int total = itemPrice(cursorRow);
				char[] chars = String.valueOf(total).toCharArray();
				int offset = pickedPrices[pickSlot].length - chars.length;

				boolean started = false;
				for (int i = 0; i < pickedPrices[pickSlot].length; i++) {
					if (started) {
						pickedPrices[pickSlot][i] = chars[i - offset];
					} else if (chars.length + i == pickedPrices[pickSlot].length) {
						started = true;
						pickedPrices[pickSlot][i] = chars[i - offset];
					} else {
						pickedPrices[pickSlot][i] = ' ';
					}
				}

				pickedTotal += total;

				// The running sum of picked prices must not pass priceLimit, or the session is
				// lost at once. Otherwise the cursor moves 2, 1, 0, and the third pick wins.
				if (pickedTotal > priceLimit) {
					loseTimer = 20;
					loseFlag = true;
					clearSoftKeys();
				}

				if (!loseFlag) {
					if (pickSlot > 0) {
						pickSlot--;
					} else {
						winTimer = 20;
						winFlag = true;
						clearSoftKeys();
					}

					if (optionValues[0] == 1) {
						soundPlayer.setStopPending(true);
					}
				}

				confirmSelection();
				break;
			default:
				break;
		}
	}

	private void showQuizScreen(boolean resuming) {
		if (!resuming) {
			quizImages = ImageCache.getImages(quizImageKeys);
			digitSprites = ImageCache.createStrips(quizStrips);

			secondsLeft = 59;
			msAccum = 0;

			questions = loadItemsByPrice(2, 3, false);
			questionIndex = 0;
			wrongGuess = -1;

			int maxWidth = canvasWidth - 2;
			int boxX = offsetX(15);
			int boxY = offsetY(110);
			int boxHeight = scaleHeight(60);
			int boxWidth = scaleWidth(149);
			if (boxX < 1)
				boxX = 1;
			boxWidth = Math.min(boxWidth, maxWidth);

			questionBox = new ScrollableText(boxX, boxY, boxWidth, boxHeight, plainFont, WHITE);

			questionBox.setArrowsEnabled(true);
			questionBox.setScrollStep(1);

			if (compactLayout)
				questionBox.setAutoExpand(false);

			showQuizQuestion();

			answerField = new DigitField(this, 0, 0, 3);
			answerField.setFont(titleFont);
			answerField.setColor(WHITE);
			answerField.setLabelId(101);
			answerField.setNotifyEnabled(false);

			quizIntro = true;
			introTexts = new String[2];
			introIndex = 0;

			introTexts[0] = StringTable.getString(133);
			introTexts[1] = StringTable.getString(134);

			openInfoPanel();

			int fullTime = 500;
			for (int i = 0; i < questions.length; i++) {
				fullTime += questions[i].price;
			}

			offerPoints(fullTime);
			flashTimer = 0;

			soundPlayer.setSequence(TonePlayer.TONE_A);
		}

		setPendingText(StringTable.getString(135));

		setBackground(quizImages[0]);
	}

	private void releaseQuizScreen() {
		ImageCache.releaseImages(quizImageKeys);
		ImageCache.releaseStrips(digitSprites);

		quizImages = null;
		digitSprites = null;
		questions = null;
		questionBox = null;
		answerField = null;
		introTexts = null;

		closeInfoPanel();
	}

	private void tickCountdown(int frames) {
		long scaled = toScaledTicks(frames);

		if (!quizIntro) {
			msAccum = (int) (msAccum + scaled);
			if (msAccum >= 1000) {

				secondsLeft--;
				msAccum -= 1000;

				if (secondsLeft <= 0) {
					if (optionValues[0] == 1) {
						soundPlayer.requestStop();
					}
					commitScore(false);
					return;
				}

				if (secondsLeft <= 10) {
					soundPlayer.setSequence(TonePlayer.TONE_C);
				} else if (secondsLeft <= 30) {
					soundPlayer.setSequence(TonePlayer.TONE_B);
				}

				if (optionValues[0] == 1) {
					soundPlayer.setStopPending(true);
				}
			}
		}
	}

	private void drawQuizScreen(Graphics dst) {
		drawBackground(dst, BLACK);

		int panelX = panelCenterX;
		int panelH = offsetY(27);
		int panelY = (panelTop + panelH) >> 1;

		dst.drawImage(quizImages[3], panelX, panelY, Graphics.HCENTER | Graphics.VCENTER);

		int tens = secondsLeft / 10;
		int ones = secondsLeft - tens * 10;
		int tx = offsetX(99);
		int ty = offsetY(55);
		digitSprites[0].drawFrame(dst, tens, tx, ty, Graphics.TOP | Graphics.LEFT);
		tx = offsetX(131);
		digitSprites[0].drawFrame(dst, ones, tx, ty, Graphics.TOP | Graphics.LEFT);

		if (!quizIntro) {
			questionBox.paint(dst);
		}

		int fieldWidth = answerField.getPreferredWidth();
		int fieldX = offsetX(46) - (fieldWidth >> 1);
		int fieldY = offsetY(100);
		answerField.setPosition(fieldX, fieldY);
		answerField.paint(dst);

		if (flashTimer > 0) {
			flashTimer--;
		} else if (wrongGuess >= 0) {
			// Only wrong answers set wrongGuess, so the guess never equals the price here. Image
			// 1 means the guess was below the price, image 2 that it was above.
			boolean guessLow = wrongGuess < questions[questionIndex].price;
			Image arrow = quizImages[(guessLow ? 1 : 2)];

			int arrowX = offsetX(46);

			boolean blink = (blinkCounter & 0x8) == 0;
			int arrowY = offsetY(30);
			if (blink) {
				arrowY += scaleHeight(4);
			}

			dst.drawImage(arrow, arrowX, arrowY, Graphics.TOP | Graphics.HCENTER);
		}

		if (quizIntro) {
			setPanelTitle(introTexts[introIndex]);
			paintInfoPanel(dst);
		}
	}

	private void handleQuizKey(int keyCode, int action, int type) {
		if (type != KEY_PRESSED)
			return;

		if (quizIntro) {
			if (handlePanelKey(keyCode, action, type))
				return;

			if (action == FIRE) {
				quizIntro = false;
				if (questionIndex > 0) {
					if (optionValues[0] == 1) {
						soundPlayer.requestStop();
					}
					commitScore(true);
					return;
				}
				answerField.reset();
			}
			return;
		}

		if (answerField.handleKey(keyCode)) {
			if (answerField.isFull())
				submitAnswer();
		} else if (action == UP) {

			questionBox.scrollUp();
		} else if (action == DOWN) {

			questionBox.scrollDown();
		}
	}

	private void submitAnswer() {
		int answer = answerField.getValue();
		if (answer <= 0)
			return;

		if (answer == questions[questionIndex].price) {
			addPoints(answer);

			questionIndex++;

			int totalThreshold = 2;
			if (questionIndex >= totalThreshold) {
				addPoints(500);

				questionIndex = 1;
				introIndex++;
				quizIntro = true;
			} else {
				answerField.reset();
				showQuizQuestion();
			}

			if (optionValues[1] == 1) {
				return;
			}
		} else {
			answerField.setReplacePending();
			wrongGuess = answer;
			flashTimer = 4;
		}
	}

	private void showQuizQuestion() {
		wrongGuess = -1;
		String line = questions[questionIndex].name + " - " + questions[questionIndex].description;
		questionBox.setText(line);
	}


   public static int pressEventType = 0;
   public static int repeatEventType = 2;
   Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   private int auxCounter;
   String titleText;
   static final NameCount SPEC_AL = new NameCount("al", 10);
   static final NameCount SPEC_BK = new NameCount("bk", 3);
   static final NameCount SPEC_FJ = new NameCount("fj", 5);
   static final NameCount SPEC_HH = new NameCount("hh", 2);
   static final NameCount SPEC_HF = new NameCount("hf", 10);
   static final NameCount SPEC_HG = new NameCount("hg", 10);
   static final NameCount SPEC_HI = new NameCount("hi", 4);
   int modeIndex = 0;
   private Font digitFont;
   private int attemptsLeft;
   private boolean introPhase;
   private final int[] hintTextIds = {52, 53, 54, 55};

   private static final String[] puttImageKeys = {"fa", "cc", "fi", "fb"};
   private static final int[] basketXs = {62, 81, 98, 116, 134};
   private static final int[] basketYs = {163, 144, 127, 109, 92};
   private Image[] puttImages;
   private ImageStrip[] puttStrips;
   private boolean holed;
   private static final int[] wheelValues = {100, 40, 25, 70, 15, 80, 20, 65, 50, 95, 35, 60, 10, 85, 45, 55, 90, 30, 75, 5};
   private int pulseFrame;
   private boolean pulseUp;
   private int stepDelay;
   private int wheelSpeed;

   private void tickOrderStage(int tick) {
      // Round ends once the flash messages have run out
      if (failed && successFlash == 0 && failFlash == 0) {
         commitScore(false);
      }
      if (gameOver && successFlash == 0 && failFlash == 0) {
         addPoints(score);
         commitScore(true);
      }
      if (!showingPanel && frameCounter > 25 && !failed && !gameOver && successFlash == 0 && failFlash == 0) {
         setItemProgress(tick);
      }
      frameCounter++;
   }

   private void paintOrderStage(Graphics graphics) {
      // Background
      drawBackground(graphics, BLACK);

      // Slide-in of the panels during the first frames
      if (frameCounter < 10) {
         int panelX = panelLeft;
         int panelStartY = panelTop + 200;
         // The panel starts 200 below panelTop and rises 20 per frame, so at frame 5 it sits at panelTop
         // + 100 and at frame 10 it rests. Returning here means nothing else is drawn during the
         // slide, including the dialog.
         int slideY = panelStartY - frameCounter * 20;
         graphics.drawImage(orderImages[3], panelX, slideY, 20);
         return;
      } else {
         int panelX = panelLeft;
         int panelStartY = panelTop + 200;
         graphics.drawImage(orderImages[3], panelX, panelStartY - 200, 20);
      }

      int bottomStartX = offsetX(4) + 200;
      int bottomY = offsetY(173);
      int topStartX = offsetX(11) + 200;
      int topY = offsetY(6);

      if (frameCounter < 20) {
         int bottomX = bottomStartX - (frameCounter - 10) * 20;
         int topX = topStartX - (frameCounter - 10) * 20;
         graphics.drawImage(orderImages[1], bottomX, bottomY, 36);
         graphics.drawImage(orderImages[4], topX, topY, 20);
      } else {
         int bottomX = bottomStartX - 200;
         int topX = topStartX - 200;
         graphics.drawImage(orderImages[1], bottomX, bottomY, 36);
         graphics.drawImage(orderImages[4], topX, topY, 20);

         int sideStartX = offsetX(176) + 50;
         int sideY = offsetY(27);
         if (frameCounter < 25) {
            int sideX = sideStartX - (frameCounter - 20) * 10;
            graphics.drawImage(orderImages[2], sideX, sideY, 24);
         } else {
            if (frameCounter == 25) {
               // This is set only on frame 25, and it opens the first hint panel. introPhase is
               // cleared on every later frame, which unblocks handleOrderStageKey.
               showingPanel = true;
            }
            graphics.drawImage(orderImages[2], sideStartX - 50, sideY, 24);
            introPhase = false;
            paintShopItems(graphics);
            if (successFlash > 0 && messageFrames == 0) {
               int textY = offsetY(15) + (titleFont.getHeight() / 2);
               int textX = offsetX(47);
               graphics.setFont(titleFont);
               graphics.setColor(WHITE);
               graphics.drawString(StringTable.getString(50), textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
               // Flash counters are decremented per painted frame, and tickOrderStage waits for both
               // to reach zero before ending the round, so the round end is paced by painting.
               --successFlash;
            } else if (failFlash > 0 && messageFrames == 0) {
               int textY = offsetY(15) + (titleFont.getHeight() / 2);
               int textX = offsetX(47);
               graphics.setFont(titleFont);
               graphics.setColor(WHITE);
               graphics.drawString(StringTable.getString(51), textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
               --failFlash;
            } else {
               // Draw total score
               int scoreX = offsetX(20);
               int scoreY = offsetY(5);
               int charWidth = titleFont.charWidth('0');
               graphics.setFont(titleFont);
               graphics.setColor(WHITE);

               StringBuffer sb = new StringBuffer();
               for (int i = 0; i < scoreCells.length; i++) {
                  if (scoreCells[i] != ' ') {
                     sb.append(scoreCells[i]);
                  }
               }
               if (sb.length() != 0) {
                  String scoreStr = StringTable.getFormatted(101, sb.toString());
                  for (int i = 0; i < scoreStr.length(); i++) {
                     graphics.drawChar(scoreStr.charAt(i), scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
                     scoreX += charWidth;
                  }
               }

               if (messageFrames > 0) {
                  --messageFrames;
               }
            }

            // Bonus message
            if (bonusFrames > 0) {
               int bonusX = offsetX(171);
               int bonusY = offsetY(2);
               graphics.setFont(digitFont);
               graphics.setColor(0x00ffff00);
               graphics.drawString(rowLabels[bonusIndex], bonusX, bonusY, Graphics.TOP | Graphics.RIGHT);
               if (bonusFrames == 1 && attemptsLeft >= 0 && !gameOver) {
                  offeringBank = true;
                  showingPanel = true;
               }
               --bonusFrames;
            }

            // Draw revealed digit rows
            graphics.setFont(digitFont);
            graphics.setColor(WHITE);

            int charW = digitFont.charWidth('0') + 1;
            int charH = digitFont.getHeight();
            int groupY = scaleHeight(13) - charH >> 1;

            int[] digitRows = new int[3];
            digitRows[0] = offsetY(31) + groupY;
            digitRows[1] = offsetY(49) + groupY;
            digitRows[2] = offsetY(67) + groupY;

            for (int row = 0; row < rowDigits.length; row++) {
               if (rowRevealed[row]) {
                  int dy = digitRows[row];
                  StringBuffer sb = new StringBuffer();
                  for (int i = 0; i < rowDigits[row].length; i++) {
                     sb.append(rowDigits[row][i]);
                  }
                  String formatted = StringTable.getFormatted(101, sb.toString());
                  int dx = offsetX(124);
                  for (int i = 0; i < formatted.length(); i++) {
                     graphics.drawChar(formatted.charAt(i), dx, dy, Graphics.TOP | Graphics.LEFT);
                     dx += charW;
                  }
               }
            }
         }
      }

      // Dialog panel (waiting for input)
      if (showingPanel && successFlash <= 0 && failFlash <= 0 && !failed && !gameOver) {
         // rightPicks stays within the four hintTextIds entries here, because the fourth successful
         // pick sets gameOver, which hides this panel.
         setPanelTitle(StringTable.getString(hintTextIds[rightPicks]));
         if (offeringBank) {
            paintInfoPanelLow(graphics);
            showMessage(StringTable.getString(118));
         } else {
            paintInfoPanel(graphics);
         }

         if (offeringBank) {
            String option1 = StringTable.getString(12);
            String option2 = StringTable.getString(13);
            int centerX = offsetX(109);
            int optY = offsetY(152);

            if (bankChoice == 0) {
               graphics.setFont(smallBoldFont);
            } else {
               graphics.setFont(smallFont);
            }
            graphics.drawString(option1, centerX - 2, optY, Graphics.BOTTOM | Graphics.RIGHT);
            if (bankChoice == 0) {
               graphics.drawLine(centerX - 2, optY + 1, centerX - 2 - graphics.getFont().stringWidth(option1), optY + 1);
            }

            if (bankChoice == 1) {
               graphics.setFont(smallBoldFont);
            } else {
               graphics.setFont(smallFont);
            }
            graphics.drawString(option2, centerX + 2, optY, Graphics.BOTTOM | Graphics.LEFT);
            if (bankChoice == 1) {
               graphics.drawLine(centerX + 2, optY + 1, centerX + 2 + graphics.getFont().stringWidth(option2), optY + 1);
            }
         }
      }
   }

   private void setupOrderStage(boolean resume) {
      if (!resume) {
         frameCounter = 0;
         soundPlayer.setSequence(TonePlayer.TONE_F);

         orderImages = ImageCache.getImages(orderImageKeys);
         digitFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, titleFont.getSize());

         // Calculate list height
         int listHeight = scaleHeight(86);
         if (compactLayout) {
            listHeight -= scaleHeight(8);
         }

         setShopItems(loadItemsInRange(4, 100, 2000, true), offsetX(6), offsetY(87),
                 scaleWidth(166), listHeight,
                 plainFont, 0xcccccc);

         overlayWidth = 5 + plainFont.charWidth('0') * 4;

         for (int i = 0; i < 4; i++) {
            setOverlayLabel(i, StringTable.getFormatted(101, itemPrice(i)));
         }

         previousPrice = 0;
         successFlash = 0;
         failFlash = 0;
         messageFrames = 0;
         bonusFrames = 0;
         gameOver = false;
         failed = false;
         introPhase = true;
         offeringBank = false;
         bankChoice = 0;
         score = 0;
         scoreCells = new char[4];
         scoreCells[0] = '0';
         scoreCells[1] = '0';
         scoreCells[2] = '0';
         scoreCells[3] = '0';

         attemptsLeft = 3;

         rowRevealed = new boolean[4];
         rowDigits = new char[3][3];

         rowDigits[0][0] = '7';
         rowDigits[0][1] = '5';
         rowDigits[0][2] = '0';
         rowRevealed[0] = false;

         rowDigits[1][0] = '5';
         rowDigits[1][1] = '0';
         rowDigits[1][2] = '0';
         rowRevealed[1] = false;

         rowDigits[2][0] = '2';
         rowDigits[2][1] = '5';
         rowDigits[2][2] = '0';
         rowRevealed[2] = false;

         rowLabels = new String[scoreIncrements.length];
         for (int i = 0; i < scoreIncrements.length; i++) {
            rowLabels[i] = StringTable.getFormatted(57, scoreIncrements[i]);
         }

         bonusIndex = 0;
         picksMade = 0;
         showingPanel = false;
         rightPicks = 0;

         openInfoPanel();
         offerPoints(scoreIncrements[0] + scoreIncrements[1] + scoreIncrements[2] + totalPrice());
      }

      setPendingText(StringTable.getString(56));
      setBackground(orderImages[0]);
   }

   private void releaseOrderStage() {
      orderImages = null;
      ImageCache.releaseImages(orderImageKeys);
      digitFont = null;
      scoreCells = null;
      rowDigits = null;
      rowRevealed = null;
      rowLabels = null;
      closeInfoPanel();
      clearShopItems();
   }

   private void handleOrderStageKey(int keyCode, int action, int type) {

      // Block input during animations/flashes
      if (type != pressEventType
              || introPhase || gameOver || failed || successFlash != 0 || failFlash != 0
              || messageFrames != 0 || bonusFrames != 0) {
         return;
      }

      if (showingPanel) {
         if (handlePanelKey(keyCode, action, type)) {
            return;
         }
         if (!offeringBank) {
            showingPanel = false;
            showDefaultMessage();
            return;
         }

         if (action == Canvas.FIRE) {
            if (bankChoice == 0) {
               offeringBank = false;
               showingPanel = false;
            } else if (bankChoice == 1) {
               offeringBank = false;
               addPoints(score);
               commitScore(true);
            }
         } else if (action == Canvas.LEFT) {
            bankChoice = 0;
         } else if (action == Canvas.RIGHT) {
            bankChoice = 1;
            showDefaultMessage();
         }
         return;
      }

      // ===== Navigation =====
      if (handleNavKey(action)) {
         return;
      }

      // ===== Confirm Item =====
      if (action != Canvas.FIRE || allPurchased()) {
         return;
      }

      // A cheaper pick than the previous one fails the round
      if (itemPrice(cursorRow) < previousPrice) {
         failFlash = 30;
         failed = true;
      } else {
         rowRevealed[attemptsLeft] = true;
      }

      if (attemptsLeft < scoreIncrements.length && !failed) {
         messageFrames = 30;
      }

      moveItemTo(cursorRow, picksMade);

      if (!failed) {
         // This is read after moveItemTo(cursorRow, picksMade), and it takes the price from
         // index picksMade rather than cursorRow. Keep that order.
         previousPrice = itemPrice(picksMade);
         score += previousPrice;
         rightPicks++;

         // Bonus Logic
         if (attemptsLeft == scoreIncrements.length) {
            showingPanel = true;
         } else if (attemptsLeft == scoreIncrements.length - 1) {
            score += scoreIncrements[0];
            bonusFrames = 30;
         } else if (attemptsLeft == scoreIncrements.length - 2) {
            score += scoreIncrements[1];
            bonusFrames = 30;
            bonusIndex++;
         } else if (attemptsLeft == scoreIncrements.length - 3) {
            score += scoreIncrements[2];
            bonusFrames = 30;
            bonusIndex++;
         }

         // Right-align the score digits, padding with spaces
         String scoreStr = String.valueOf(score);
         char[] scoreArray = scoreStr.toCharArray();
         int leadingSpaces = scoreCells.length - scoreArray.length;
         boolean foundNonZero = false;

         int i = 0;
         while (i < scoreCells.length) {
            if (foundNonZero) {
               scoreCells[i] = scoreArray[i - leadingSpaces];
            } else if (scoreArray.length + i == scoreCells.length) {
               foundNonZero = true;
               scoreCells[i] = scoreArray[i - leadingSpaces];
            } else {
               scoreCells[i] = ' ';
            }
            i++;
         }

         // Next level
         if (attemptsLeft > 0) {
            attemptsLeft--;
         } else {
            successFlash = 30;
            gameOver = true;
         }

         if (optionValues[0] == 1) {
            soundPlayer.setStopPending(true);
         }
      }

      // picksMade advances on failed picks too, because it counts slots filled, not points.
      picksMade++;
      confirmSelection();
   }

   private void tickPuttStage(int ticks) {
      animTick++;

      // Show Start Dialog at frame 10
      if (animTick == 10) {
         showDialog(0);
         animStage = 1;
      }

      if (dialogVisible) {
         return;
      }

      switch (animStage) {
         case 1:
            setItemProgress(ticks);
            // A pick sets puttWait, whether it is a wrong pick or the fifth correct one. When
            // that runs out, the aiming stage starts from the start point for the number of
            // correct picks.
            if (puttWait > 0 && --puttWait <= 0) {
               animStage = 2;
               puttWait = 10;
               aimX = startXs[correctPicks];
               aimY = startYs[correctPicks];
            }
            break;

         case 2:
            if (puttWait > 0) {
               puttWait--;
               break;
            }
            if (moveBall(6)) {
               animStage = 3;
               swayOffset = randomInRange(-8, 8);
               swayDir = (swayOffset < 0) ? 1 : -1;
               showMessage(StringTable.getString(47));
            }
            break;

         case 3:
            // Aim swings back and forth between -8 and 8
            int swaySteps = randomIndex(4);
            while (swaySteps-- >= 0) {
               swayOffset += swayDir;
               if (swayOffset >= 8) {
                  swayDir = -1;
               } else if (swayOffset <= -8) {
                  swayDir = 1;
               }
            }
            int scale = (142 - startXs[correctPicks]);
            int reachX = -18 * scale / 118;
            int reachY = 18 * scale / 118;
            // The aim point swings about the goal (142, 32), scaled by the distance still left to
            // x = 142. From x = 24, scale is 118, so offset 8 gives (124, 14) and offset -8 gives
            // (160, 50). From x = 114, scale is 28 and the reach is only -504/118 = -4. The aim
            // always stays right of the start, which moveBall needs because it only steps
            // rightward.
            aimX = 142 + (reachX * swayOffset / 8);
            aimY = 32 - (reachY * swayOffset / 8);
            break;

         case 4:
            if (puttWait > 0) {
               if (--puttWait == 0) {
                  if (holed) {
                     showDialog(4);
                     animStage = 5;
                     addPoints(15799);
                  } else if (++retryCount < 2) {
                     showDialog(3);
                     animStage = 3;
                     showMessage(StringTable.getString(47));
                     ballX = startXs[correctPicks];
                     ballY = startYs[correctPicks];
                  } else {
                     animStage = 5;
                  }
               }
               break;
            }
            if (moveBall(6)) {
               // Hit when the mover ends within 2 of the goal point
               int diffX = Math.abs(ballX - 142);
               int diffY = Math.abs(ballY - 32);
               if (diffX <= 2 && diffY <= 2) {
                  holed = true;
                  if (optionValues[0] == 1) {
                     soundPlayer.setStopPending(true);
                  }
               }
               puttWait = 10;
            }
            break;

         case 5:
            commitScore(holed);
            break;

         default:
            break;
      }
   }

   private void paintPuttStage(Graphics graphics) {
      paintWidgets(graphics);
      for (int i = 0; i < 5; i++) {
         puttStrips[0].drawFrame(graphics, i, offsetX(basketXs[i]), offsetY(basketYs[i]), 3);
      }
      if (animStage == 3) {
         graphics.setColor(0xff0000);
         graphics.drawLine(offsetX(ballX), offsetY(ballY), offsetX(aimX), offsetY(aimY));
      }
      if (!holed) {
         graphics.drawImage(puttImages[3], offsetX(ballX), offsetY(ballY), 3);
      }
      // The panel shows before tick 10, during ordering, and while it slides out. Sliding in, tick
      // 0 puts it 200 to the right. Sliding out, puttWait of 1 puts it 180 to the right.
      if (animStage == 1 || animTick < 10 || animStage == 2 && puttWait > 0) {
         int panelX = offsetX(3);
         int panelY = offsetY(84);
         if (compactLayout) {
            panelY -= scaleHeight(8);
         }
         int slideX = panelX + 20 * Math.max(0, 10 - animTick);
         if (animStage == 2 && puttWait > 0) {
            slideX += 20 * (10 - puttWait);
         }
         graphics.drawImage(puttImages[1], slideX, panelY, 20);
      }
      if (animStage == 1) {
         paintShopItems(graphics);
      }
      if (dialogVisible) {
         setPanelTitle(dialogTexts[dialogChoice]);
         paintInfoPanel(graphics);
      }
   }

   private void setupPuttStage(boolean resume) {
      if (!resume) {
         // Load sprites
         puttImages = ImageCache.getImages(puttImageKeys);
         puttStrips = ImageCache.createStrips(basketStrip);
         int listY = offsetY(87);
         if (compactLayout) {
            listY -= scaleHeight(8);
         }
         setShopItems(loadItemsByPrice(5, 1, true), offsetX(6), listY,
                 scaleWidth(164), scaleHeight(83),
                 plainFont, 0x969696);

         overlayWidth = 5 + plainFont.charWidth('0');

         // Initialize animation state
         animTick = 0;
         animStage = 0;
         holed = false;
         retryCount = 0;
         correctPicks = 0;
         lastPick = -1;
         puttWait = 0;

         // Start position
         aimX = 24;
         ballX = 24;
         aimY = 151;
         ballY = 151;

         swayOffset = 0;
         swayDir = 1;

         int basketCount = dialogTextIds.length;
         dialogTexts = new String[basketCount];
         for (int i = 0; i < basketCount; i++) {
            dialogTexts[i] = StringTable.getString(dialogTextIds[i]);
         }
         dialogVisible = false;
         dialogChoice = 0;

         openInfoPanel();

         soundPlayer.setSequence(TonePlayer.TONE_F);
      }

      setPendingText(StringTable.getString(41));
      setBackground(puttImages[0]);
      markTick();
      addLabel("fi", panelLeft, panelTop + 2, 0, 20, -200, 5, 10);
   }

   private void releasePuttStage(boolean resume) {
      if (!resume) {
         ImageCache.releaseImages(puttImageKeys);
         puttImages = null;
         ImageCache.releaseStrips(puttStrips);
         puttStrips = null;
         dialogTexts = null;
         closeInfoPanel();
         clearShopItems();
      }
      disposeWidgets();
   }

   private void handlePuttStageKey(int keyCode, int action, int type) {

      if (type != pressEventType) {
         return;
      }

      if (dialogVisible) {
         if (handlePanelKey(keyCode, action, type)) {
            return;
         }
         dialogVisible = false;

         switch (dialogChoice) {
            case 0:
               showDialog(1);
               break;
            case 1:
               showDefaultMessage();
               break;
            default:
               break;
         }
         return;
      }

      switch (animStage) {
         case 0:
         case 2:
            break;

         case 1:
            if (puttWait > 0) {
               break;
            }
            if (handleNavKey(action)) {
               return;
            }

            if (action == Canvas.FIRE) {
               // Picks must be taken in non-decreasing price order
               int price = itemPrice(cursorRow);
               int lastPrice = 0;
               if (lastPick > -1) {
                  lastPrice = itemPrice(lastPick);
               }
               // A first pick is always accepted. A cheaper pick is marked "X" and still starts
               // the 10-tick countdown, so one wrong pick ends ordering with correctPicks equal to
               // the correct picks so far.
               if (lastPick != -1 && price < lastPrice) {
                  setOverlayLabel(cursorRow, "X");
                  confirmSelection();
                  puttWait = 10;
               } else {
                  correctPicks++;
                  String pickNumber = String.valueOf(correctPicks);
                  setOverlayLabel(cursorRow, pickNumber);
                  lastPick = cursorRow;
                  confirmSelection();

                  // correctPicks reaches 5 here at most, which the six startXs/startYs entries
                  // cover.
                  if (correctPicks == dialogTextIds.length) {
                     showDialog(2);
                     addPoints(250);
                     puttWait = 10;
                  }
               }
            }
            break;

         case 3:
            if (action == Canvas.FIRE) {
               animStage = 4;
               showMessage(null);
            }
            break;

         default:
            break;
      }
   }

   private void showDialog(int choice) {
      dialogChoice = choice;
      dialogVisible = true;
   }

   private boolean moveBall(int speed) {
      int diffX = aimX - ballX;
      int diffY;
      int startX;

      // Step along x and move y proportionally along the line
      if (diffX != 0) {
         diffY = aimY - ballY;
         startX = ballX;
         ballX = Math.min(ballX + speed, aimX);
         ballY += (ballX - startX) * diffY / diffX;
      }
      if (ballX >= aimX) {
         return true;
      } else {
         return false;
      }
   }

   private void tickBidding(int ticks) {
      tickBidScreen(ticks);
   }

   private void paintBidding(Graphics graphics) {
      paintBidScreen(graphics);
   }

   private void setupBidding(boolean resume) {
      openBidScreen(resume, 30, biddingImageKeys);
      setPendingText(StringTable.getString(86));
   }

   private void releaseBidding(boolean resume) {
      closeBidScreen(resume);
   }

   private void handleBiddingKey(int keyCode, int action, int type) {
      handleBidKey(keyCode, action, type);
   }

   private void tickShowcase(int ticks) {
      tickBidScreen(ticks);
   }

   private void paintShowcase(Graphics graphics) {
      paintBidScreen(graphics);
   }

   private void setupShowcase(boolean resume) {
      if (!resume) {
         tiedShowcase = false;
         tiedSlots = new int[2];
         tiedScores = new int[2];
         for (int i = 0; i < 2; i++) {
            tiedSlots[i] = -1;
            tiedScores[i] = 0;
         }
      }

      openBidScreen(resume, 31, showcaseImageKeys);
      setPendingText(StringTable.getString(85));
   }

   private void releaseShowcase(boolean resume) {
      closeBidScreen(resume);
   }

   private void handleShowcaseKey(int keyCode, int action, int type) {
      handleBidKey(keyCode, action, type);
   }

   private void tickWheel() {
      if (spinCountdown > 0 && --spinCountdown == 0) {
         showMessage(StringTable.getString(132));
      }

      // Pulse frame bounces between 0 and 4
      if (pulseUp) {
         if (pulseFrame < 4) {
            pulseFrame++;
         } else {
            pulseFrame--;
            pulseUp = false;
         }
      } else if (pulseFrame > 0) {
         pulseFrame--;
      } else {
         pulseFrame++;
         pulseUp = true;
      }

      int speed = 0;
      if (wheelSpeed >= 0) {
         // A higher wheelSpeed means a shorter delay between steps. A wheelSpeed of 30 or more
         // gives 0, 10 gives 2, and 0 or 1 gives 5. The index is clamped to the last table entry.
         speed = speedDelays[Math.min(speedDelays.length - 1, wheelSpeed >> 1)];
      }

      if (armed) {
         if (stepDelay == 0) {
            if (++wheelFrame >= 4) {
               wheelFrame = 0;
            }
            // wheelFrame cycles 0 to 3, and the bonus index advances on every second step,
            // wrapping after 20 values.
            if ((wheelFrame & 1) == 0 && ++wheelIndex >= wheelValues.length) {
               wheelIndex = 0;
            }

            wheelSpeed = Math.max(-1, wheelSpeed - 1);
            stepDelay = speed;
         } else {
            stepDelay--;
         }
      }

      --cooldown;
      if (cooldown < 0) {
         cooldown = 0;
      }

      if (closeDelay > 0 && --closeDelay == 0) {
         commitScore(false);
      }

      if (closeTimer > 0 && --closeTimer == 0) {
         commitScore(true);
      }
   }


    public static int REPEAT_TYPE = 2;
    private String[] recordTexts;
    int activeRow = -1;
    int activeColumn = -1;
    int activeEntry = -1;

    private static final String[] wheelImageKeys =
    {
        "ga",
        "gc"
    };

    private static final NameCount[] wheelStrips =
    {
        PRIMARY_DIGITS,
        SECONDARY_DIGITS,
        WHEEL_CARDS_A,
        WHEEL_CARDS_B,
        WHEEL_FRAME
    };

    /**
     * Round images.
     */
    private Image[] wheelImages;

    private ImageStrip[] wheelSprites;

    /**
     * Scrolling text of the instructions screen.
     */
    private ScrollableText instructionsText;


    private void paintWheel(Graphics graphics) {
        // Paint background.
        drawBackground(graphics, 656231);

        int posX = 0;
        int posY = 0;
        int side, otherSide;
        // Alternate the side cards between two frames.
        otherSide = (side = pulseFrame < 2 ? 0 : 1) ^ 1;

        // Draw cards.
        wheelSprites[2].drawFrame(graphics, side,
                offsetX(5),
                panelTop, Graphics.TOP | Graphics.LEFT);

        wheelSprites[3].drawFrame(graphics, side,
                offsetX(25),
                panelTop, Graphics.TOP | Graphics.LEFT);

        wheelSprites[3].drawFrame(graphics, otherSide,
                offsetX(171),
                panelTop, Graphics.TOP | Graphics.RIGHT);

        wheelSprites[2].drawFrame(graphics, otherSide,
                offsetX(151),
                panelTop, Graphics.TOP | Graphics.RIGHT);


        // Draw wheel.
        int frame = wheelFrame;
        int rowOffset = 0;
        int visible = cellSpan;
        int halfRow = scaleHeight(rowHeight) >> 1;
        // Does scroll use halfrow offset?
        if ((wheelFrame & 1) == 0) {
            ++visible; // if not, we need to see one more value
        }
        else {
            rowOffset = halfRow;
        }

        // The value in the middle row is the one scored.
        int centerIndex = wheelIndex - (visible >> 1);
        // Values are drawn top-down with falling indices, so the middle row is wheelIndex minus
        // half the visible count. For example, wheelIndex 1 with 6 visible gives -2, which wraps
        // to 18 (value 75).
        if (centerIndex < 0)
            centerIndex += wheelValues.length;


        // Frame.
        wheelSprites[4].drawFrame(graphics, frame,
                this.panelCenterX,
                this.panelCenterY,
                Graphics.VCENTER | Graphics.HCENTER);

        // Numbers.
        int startX = this.panelCenterX;
        // panelTop is the top edge of the wheel and of the cards.
        int startY = this.panelTop + rowOffset;
        int rowSize = rowHeight;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(clipX,
                this.panelTop + halfRow, clipWidth, scaleHeight(rowSize * cellSpan));

        int y = startY;
        int row = 0;
        int valueIndex = wheelIndex;

        for (; visible > 0; visible--) {
            this.drawNumber(graphics, startX,
                    y, wheelValues[valueIndex], (valueIndex & 1) == 0);
            if (--valueIndex < 0)
                valueIndex += wheelValues.length;
            ++row;

            y = startY + scaleHeight(row * rowSize);
        }

        // Reset clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Banner.
        if (!rolling) {
            posX = offsetX(156);
            posY = offsetY(98);
        } else {
            posX = offsetX(136);
            posY = offsetY(98);

            if (wheelSpeed <= 0 && !wheelStopped) {
                armed = false;
                wheelStopped = true;
                cooldown = 20;
            }
        }
        // rollScored makes sure the stopped value is scored only once per roll.
        if (wheelStopped &&
                cooldown <= 0 &&
                !rollScored)
            scoreRound(centerIndex);

        graphics.drawImage(wheelImages[0], posX, posY, Graphics.VCENTER | Graphics.RIGHT);

        // Scoring info and text.
        if (showingRules ||
                confirming ||
                awaitingAck ||
                (closeDelay != -1 || closeTimer != -1)) {
            // Just show the info panel in these cases.
            this.paintInfoPanel(graphics);
        } else if (showingWin ||
                showingLose) {
            // Paint full panel.
            this.paintInfoPanel(graphics);
        } else if (offeringSpinAgain) {
            // Paint score info line.
            this.paintInfoPanelLow(graphics);

            String bank =
                    StringTable.getString(12),
                    bonus =
                            StringTable.getString(13);

            // Position.
            posX = offsetX(109);
            posY = offsetY(153) - 1;

            // Text.
            graphics.setFont(stopSelected ? smallFont
                    : smallBoldFont);

            // Left text.
            graphics.drawString(bank, posX - 2, posY, Graphics.BOTTOM | Graphics.RIGHT);

            graphics.setFont(stopSelected ? smallBoldFont
                    : smallFont);

            // Right text.
            graphics.drawString(bonus, posX + 2, posY, Graphics.BOTTOM | Graphics.LEFT);

            // Underline selection.
            if (stopSelected) {
                posX += 2;
                graphics.drawLine(posX, posY + 1, posX + graphics.getFont().stringWidth(bonus), posY + 1);
            } else {
                posX -= 2;
                graphics.drawLine(posX, posY + 1, posX - smallBoldFont.stringWidth(bank), posY + 1);
            }
        }
    }


    private void showResultMessage() {


        showingWin = true;
        StringBuffer buffer = new StringBuffer();
        if (playerScores[currentPlayer] == 100) {
            buffer.append(StringTable.getString(17));
            buffer.append('\n');
            buffer.append(StringTable.getString(16));
        } else {
            buffer.append(StringTable.getFormatted(18, playerScores[currentPlayer]));
            buffer.append('\n');
            buffer.append(StringTable.getString(16));
        }

        setPanelTitle(buffer.toString());
    }


    private void setupRound(boolean onPause) {
        // Load images.
        wheelSprites = ImageCache.createStrips(wheelStrips);
        wheelImages = ImageCache.getImages(wheelImageKeys);

        if (!onPause) {


            soundPlayer.setSequence(TonePlayer.TONE_F);

            pulseFrame = 0;
            pulseUp = true;

            wheelFrame = 0;

            wheelIndex = 0;

            stepDelay = 0;

            closeTimer = -1;
            closeDelay = -1;

            rolling = false;
            stopSelected = false;

            spinCountdown = 0;
            armed = false;

            showingRules = true;
            awaitingAck = false;

            offeringSpinAgain = false;
            showingWin = false;
            showingLose = false;
            rollScored = false;

            confirming = false;

            // Setup player tie break arrays.
            playerCount = count;
            currentPlayer = 0;

            playerOrder = new int[playerCount];
            playerScores = new int[playerCount];
            playerHits = new int[playerCount];
            playerNameList = new String[playerCount];

            for (int i = 0; i < playerCount; ++i) {
                playerOrder[i] = i;
                playerScores[i] = 0;
                playerHits[i] = 0;
                playerNameList[i] = this.getPlayerName(i);
            }

            // Reset animation.
            wheelSpeed = -1;
            wheelStopped = false;
            cooldown = 0;
            spinStarted = false;


            openInfoPanel();


            if (count == 1) {
                int roundTotal = Math.max(1, this.pointsOffered);
                // Capping the slot score at the points offered keeps the reduction at or below 95 -
                // 20, so the target never drops under minTarget. For example, pointsOffered 10 and score
                // 4 give 95 - 75*4/10 = 65.
                int cappedScore = Math.min(roundTotal,
                        this.activeScore());

                wheelTarget =
                        maxTarget -
                        (((maxTarget - minTarget) *
                        cappedScore) / roundTotal);

                // Rounds down to a multiple of 5, the same step as every wheel value. For example,
                // pointsOffered 7 and score 3 give 95 - 32 = 63, which becomes 60.
                wheelTarget -= wheelTarget % 5;
            }

            // Leaves showingRules set, so the first FIRE of the round dismisses the rules.
            showRules();
        }

        setPendingText(StringTable.getString(count == 1 ? 131
                : 130));

        releaseBackground();
    }


    private void showRules() {
        showingRules = true;

        StringBuffer buffer;
        (buffer = new StringBuffer()).append(StringTable.getString(145));
        buffer.append(WrappedText.NEWLINES);
        buffer.append(StringTable.getFormatted(8,
                playerNameList[currentPlayer]));
        buffer.append('\n');

        if (count == 1) {
            buffer.append(StringTable.getString(21));
            buffer.append('\n');
            buffer.append(StringTable.getString(22));
        }

        setPanelTitle(buffer.toString());
    }


    private void releaseRound(boolean onPause) {


        // Release score data.
        if (!onPause) {
            playerScores = null;
            playerHits = null;
            playerNameList = null;
            playerOrder = null;

            closeInfoPanel();
        }

        // Release any loaded images. A round covered by the pause menu has released them
        // already.
        if (wheelSprites != null) {
        ImageCache.releaseImages(wheelImageKeys);

        ImageCache.releaseStrips(wheelSprites);
        }

        wheelImages = null;

        wheelSprites = null;
    }


    /**
     * Only KEY_PRESSED events are handled. The checks run in priority order, and each state
     * consumes the key before later states see it.
     */
    private void handleRoundKey(int keyCode, int action,
            int type) {
        if (type == KEY_PRESSED) {


            // Panel handled the key?
            if (this.handlePanelKey(keyCode,
                    action, type))
                return;

            // User confirming winners?
            if (confirming) {
                confirming = false;
                showRules();
                return;
            }

            // Hiding the rules?
            if (showingRules) {
                showingRules = false;
                awaitingAck = true;

                String message;

                if (count == 1) {
                    message =
                            StringTable.getFormatted(23,
                            wheelTarget);
                } else {
                    message = StringTable.getString(9);
                }


                setPanelTitle(message);

                return;
            }

            // Waiting for user?
            if (awaitingAck) {
                awaitingAck = false;
                beginTurn();
                return;
            }

            // Result showing?
            if (closeTimer >= 0 ||
                    closeDelay >= 0) {
                this.commitScore(
                        closeTimer >= 0);
            } else if (showingWin) {
                finishRound();
            } else if (showingLose) {
                finishRound();
            } else if (offeringSpinAgain) { // Choosing after a roll?

                if (action == FIRE) {


                    // Left option?
                    if (!stopSelected) {
                        resetRoundFlags();

                        ++playerHits[currentPlayer];
                        beginTurn();

                        return;
                    } else {
                        finishRound();
                        return;
                    }
                }

                // Toggle the two options.
                if (action == UP ||
                        action == LEFT) {
                    stopSelected = false;
                    return;
                }

                if (action == DOWN ||
                        action == RIGHT) {
                    stopSelected = true;
                    return;
                }
            } else if (armed) { // User is rolling?
                // Spinning is refused until the spinCountdown countdown has reached zero.
                if (action == FIRE &&
                        spinCountdown == 0) {
                    rolling = true;

                    // Create a new scroll speed.
                    if (!spinStarted) {
                        // The base speed is twice the number of wheel values (40), adjusted by
                        // randomInRange(-1, 1), for example to 41. spinStarted keeps it from being
                        // reset by further presses during the same roll.
                        wheelSpeed = (wheelValues.length << 1) +
                                randomInRange(-1, 1);
                        spinStarted = true;
                    }

                    showMessage(null);
                }
            }
        }
    }


    private void scoreRound(int centerIndex) {
        // Score!
        int score = wheelValues[centerIndex];

        playerScores[currentPlayer] += score;

        score = playerScores[currentPlayer];

        // First hit?
        if (playerHits[currentPlayer] == 0) {
            // Below 100?
            if (score < 100) {
                offeringSpinAgain = true;

                StringBuffer buffer;
                (buffer = new StringBuffer()).append(StringTable.getFormatted(10,
                        playerScores[currentPlayer]));
                buffer.append(WrappedText.NEWLINES);
                buffer.append(StringTable.getString(11));


                setPanelTitle(buffer.toString());


                showMessage(StringTable.getString(118));
            } else if (score == 100) { // 100?
                this.showResultMessage();

                if (this.optionValues[0] == 1)
                    soundPlayer.setStopPending(true);
            }
        // Over 100?
        } else if (score > 100) {
            if (count == 1) {
                showBustMessage();
            } else {

                showingLose = true;
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(StringTable.getString(14));
                buffer.append('\n');
                buffer.append(StringTable.getString(15));
                buffer.append('\n');
                buffer.append(StringTable.getString(16));
                setPanelTitle(buffer.toString());
            }
        } else {
            this.showResultMessage();
        }

        rollScored = true;
    }



    private void showBustMessage() {
        closeDelay = 40;

        StringBuffer buffer = new StringBuffer();
        if (count == 1) {
            buffer.append(StringTable.getString(25));
            buffer.append(WrappedText.NEWLINES);
            if (playerScores[currentPlayer] > 100)
                buffer.append(StringTable.getString(14));
            else
                buffer.append(StringTable.getFormatted(26,
                        wheelTarget));
        } else {
            buffer.append(StringTable.getString(29));
        }

        this.setPanelTitle(buffer.toString());
    }

    private void awardPoints() {
        this.addPoints(1000);
        closeTimer = 40;
    }


    private void finishRound() {
        if (count == 1) {
            int score = playerScores[0];

            // Hit target?
            if ((score >= wheelTarget) &&
                    (score <= 100)) {
                awardPoints();

                this.setPanelTitle(StringTable.getString(24));
                return;
            } else {
                showBustMessage();
            }
        } else {
            // More players left to play?
            if (currentPlayer < (playerCount - 1)) {
                // Next player!
                ++currentPlayer;
                resetRoundFlags();

                showRules();
                return;
            }

            int maxScore = 0;
            int p;


            for (p = 0; p < playerCount; ++p)
                if (playerScores[p] < 101 && playerScores[p] >
                        maxScore) {
                    maxScore = playerScores[p];
                }


            int tiedCount;
            for (tiedCount = 0, p = 0; p < playerCount; ++p)
                if (playerScores[p] == maxScore)
                    ++tiedCount;


            int[] tiedPlayers = new int[tiedCount];
            int fill;
            for (fill = 0, p = 0; p < playerCount; ++p)
                if (playerScores[p] == maxScore)
                    tiedPlayers[fill++] = p;


            if (tiedCount == 0) {
                showBustMessage();
                return;
            }

            // Single winner?
            if (tiedCount == 1) {
                awardPoints();
                p = tiedPlayers[0];
                activeSlot = playerOrder[p];

                // Set result message.
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(StringTable.getFormatted(30,
                        playerNameList[p]));
                buffer.append(WrappedText.NEWLINES);
                buffer.append(StringTable.getString(28));

                this.setPanelTitle(buffer.toString());

                return;
            }

            // Setup new arrays with just the top players
            // for the tie break round.
            playerScores = new int[tiedCount];
            playerHits = new int[tiedCount];
            String[] tiedNames = new String[tiedCount];
            int[] tiedOrder = new int[tiedCount];

            for (p = 0; p < tiedCount; ++p) {
                playerScores[p] = 0;
                playerHits[p] = 0;

                for (int other = 0; other < playerCount;
                        ++other) {
                    if (other ==
                            tiedPlayers[p]) {
                        tiedNames[p] =
                                playerNameList[other];

                        tiedOrder[p] =
                                playerOrder[other];
                    }
                }
            }


            playerNameList = tiedNames;
            playerOrder = tiedOrder;
            playerCount =
                    tiedCount;
            currentPlayer = 0;

            resetRoundFlags();

            confirming = true;
            armed = false;

            StringBuffer buffer = new StringBuffer();
            for (p = 0; p < playerCount;
                    ++p) {
                buffer.append(playerNameList[p]);

                if (p < playerCount - 1)
                    buffer.append(", ");
            }

            buffer.append('\n');
            buffer.append(StringTable.getString(19));
            buffer.append('\n');
            buffer.append(StringTable.getString(20));

            this.setPanelTitle(buffer.toString());
        }
    }


    /**
     * Clears the per-roll state for a fresh roll. Rules, confirmation and the close timers are left
     * as they are.
     */
    private void resetRoundFlags() {
        rolling = false;
        stopSelected =
                false;
        armed = false;
        offeringSpinAgain = false;
        awaitingAck =
                false;
        showingWin = false;
        showingLose =
                false;
        rollScored = false;

        wheelSpeed = -1;
        spinStarted =
                false;
        wheelStopped = false;
        cooldown = 0;
    }


    private void drawNumber(Graphics graphics, int x, int y,
            int value,
            boolean firstStrip) {

        // Hundred?
        if (value == 100) {
            // Draw 100 image.
            graphics.drawImage(wheelImages[1], x, y,
                    Graphics.TOP
                    | Graphics.HCENTER);
        } else {
            // Numeric indices.
            int tens = value / 10;
            int ones = value - (tens * 10);

            // Which strip to use?
            int imageIndex = firstStrip ? 0
                    : 1;

            // Tens value?
            if (tens != 0) {
                // Draw tens value.
                wheelSprites[imageIndex].drawFrame(graphics,
                        tens,
                        x - 1, y,
                        Graphics.TOP | Graphics.RIGHT);

                // Draw ones value.
                wheelSprites[imageIndex].drawFrame(graphics,
                        ones,
                        x + 1, y,
                        Graphics.TOP | Graphics.LEFT);
            } // Just ones value.
            else {
                wheelSprites[imageIndex].drawFrame(graphics,
                        ones, x, y,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


    private void beginTurn() {

        armed = true;
        spinCountdown =
                5 + randomInRange(0, 3);

        showMessage(null);
    }

    private void paintInstructions(Graphics graphics) {
        this.paintWidgets(graphics);
        instructionsText.paint(graphics);
    }

    private void openInstructions() {

        markTick();

        if (rulesText == null)
            rulesText =
                    StringTable.getString(87);

        // ScrollableText Setup
        instructionsText = new ScrollableText(layoutX[0],
                layoutY[0], textBoxWidths[0], textBoxHeights[0],
                plainFont,
                WHITE);
        instructionsText.setArrowsEnabled(true);
        instructionsText.setScrollStep(1);

        instructionsText.setText(rulesText);


        loadBackground("ma");

        addLabel("mc",
                panelLeft, panelTop,
                0, 20,
                0, 0,
                0);

        addStyledLabel(
                StringTable.getString(81),
                boldFont,
                WHITE,
                layoutX[1],
                layoutY[1],
                0, 36,
                0, 0,
                0
                );
    }

    private void closeInstructions() {


        instructionsText = null;

        disposeWidgets();
    }

    private void handleInstructionsKey(int keyCode, int action, int type) {
        // ScrollableText handled the key?
        if (!instructionsText.handleKeyPress(action, type))
            // Check for selection.
            if (type == KEY_PRESSED)
                switch (action) {
                    case FIRE:
                        this.popState();
                        break;

                    default:
                        break;
                }
    }


    private void initPlayerNames() {
        if (!loadRecords()) {
            for (int pos = 0; pos < 4; pos++) {
                playerNames[pos] = StringTable.getFormatted(38,
                        pos + 1);
            }
            lastPlayerCount = 4;
            playersDirty = true;
            this.saveRecords();
        }
    }


    /**
     * A slot result of -1 means the slot has not been ranked. shuffleTurnOrder reads count and
     * lastStageUnlocked, so both must be set before this runs.
     */
    private void resetSlots() {
        for (int pos = 0; pos < 4; ++pos) {
            slotScores[pos] = 0;
            slotRanks[pos] = -1;
        }
        activeSlot = 0;
        stagePoints = 0;
        pointsOffered = 0;

        shuffleTurnOrder();
        turnIndex = 0;

        gameCompleted = false;
        currentStep = 0;
        stageUnlocked = false;
    }


    private void startFirstTurn() {
        if (count == 1)
            this.runTurn();
        else
            setStep(30);
    }


    /**
     * Single play, turnOrder {a, b, c, 25}: each finished turn raises turnIndex. At 3, step 32 runs
     * first; from there a win (stageWon) plays the final 25 stage and a loss finishes without
     * completion. After the 25 stage, turnIndex is 4 and the game finishes.
     */
    private void nextTurn() {
        if (count == 1) {
            if (currentStep == 32) {
                if (stageWon)
                    this.runTurn();
                else
                    this.finishGame(false);
            } else {
                ++turnIndex;

                if (turnIndex == turnOrder.length - 1) {
                    setStep(32);
                } else if (turnIndex >= turnOrder.length) {
                    this.finishGame(true);
                } else {
                    this.runTurn();
                }
            }
        } else if (currentStep == 32) {
            if (turnIndex >= turnOrder.length)
                setStep(31);
            else
                setStep(30);
        } else if (currentStep == 30) {
            runTurn();
        } else if (currentStep == 31) {
            finishGame(true);
        } else {
            ++turnIndex;

            if ((turnIndex == 2) ||
                    (turnIndex >= turnOrder.length))
                setStep(32);
            else
                setStep(30);
        }
    }

    /**
     * won is true after a win and false after a bust. The stage points go to the active slot
     * before stage 13.
     */
    private void commitScore(boolean won) {


        stageWon = won;

        // Add the stage points to the active slot.
        slotScores[activeSlot] += stagePoints;

        this.setState(13);
    }


    private String activeName() {
        return playerNames[activeSlot];
    }

    private String getPlayerName(int labelIndex) {
        return playerNames[labelIndex];
    }

    private void setPlayerName(int labelIndex, String name) {
        if (!name.equals(playerNames[labelIndex])) {
            playerNames[labelIndex] = name;
            playersDirty = true;
        }
    }

    private int activeScore() {
        return slotScores[activeSlot];
    }

    private int getSlotScore(int labelIndex) {
        return slotScores[labelIndex];
    }


    private void addPoints(int points) {
        stagePoints += points;
    }


    /**
     * pointsOffered sets the difficulty of the single-player target in setupRound.
     */
    private void offerPoints(int points) {
        this.pointsOffered += points;
    }


    private void addScoreTo(int labelIndex, int score) {
        slotScores[labelIndex] += score;
        activeSlot = labelIndex;
    }

    private int getSlotRank(int resultIndex) {
        return slotRanks[resultIndex];
    }


    /**
     * Store layout: record 1 is the header, 2 to 5 the slot names, 6 lastPlayerCount and 7 the unlock
     * flag, which is 7 records in all. The store is deleted first so the new records get IDs 1 to
     * 7, as loadRecords expects. On any failure playersDirty stays set, so a later call writes again.
     */
    private void saveRecords() {
        // Save only when something changed.
        if (playersDirty) {
            RecordStore store = null;

            try {
                // Delete existing record store.
                try {
                    RecordStore.deleteRecordStore("players");
                } catch (Exception exception) {
                }

                // Open record store.
                store =
                        RecordStore.openRecordStore("players", true);

                // Add header record.
                store.addRecord(saveHeader, 0, saveHeader.length);

                int nameIndex;
                String name;

                // Write slot names.
                for (nameIndex = 0; nameIndex < 4; ++nameIndex) {


                    name = playerNames[nameIndex];
                    writeString(store, name);
                }

                // Write max items and extra unlocked.
                writeInt(store, lastPlayerCount);
                writeBoolean(store, lastStageUnlocked);

                // Close out the RMS writing.
                store.closeRecordStore();
                playersDirty = false;
            } catch (Exception ex) {
                // Close out the RMS writing.
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception exception2) {
                    }
                }
            }
        }
    }


    private boolean loadRecords() {
        boolean result = false;
        RecordStore store = null;

        try {
            // Open record store.
            store = RecordStore.openRecordStore("players", false);

            // Read record store.
            if (store.getNumRecords() == 7) {
                // Setup.
                int recordId = 1;

                // Read header.
                int headerId = recordId++;
                byte[] header = store.getRecord(headerId);

                int nameIndex;

                // Read slot names.
                for (nameIndex = 0; nameIndex < 4; ++nameIndex) {
                    playerNames[nameIndex] =
                            readString(store,
                            recordId++);
                }

                // Read max items.
                lastPlayerCount = readInt(store, recordId++);

                // Read unlock flag.
                lastStageUnlocked = readBoolean(store, recordId);

                // Set result.
                result = true;
            }

            // Close out the RMS reading.
            store.closeRecordStore();
            playersDirty = false;
        } catch (Exception ex) {
            // Close out the RMS reading.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception2) {
                }
            }
        }

        return result;
    }



    /**
     * turnIndex must index inside turnOrder.
     */
    private void runTurn() {
        setStep(turnOrder[turnIndex]);
    }


    private void setStep(int step) {
        stagePoints = 0;
        currentStep = step;
        this.setState(step);
    }


    private void finishGame(boolean completed) {
        gameCompleted = completed;

        int table = count == 1 ? 0 : 1;
        int best, rank;
        int pass;
        int slotIndex, compIndex;

        // Enter the slots in order of score, highest first.
        int[] scores = new int[count];

        System.arraycopy(slotScores, 0, scores, 0,
                count);


        for (pass = 0; pass < count; ++pass) {
            best = scores[0];
            slotIndex = compIndex = 0;


            while (++compIndex < count) {
                if (scores[compIndex] > best) {
                    best = scores[compIndex];
                    slotIndex = compIndex;
                }
            }

            // Calculate result.
            rank = insertScore(table,
                    playerNames[slotIndex], scores[slotIndex]);

            // Not entered?
            if (rank < 0)
                break;
            else {
                // First place unlocks the last stage choice.
                if (rank == 0 && !lastStageUnlocked) {
                    // A first place unlocks the last stage choice for good. It is saved at once
                    // and also noted in stageUnlocked for the result screen.
                    stageUnlocked = true;
                    lastStageUnlocked = true;
                    playersDirty = true;
                    saveRecords();
                }
                slotRanks[slotIndex] = rank;
                // Scores are never negative, so -1 keeps the entered slot from being picked again
                // in later passes, even when the others are at 0.
                scores[slotIndex] = -1;
            }
        }

        setState(14);
    }


    /**
     * Single play: the choices from soloStages (24 only once unlocked) are shuffled, the first
     * three are taken, and fixed stage 25 is appended; for example, a bag of {22, 20, 23, 21}
     * gives {22, 20, 23, 25}. Multiplayer: one of 20/21, one of 22/23 (or 24 once unlocked), then
     * 25. The three picks in single play are always distinct.
     */
    private void shuffleTurnOrder() {
        Random bagRandom = this.rng;

        if (count == 1) { // Single player?
            turnOrder = new int[4];

            int max = soloStages.length;

            // Leave out the last choice until it is unlocked.
            if (!lastStageUnlocked) {
                max--;
            }

            int[] bag = new int[max];

            int index;

            // Copy the base bag.
            for (index = 0; index < max; ++index)
                bag[index] = soloStages[index];


            // Perform a shuffle.
            int swaps = 20 + randomBelow(bagRandom, 20);

            while (--swaps >= 0) {
                int first = randomBelow(bagRandom,
                        max);
                int second = randomBelow(bagRandom,
                        max);

                if (first != second) {
                    int swapped = bag[first];

                    bag[first] = bag[second];
                    bag[second] = swapped;
                }
            }

            // Pick the turn values.
            for (index = 0; index < 3; ++index) {
                turnOrder[index] = bag[index];
            }

            // Append a fixed turn value.
            turnOrder[3] = 25;
            return;
        }
        turnOrder = new int[3];

        turnOrder[0] = firstStages[randomBelow(bagRandom,
                firstStages.length)];

        int max = secondStages.length;
        if (!lastStageUnlocked) {
            max--;
        }
        turnOrder[1] = secondStages[randomBelow(bagRandom,
                max)];

        turnOrder[2] = 25;
    }
}
