import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Single canvas that drives every screen. Key events, commands and game ticks are all synchronized
 * on this object, so they never interleave. paint is not synchronized and can run between them.
 */
final class GameCanvas extends Canvas implements CommandListener, Runnable
{
	/**
	 * Ten two-character labels stored back to back, "01" through "10". Label n starts at index 2 *
	 * (n - 1).
	 */
	private static final char[] digitChars = {
			'\u0030', '\u0031', '\u0030', '\u0032', '\u0030', '\u0033',
			'\u0030', '\u0034', '\u0030', '\u0035', '\u0030', '\u0036',
			'\u0030', '\u0037', '\u0030', '\u0038', '\u0030', '\u0039',
			'\u0031', '\u0030',
	};

	private static final String[] creditNames = {
			Strings.getString(1),
			Strings.getString(2),
			Strings.getString(3),
			Strings.getString(4),
			Strings.getString(5),
			Strings.getString(6),
	};
	private int[] creditLevels = {4, 5, 6, 7, 8, 9};

	private boolean[] currentName;
	private int activeField;
	private int extraCount;
	private String[] loadRecords;
	private int labelOffset;

	private static final String emptyName = Strings.getString(108);

	private AppBase app;

	private Vector pendingMessages = new Vector();

	private int messageIndex;

	String statusText;

	String[] statusLines;

	int labelCount;

	private Font messageFont;

	private int blinkCounter = 0;

	private int elapsed = 0;

	private int pendingKey = 0;

	private boolean paused = false;

	private int swayDir;

	/**
	 * Presses, releases and repeats share one handler and are told apart only by the type
	 * argument.
	 */
	protected final void keyPressed(int keyCode)
	{
		handleKeyPress(keyCode, ACTION_FIRE);
	}

	protected final void keyReleased(int keyCode)
	{
		handleKeyPress(keyCode, ACTION_NEXT);
	}

	protected final void keyRepeated(int keyCode)
	{
		handleKeyPress(keyCode, defaultMode);
	}

	public final void showNotify()
	{
		paused = false;
	}

	public final void hideNotify()
	{
		pauseGame();
	}

	private static final String[] buttonNames = {"ia", "ib", "id", "ic", "jf"};

	private synchronized void handleKeyPress(int keyCode, int type)
	{
		try
		{
			// Input is dropped while a screen change is pending, that is while the requested
			// screen differs from the current one.
			if (selectedIndex == menuIndex)
			{
				int gameAction = 0;
				try
				{
					// getGameAction throws IllegalArgumentException for key codes that are not
					// valid. Such keys still go through with game action 0.
					gameAction = getGameAction(keyCode);
				}
				catch (IllegalArgumentException e)
				{}
				if (!paused)
				{

					if (type == ACTION_FIRE)
					{
						int softKey;
						// A result of -1 drops the press entirely. The other soft key results are
						// remapped only on press, never on release or repeat.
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
					handleKeyAction(keyCode, gameAction, type);
				}
			}
		}
		catch (Exception e)
		{}
	}

	private void handleKeyAction(int keyCode, int gameAction, int type) throws Exception
	{
		// Screens 6 and 40 share one scroll handler, and 5 and 41 share one menu handler. Screen 1
		// ignores keys.
		switch (menuIndex)
		{
			case 1:
				return;
			case 3:
				handleActionKey(keyCode, gameAction, type);
				break;
			case 4:
				handleRepeatKey(keyCode, gameAction, type);
				break;
			case 5:
				handleMenuKey(gameAction, type);
				break;
			case 6:
				handleScrollKey(keyCode, gameAction, type);
				break;
			case 7:
				handleTrackKey(gameAction, type);
				break;
			case 8:
				handleHelpKey(gameAction, type);
				break;
			case 9:
				handleCreditsKey(keyCode, gameAction, type);
				break;
			case 12:
				handleFireKey(gameAction, type);
				break;
			case 13:
				handleKeyHold(gameAction, type);
				break;
			case 14:
				handleScoreKey(gameAction, type);
				break;
			case 20:
				handleKeyInput(keyCode, gameAction, type);
				break;
			case 21:
				handlePlayKey(keyCode, gameAction, type);
				break;
			case 22:
				handleResultKey(keyCode, gameAction, type);
				break;
			case 23:
				handleQuizKey(keyCode, gameAction, type);
				break;
			case 24:
				handleInput(keyCode, gameAction, type);
				break;
			case 25:
				handleMenuInput(keyCode, gameAction, type);
				break;
			case 30:
				handleSpriteKey(keyCode, gameAction, type);
				break;
			case 31:
				handleRowKey(keyCode, gameAction, type);
				break;
			case 32:
				handlePaneKey(keyCode, gameAction, type);
				break;
			case 40:
				handleScrollKey(keyCode, gameAction, type);
				break;
			case 10:
				handleEditKey(keyCode, gameAction, type);
				break;
			case 2:
				handleSplashKey(gameAction, type);
				break;
			case 41:
				handleMenuKey(gameAction, type);
				break;
		}
	}

	final synchronized void stopThread()
	{
		running = false;
		// State 0 has no setup or teardown of its own. Requesting it makes the next transition
		// tear down the current screen and leave nothing active.
		setState(0);
	}

	/**
	 * The screen now active. It is 0xFFFFFFFF (-1) after the old screen is torn down and until the
	 * new one is set up.
	 */
	private int menuIndex = 0;

	/**
	 * The screen requested next. When it differs from menuIndex, applyPendingState performs the
	 * change.
	 */
	private int selectedIndex = 0;

	private boolean needsRefresh = false;

	private boolean editing = false;
	private Stack history = new Stack();
	/**
	 * A plain switch. Because neither push nor pop is flagged, leaving the old screen also
	 * disposes every screen saved in history.
	 */
	private void setState(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
		needsRefresh = false;
		editing = false;
	}

	/**
	 * Only flags the return. The history entry is popped later, in applyPendingState. With empty
	 * history nothing happens.
	 */
	private void popState()
	{
		if (!history.empty())
		{
			needsRefresh = false;
			editing = true;
		}
	}

	/**
	 * A change takes two calls. The first tears down the old screen and sets menuIndex to -1. The
	 * next call sets up the requested screen.
	 */
	private void applyPendingState()
	{
		// The menuIndex check means a return pops exactly one entry, even though editing stays
		// true until enterState.
		if (editing && menuIndex != 0xFFFFFFFF)
		{
			HistoryEntry entry = (HistoryEntry)history.pop();
			selectedIndex = entry.state;
			applySnapshot(entry.snapshot);
			labelCount = entry.labelCount;
		}
		if (selectedIndex != menuIndex)
		{
			if (menuIndex != 0xFFFFFFFF)
				leaveState();
			else
				enterState();
		}
	}

	/**
	 * Teardown receives pushed = true when the old screen is only being covered, so it can keep
	 * what it needs to be resumed.
	 */
	private void leaveState()
	{
		int previous = menuIndex;
		menuIndex = 0xFFFFFFFF;
		// Skipped when returning from a covering screen.
		if (!editing)
			refreshSlots();
		boolean pushed = needsRefresh;
		switch (previous)
		{
			case 30:
				applyState(pushed);
				break;
			case 31:
				applyRanking(pushed);
				break;
			case 6:
				clearMenu();
				break;
			case 40:
				clearMenu();
				break;
			case 32:
				releaseStats(pushed);
				break;
			case 25:
				teardownMenu(pushed);
				break;
			case 2:
				releaseSplash();
				break;
			case 3:
				reopenMenu();
				break;
			case 4:
				reopenMenuAlt();
				break;
			case 10:
				closeSelection(pushed);
				break;
			case 5:
				closeMenu();
				break;
			case 41:
				closeMenu();
				break;
			case 7:
				closeTrack();
				break;
			case 8:
				closeHelp();
				break;
			case 9:
				closeCredits();
				break;
			case 13:
				hideIntro(pushed);
				break;
			case 14:
				hideScores(pushed);
				break;
			case 20:
				if (pushed)
				{
					releaseImages();
				}
				else
				{
					release();
				}
				break;
			case 21:
				if (!pushed)
					restartStage();
				break;
			case 24:
				if (!pushed)
					releaseGame();
				break;
			case 22:
				releaseResultScreen(pushed);
				break;
			case 23:
				if (!pushed)
					releaseQuizScreen();
				break;
		}
		collectGarbage();
		// Only a plain setState switch, with neither flag set, disposes the screens saved beneath.
		if (!(needsRefresh) && !(editing))
			clearStack();
	}

	/**
	 * resumed is true when coming back through popState, so setup can reuse the saved snapshot.
	 */
	private void enterState()
	{
		boolean resumed = editing;
		int target = selectedIndex;
		// Garbage is collected both before and after setup, so the old screen's resources are
		// freed before the new ones load.
		collectGarbage();
		switch (target)
		{
			case 30:
				setupScores(resumed);
				break;
			case 40:
				buildMenu();
				break;
			case 31:
				setupRanking(resumed);
				break;
			case 32:
				setupRanking2(resumed);
				break;
			case 6:
				selectedName = null;
				buildMenu();
				break;
			case 25:
				setupMenu(resumed);
				break;
			case 2:
				resetSplash();
				break;
			case 3:
				openPrompt(resumed);
				break;
			case 4:
				showInfo(resumed);
				break;
			case 10:
				openSelection(resumed);
				break;
			case 5:
				openMenu(5);
				break;
			case 41:
				openMenu(41);
				break;
			case 7:
				openTrack();
				break;
			case 8:
				openHelp(resumed);
				break;
			case 9:
				openCredits();
				break;
			case 21:
				showMainScreen(resumed);
				break;
			case 24:
				setupGame(resumed);
				break;
			case 22:
				showResultScreen(resumed);
				break;
			case 23:
				showQuizScreen(resumed);
				break;
			case 13:
				showIntro(resumed);
				break;
			case 14:
				showScores(resumed);
				break;
			case 12:
				startGame(resumed);
				break;
			case 20:
				if (resumed)
				{
					loadImages();
				}
				else
				{
					initLayout();
				}
				break;
		}
		// Shown whenever the entered screen sits on top of saved ones.
		if (!(history.empty()))
			showIfIdle(Strings.getString(116));
		// Set only after setup finishes. Until then keys are ignored and paint draws no screen.
		menuIndex = target;
		editing = false;
		needsRefresh = false;
		collectGarbage();
	}

	// state saved when a screen is opened on top of another one
	private final class HistoryEntry
	{
		int state;
		StateSnapshot snapshot;
		int labelCount;
	}

	/**
	 * Saves the current screen, its snapshot and labelCount, then requests the covering screen.
	 * Call it when menuIndex names a real screen, because the entry stores menuIndex as it stands.
	 */
	private void pushState(int selectedIndex)
	{
		HistoryEntry entry = new HistoryEntry();
		entry.state = menuIndex;
		entry.snapshot = copyState();
		entry.labelCount = labelCount;
		history.push(entry);
		this.selectedIndex = selectedIndex;
		needsRefresh = true;
		editing = false;
	}

	/**
	 * Disposes saved screens from top to bottom, each with pushed = false, so nothing is kept for
	 * resuming.
	 */
	private void clearStack()
	{
		while (!history.empty())
		{
			HistoryEntry entry = (HistoryEntry)history.pop();
			switch (entry.state)
			{
				case 30:
					applyState(false);
					break;
				case 31:
					applyRanking(false);
					break;
				case 6:
					clearMenu();
					break;
				case 40:
					clearMenu();
					break;
				case 32:
					releaseStats(false);
					break;
				case 25:
					teardownMenu(false);
					break;
				case 2:
					releaseSplash();
					break;
				case 3:
					reopenMenu();
					break;
				case 4:
					reopenMenuAlt();
					break;
				case 10:
					closeSelection(false);
					break;
				case 5:
					closeMenu();
					break;
				case 41:
					closeMenu();
					break;
				case 7:
					closeTrack();
					break;
				case 8:
					closeHelp();
					break;
				case 9:
					closeCredits();
					break;
				case 13:
					hideIntro(false);
					break;
				case 14:
					hideScores(false);
					break;
				case 20:
					release();
					break;
				case 21:
					restartStage();
					break;
				case 24:
					releaseGame();
					break;
				case 22:
					releaseResultScreen(false);
					break;
				case 23:
					releaseQuizScreen();
					break;
			}
		}
	}

	/**
	 * Face 0x40 is FACE_PROPORTIONAL. Style 1 is bold. Sizes 0, 8 and 16 are medium, small and
	 * large.
	 */
	Font plainFont = Font.getFont(0x40, 0, 0);

	Font titleFont = Font.getFont(0x40, 1, 16);

	/**
	 * Identical to titleFont, since 0x10 equals 16.
	 */
	Font boldFont = Font.getFont(0x40, 1, 0x10);

	Font labelFont2 = Font.getFont(0x40, 0, 8);

	/**
	 * getSize returns a size constant, so this is the bold version of plainFont's size.
	 */
	Font scoreFont = Font.getFont(0x40, 1, plainFont.getSize());

	Font smallFont = Font.getFont(0x40, 0, 8);

	Font smallBoldFont = Font.getFont(0x40, 1, 8);

	Font defaultFont = plainFont;

	private Image background;

	private String backgroundName;

	private boolean compactLayout;

	private int displayWidth;

	private int gameHeight;

	private int footerHeight;

	private int statusBarY;

	private int baseX;

	private int panelBottom;

	private int anchorX;

	private int areaHeight;

	int centerX;

	int centerY;

	private static final int[] cardOffsets = {17, 41};

	private static final int[] boxOffsets = {53, 26};

	static final int[] anchorX2 = {identityAnchorX(140)};

	static final int[] anchorOffsets = {identityAnchorY(105)};

	int[] columnWidths = new int[cardOffsets.length];

	int[] columnHeights = new int[boxOffsets.length];

	static final NameCount STYLE_LARGE = new NameCount("al", 10);

	private short[] cellX;

	private short[] cellY;

	private byte[] cellType;

	private int[] cellValue;

	private short[] cellWidth;

	private short[] cellHeight;

	private int advanceTurn;

	private String pendingName;

	private Menu mainMenu;

	private Image[] menuImages;

	private static final String[] menuImageKeys = {"md"};

	private Element[] menuElements;

	private ShopItem[] menuItems;

	private Font listFont;

	private int listScroll;

	private String[] nameSlots = new String[2];

	private int[] nameValues = new int[2];

	private String selectedName;

	private static final byte[] recordHeader = {1, 0};

	private static final int[][] defaultScores = {{19650, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000},
			{25300, 22500, 20000, 17500, 15000, 12500, 10000, 7500, 5000, 2500}};

	int[][] gridValues;

	String[][] gridLabels;

	private boolean scoresDirty = false;

	private ImageStrip[] itemSprites;

	private int itemFrame;

	private int itemTimer;

	private boolean itemsLoaded;

	private Image[] backgrounds;

	private String[] titles;

	private int animFrame;

	private int introTimer;

	private ShopItem[] records;

	private int recordIndex;

	private int[] selected;

	private DigitField assets;

	private int[] itemIds;

	private int[] itemOrder;

	private String[] itemNames;

	private int selectedIndex2;

	private int selectedItem;

	private int[] visibleIndex;

	private int[] bonuses;

	private boolean hasBonus;

	static final NameCount STYLE_MEDIUM = new NameCount("bk", 3);

	static final NameCount STYLE_SMALL = new NameCount("bl", 5);

	static final NameCount STYLE_ACCENT = new NameCount("fj", 5);

	static final NameCount STYLE_MINI = new NameCount("hh", 2);

	static final NameCount STYLE_WIDE = new NameCount("hj", 2);

	static final NameCount STYLE_BANNER = new NameCount("hf", 10);

	static final NameCount STYLE_HINT = new NameCount("hg", 10);

	static final NameCount STYLE_TINY = new NameCount("hi", 4);

	private Menu menuBar;

	private Element timerBar;

	private int indexA;

	private int indexB;

	private int indexC;

	private int indexD;

	private int itemCount;

	private static final byte[] optionsMarker = {1, 0};

	private int subIndex;

	private static final String[] helpLines = {Strings.getString(12), Strings.getString(13)};

	private String[] menuLabels;

	private int[] menuKinds;

	public int[] optionValues;

	private int menuCursor;

	private int optionValue;

	private boolean showingHelp;

	private int delay;

	private boolean transitionOut;

	private boolean transitionIn;

	private boolean optionsDirty;

	private Font highlightFont;

	private int tickCount;

	private int messageTimer;

	private static final String[] splashNames = {"sd", "sa", "sb", "sc"};

	private static final int[] splashDurations = {2000, 2000, 2000, 3000};

	private static final int[] splashColors = {0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00000000};

	private String splashName;

	private Image splashImage;

	private int splashIndex;

	private int splashTimer;

	private int splashColor = 0;

	private int frameTicks = 0;

	private static final String[] trackLabels = {Strings.getString(58), Strings.getString(59)};

	private WrappedText helpBox;

	private int trackTicks;

	private static final long trackDelay = fromScaledTicks(2000);

	private static final int[] noSelection = {0xFFFFFFFF};

	private int scrollPos;

	private Font helpFont;

	private int[] helpSelection;

	private int helpMode = 0;

	private static final String[] creditLines = {Strings.getString(12), Strings.getString(13)};

	private int helpCursor;

	int editMode;

	Form editForm;

	TextField nameField;

	Command okCommand;

	Command backCommand;

	boolean checkMode;

	boolean editConfirmed;

	String[] editLabels;

	int hoverIndex = 0xFFFFFFFF;

	int editSelection = 0xFFFFFFFF;

	int editAnchor = 0xFFFFFFFF;

	String[] choiceLabels;

	boolean[] choiceFlags;

	int choiceCount;

	boolean choiceChanged;

	int valueY;

	int valueX;

	private int waitTicks;

	private int scoreTicks;

	private WrappedText textBox;

	private int maxLen;

	private WrappedText infoBox;

	private boolean infoVisible;

	private static final String[] playImageKeys = {"ba", "bb", "bm", "bn"};

	private static final NameCount[] playStyles = {STYLE_MEDIUM, STYLE_SMALL};

	private Image[] images;

	private ImageStrip[] playSprites;

	private int playFrame;

	private ShopItem[] rows;

	private int rowIndex;

	private DigitField answerPad;

	private int position;

	private int goal;

	private int delay2;

	private int stepCount;

	private int stepTimer;

	private int[] pathX;

	private int[] pathY;

	private Menu playMenu;

	private int playScore;

	private int playBest;

	private int playLevel = 1;

	private int playTimer;

	private String[] playTexts;

	private static final String[] codeImageKeys = {"da", "db", "dc", "dd", "df"};

	private Image[] codeImages;

	private int codeFrame;

	private char[] lowDigits;

	private int targetLow;

	private char[] entryDigits;

	private int entryLength;

	private char[] targetDigits;

	private DigitField[] entryFields;

	private int entryValue;

	private boolean failFlag;

	private boolean successFlag;

	private boolean hitFlag;

	private int lockTimer;

	private int hintTimer;

	private int penaltyTimer3;

	private boolean timeUp;

	private boolean idleFlag;

	private boolean codeSolved;

	private boolean codeFailed;

	private String targetText;

	private static final int[] codeColumnsX = {30, 47, 64, 80};

	private static final String[] imageKeys2 = {"ca"};

	private Image[] introImages;

	private int frameCount2;

	private char[][] codeGrid;

	private int cursorIndex;

	private boolean[] codeFilled;

	private int bestScore;

	private int gridTimer;

	private char[] scoreDigits;

	private int targetScore;

	private boolean loseFlag;

	private boolean winFlag;

	private int wrongTimer;

	private int rightTimer;

	private boolean gridDone;

	private static final String[] quizImageKeys = {"aa", "am", "an", "aq"};

	private static final NameCount[] quizStyles = {STYLE_LARGE};

	private Image[] quizImages;

	private ImageStrip[] digitSprites;

	private int msAccum;

	private int quizFrame;

	private ShopItem[] questions;

	private int questionIndex;

	private int pickedIndex;

	private DigitField answerMenu;

	private Menu quizMenu;

	private boolean quizIntro;

	private String[] introTexts;

	private int introIndex;

	private int flashTimer;

	private static final String[] imageNames2 = {
			"ea", "cc", "ec", "ed", "ee"};

	private static final int[] scoreIncrements = {250, 500, 750};

	private Image[] images3;

	private int frameCounter;

	private Font resultFont;

	private char[] scoreDigits2;

	private int score;

	private char[][] rowDigits;

	private int rowCount;

	private boolean[] rowRevealed;

	private String[] rowLabels;

	private int levelIndex;

	private int lastPoints;

	private boolean gameOver;

	private boolean failed;

	private boolean resultShown;

	private boolean resultPending;

	private int resultChoice;

	private int successFlash;

	private int failFlash;

	private int messageFrames;

	private int bonusFrames;

	private int guessCount;

	private boolean waitingForInput;

	private int roundCount;

	private final int[] bonusKeys = {52, 53, 54, 55};

	private static final String[] targetImageKeys = {"fa", "cc", "fi", "fb"};

	private static final NameCount[] buttonSpecs = {STYLE_ACCENT};

	private static final int[] labelKeys = {42, 43, 44, 45, 46};

	private static final int[] targetXs = {24, 42, 60, 78, 96, 114};

	private static final int[] targetYs = {151, 133, 115, 97, 79, 61};

	private static final int[] markerXs = {62, 81, 98, 116, 134};

	private static final int[] markerYs = {163, 144, 127, 109, 92};

	private Image[] targetImages;

	private ImageStrip[] targetSprites;

	private int animTick;

	private int targetIndex;

	private int lastChoice;

	private int waitTicks2;

	private boolean targetHit;

	private int retryCount;

	private int animStage;

	private boolean dialogVisible;

	private int dialogChoice;

	private String[] dialogTexts;

	private int moverX;

	private int moverY;

	private int targetX2;

	private int targetY2;

	private int swayOffset;

	private static final String[] rankNames = {"jc", "jd", "jg", "je", "jf", "ja", "jb"};

	private boolean newRecordFlag = false;

	private int[] pendingSlots;

	private int[] pendingScores;

	private static final String[] slotImageKeys = {"ga", "gc"};

	private static final NameCount[] slotStyles = {STYLE_BANNER, STYLE_HINT, STYLE_MINI, STYLE_WIDE, STYLE_TINY};

	private static final int[] wheelValues = {100, 40, 25, 70, 15, 80, 20, 65, 50, 95, 35, 60, 10, 85, 45, 55, 90, 30, 75, 5};

	private static final int[] swayTable = {5, 4, 4, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};

	private Image[] wheelImages;

	private ImageStrip[] wheelSprites;

	private int scrollPos2;

	private boolean wheelSpinning;

	private int scrollIndex;

	private int wheelSpeed;

	private static int cellSpan = 5;

	/**
	 * Computed once at class initialization from cellSpan's initial value, giving 31. cellSpan
	 * must stay declared above this line. Later changes to cellSpan do not change it.
	 */
	private static int rowHeight = cellSpan + 26;

	private static final NameCount[] menuTabs = {STYLE_BANNER, STYLE_HINT};

	private int closeTimer;

	private int closeDelay;

	private int wheelTarget;

	private boolean showingHelp2;

	private boolean awaitingAck;

	private boolean rolling;

	private boolean boldSide;

	private boolean armed;

	private boolean dealt;

	private boolean showingWin;

	private boolean showingLose;

	private boolean resultShown2;

	private boolean confirming;

	private String[] playerNameList;

	private int[] playerScores;

	private int[] playerHits;

	private int[] playerOrder;

	private int currentPlayer;

	private int playerCount;

	private int turnTimer;

	private boolean waitStarted;

	private int cooldown;

	private boolean delayDone;

	private int bonusCount;

	private int targetScore2;

	private static int minTarget = 20;

	private static int maxTarget = 95;

	private Menu wheelMenu;

	private static final byte[] saveHeader = {1, 0};

	int playMode = 1;

	private int bestIndex;

	private int bestValue;

	private boolean fast;

	private int rounds;

	private int maxItems = 4;

	private String[] labelNames = new String[4];

	private int[] slotScores = new int[4];

	private int[] slotResults = new int[4];

	private boolean full;

	private int[] turnOrder;

	/**
	 * Type codes passed to handleKeyPress: 0 for press, 1 for release, and defaultMode (2) for
	 * repeat. These fields are mutable statics shared by all instances.
	 */
	public static int ACTION_FIRE = 0;
	public static int ACTION_NEXT = 1;
	int roundIndex;

	public static int defaultMode = 2;
	private Random rng = new Random();

	private boolean flagA;

	private int stepCode;

	private boolean dirty2 = false;
	private boolean extraUnlocked = false;

	TonePlayer soundPlayer;
	private boolean running;

	GameCanvas(AppBase app)
	{
		this.app = app;
	}

	/**
	 * Starts a new thread on every call. Call stopThread first so that two loops never run at
	 * once.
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
	 * is not already requested. The old screen is torn down at once with pushed = true, and 41 is
	 * set up on the first update after resuming.
	 */
	final synchronized void pauseGame()
	{
		if (history.empty() && selectedIndex != 41)
		{
			pushState(41);
			applyPendingState();
		}
		paused = true;
	}


	final void resumeGame()
	{
		paused = false;
	}


	private static final int[] turnChoicesA = {0x14, 0x15, 0x16, 0x17, 0x18};
	private static final int[] turnChoicesB = {0x14, 0x15};
	private static final int[] turnChoicesC = {0x16, 0x17, 0x18};
	private boolean dirty;
	private Thread thread;
	public final void run()
	{
		try
		{
			soundPlayer = TonePlayer.getInstance();
			setFullScreenMode(true);
			sizeChanged(getWidth(), getHeight());

			long currentTimeMillis = System.currentTimeMillis();
			long tickRemainder = 0L;
			long sleepDebt = 0L;
			Runtime.getRuntime();

			gcCounter = 0;

			loadMenuImages();

			initScores();

			loadOptions();

			setState(2);

			long frameTime;
			while (running)
			{
				long frameStart = System.currentTimeMillis();
				if (paused)
				{
					do
					{
						Thread.sleep(100L);
					}
					while (paused && running);

					// The clock restarts after a pause, so paused time never becomes ticks.
					currentTimeMillis = System.currentTimeMillis();

					frameTime = 0;
				}
				else
				{

					// Frame time is clamped to the range 0 to 500 ms. A stall or a backwards clock
					// jump yields at most 7 ticks, since 500 / 66 = 7.
					frameTime = Math.max(Math.min(frameStart - currentTimeMillis, 500L), 0L);
					currentTimeMillis = frameStart;

					tickRemainder += frameTime;

					// one game tick per 66 ms
					int ticks = (int)(tickRemainder / 66);
					// The remainder carries over. For example, 150 ms gives 2 ticks and keeps 18
					// ms for the next frame.
					tickRemainder -= ticks * 66;
					// update also runs when ticks is 0.
					update(ticks);
				}

				repaint();
				serviceRepaints();

				// Paused frames add nothing here. Collection is triggered once about 10 s of
				// running frame time has accumulated.
				gcCounter = (int)(gcCounter + frameTime);
				if (gcCounter >= 10000)
					collectGarbage();


				try
				{
					long remaining = Math.max(0L, 66 - (System.currentTimeMillis() - frameStart));
					// Sleep is always between 1 and 66 ms, so the loop always yields. For example,
					// with 46 ms left, a debt of 0 and a 80 ms frame, it sleeps 32 ms and carries
					// 14 ms of debt.
					long sleepTime = Math.max(1L, Math.min(66, remaining - (sleepDebt + frameTime - 66)));
					sleepDebt = Math.max(0L, remaining - sleepTime);
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{}
			}

			// Runs only after a clean exit from the loop. An exception skips straight to the empty
			// catch, so options and scores are not saved.
			releasePrices();

			clearOptions();

			saveScores();

			soundPlayer = null;

		}
		catch (Exception e)
		{}
	}

	int gcCounter = 0;
	static final Random random = new Random();

	public final void paint(Graphics g2)
	{
		try
		{
			// Counts paints independently of ticks.
			pendingKey++;

			dirty = true;

			// Drawing is confined to a fixed 176 by 176 area whatever the screen size. Screens 5
			// and 41 share a painter, as do 6 and 40.
			g2.setClip(anchorX, baseX, 176, 176);
			g2.setFont(plainFont);

			switch (menuIndex)
			{
				case 1:
					drawTitle(g2);
					break;
				case 2:
					drawSplash(g2);
					break;
				case 3:
					drawWithTicks(g2);
					break;
				case 4:
					drawBackground(g2);
					break;
				case 41:
					drawOptionsMenu(g2);
					break;
				case 7:
					drawTrack(g2);
					break;
				case 9:
					drawCredits(g2);
					break;
				case 10:
					paintCheckList(g2);
					break;
				case 12:
					paintTimer(g2);
					break;
				case 13:
					paintRanking(g2);
					break;
				case 14:
					paintWait(g2);
					break;
				case 20:
					paintScores(g2);
					break;
				case 21:
					paintLayout(g2);
					break;
				case 22:
					drawPlayScreen(g2);
					break;
				case 23:
					drawIntro(g2);
					break;
				case 24:
					drawQuizScreen(g2);
					break;
				case 25:
					paintStage(g2);
					break;
				case 30:
					paintBoard(g2);
					break;
				case 31:
					paintLayer(g2);
					break;
				case 32:
					paintLayerB(g2);
					break;
				case 40:
					drawGrid(g2);
					break;
				case 5:
					drawOptionsMenu(g2);
					break;
				case 6:
					drawGrid(g2);
					break;
				case 8:
					drawScroller(g2);
					break;
			}
			// Runs even while menuIndex is -1 between screens.
			fillOutsidePanel(g2);
			drawStatusLine(g2);
		}
		catch (Exception e)
		{}
	}

	public final synchronized void commandAction(Command command, Displayable displayable)
	{
		try
		{
			// Only screen 10 reacts to commands.
			switch (menuIndex)
			{
				case 10:
					handleEditorCommand(command);
					break;
			}
		}
		catch (Exception e)
		{}
	}

	private synchronized void update(int ticks)
	{
		if (paused) return;

		// Advances by ticks, while elapsed counts update calls, including calls where ticks is 0.
		blinkCounter += ticks;

		elapsed++;

		try
		{
			soundPlayer.flush();

			// Any pending screen change is applied before the screen ticks, so the tick runs on
			// the current state.
			applyPendingState();

			switch (menuIndex)
			{
				case 3:
					advanceFrame();
					break;
				case 5:
					tickTimers();
					break;
				case 41:
					tickTimers();
					break;
				case 7:
					advanceTrack(ticks);
					break;
				case 9:
					advanceCreditTicks();
					break;
				case 20:
					tick(ticks);
					break;
				case 14:
					advance(ticks);
					break;
				case 12:
					tickTimer(ticks);
					break;
				case 13:
					bumpTick();
					break;
				case 21:
					tick2(ticks);
					break;
				case 22:
					updateIntro(ticks);
					break;
				case 23:
					tickCountdown(ticks);
					break;
				case 24:
					updateTimers(ticks);
					break;
				case 2:
					updateSplashTimer(ticks);
					break;
				case 25:
					updateAnimation(ticks);
					break;
				case 30:
					advanceX(ticks);
					break;
				case 31:
					advanceLayer(ticks);
					break;
				case 32:
					updateTicker();
					break;
				case 1:
					returnToApp();
					break;
				case 8:
					scrollBy(ticks);
					break;
			}
		}
		catch (Exception e)
		{}
	}

}
