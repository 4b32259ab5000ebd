import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: the wheel round, the menu screen and the stored player slots.
 */

final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Event type that triggers key handling.
     */
    public static int ACTION_FIRE = 0;

    public static int ACTION_RELEASE = 2;

    TonePlayer soundPlayer;
    /**
     * Standard fonts used by the <code>GameCanvas</code>.
     */
    Font
            plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            Font.SIZE_LARGE),
            boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            Font.SIZE_LARGE),
            scoreFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            plainFont.getSize()),
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL),
            smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);
    /**
     * Dynamic Font used by the <code>GameCanvas</code>.
     */
    Font defaultFont = plainFont;
    private int baseX;
    private int anchorX;
    /*
     * Screen center.
     */
    int
            centerX2,
            centerY2;
    /* 
     * Scaled menu text area size.
     */
    static final int[]  anchorX2 = {
        identityAnchorX(140) // x
    },
         anchorOffsets = {
        identityAnchorY(105) // y
    };
    /*
     * Column width and height arrays.
     */
    int[]
            columnWidths = new int[cardOffsets.length],
            columnHeights = new int[boxOffsets.length];
    String[] labels2;
    int labelCount;
    /*
     * Image strip descriptors.
     */
    static final NameCount STYLE_SMALL = new NameCount("bl", 5),
             STYLE_ACCENT  = new NameCount("fj", 5),
			 STYLE_MINI  = new NameCount("hh", 2),
			 STYLE_WIDE  = new NameCount("hj", 2);
    /**
     * Shared static random number generator.
     */
    static final Random random = new Random();

    private short[] cellX;
    private short[] cellY;
    private byte[] cellType;
    private int[] cellValue;
    private short[] cellWidth;
    private short[] cellHeight;

    private int advanceTurn;

    private String buildMenu;
    private ScrollableText clearMenu;
    private Image[] loadMenuImages;
    private static final String[] imageKeys =
    {
        "md"
    };
    private TextLabel[] buildWidgets;
    private ShopItem[] labels;
    private boolean[] currentName;
    private int activeField;
    private int extraCount;
    private String[] recordTexts;
    private int labelOffset;
    private Font labelFont;
    private String lastMessage;
    int[][] gridValues;
    public int[] flagArray;
    boolean addRoundScore;
    String[] displayRows;
    int activeRow = -1;
    int activeColumn = -1;
    int activeEntry = -1;
    String[] itemNames;
    boolean[] flagsV;

    private static final String[] imageNames3 =
    {
        "ga",
        "gc"
    };

    private static final NameCount[] rankKeys =
    {
        STYLE_BANNER,
        STYLE_HINT,
        STYLE_MINI,
        STYLE_WIDE,
        STYLE_TINY
    };

    /**
     * Values on the wheel, 20 in all.
     */
    private static final int[] bonusValues = new int[]
    {
        100,
        40,
        25,
		70,
        15,
        80,
        20,
        65,
        50,
        95,
        35,
        60,
        10,
        85,
        45,
        55,
        90,
        30,
        75,
        5
    };

    /**
     * Round images.
     */
    private Image[] imageList;

    private ImageStrip[] spriteList;

    /**
     * Selects the frames of the side cards.
     */
    private int pulseFrame;

    private boolean pulseUp;


    /**
     * The animation frame index for the wheel.
     */
    private int scrollPos2;

    /**
     * Index of the wheel value in the top row.
     */
    private int scrollIndex;

    /**
     * Number of wheel values visible at once.
     */
    private static int cellSpan = 5;

    /**
     * Unscaled height of one wheel row.
     */
    private static int rowHeight = 31;

    private int stepDelay;

    /**
     * Set to 40 on a win and -1 when idle; while 0 or more, the next FIRE commits a win.
     */
    private int closeTimer;

    /**
     * Set to 40 on a bust and -1 when idle; while 0 or more, the next FIRE commits a loss.
     */
    private int closeDelay;

    /**
     * Is the help screen showing?
     */
    private boolean showingHelp2;

    /**
     * Is the target message showing?
     */
    private boolean awaitingAck;

    /**
     * Is the wheel spinning?
     */
    private boolean rolling;

    /**
     * Is the user selecting the left (false) or right (true) option in
     * the score line?
     */
    private boolean boldSide;

    /**
     * Can the user spin the wheel?
     */
    private boolean armed;

    /**
     * Is the player choosing between the two options after a first roll?
     */
    private boolean dealt;

    /**
     * Is the score result showing?
     */
    private boolean showingWin;

    /**
     * Is the over-100 result showing?
     */
    private boolean showingLose;

    /**
     * Has the current roll been scored?
     */
    private boolean resultShown2;

    /**
     * Is the tie-break message showing?
     */
    private boolean confirming;

    /**
     * Player names (single player is just one element).
     */
    private String[] playerNameList;

    /**
     * Player scores (single player is just one element).
     */
    private int[] playerScores;

    /**
     * Player hits (single player is just one element).
     */
    private int[] playerHits;

    /**
     * Player slot index of each player in the round.
     */
    private int[] playerOrder;

    /**
     * Index of the current player.
     */
    private int currentPlayer;

    /**
     * Number of players in the game (or 1).
     */
    private int playerCount;

    /**
     * Current rotation speed amount.
     */
    private int scrollSpeed;

    private boolean waitStarted;

    private int cooldown;

    private boolean delayDone;

    /**
     * Countdown that must reach zero before the wheel can be spun.
     */
    private int bonusCount;

    /**
     * The score needed to win for the current single player mode game.
     */
    private int targetScore2;

    private static int minTarget = 20;

    private static int maxTarget = 95;

    /**
     * Scrolling text of the menu screen.
     */
    private ScrollableText menu;


    /**
     * Save record header bytes.
     */
    private static final byte[] saveHeader = new byte[]{1, 0};

    /**
     * Number of players, with 1 meaning single play. It sizes the round arrays and must not exceed
     * the 4 slots.
     */
    int count = 1;

    /**
     * Index of the active player slot.
     */
    private int bestIndex;

    /**
     * Points earned in the current stage.
     */
    private int bestValue;

    private boolean fast;

    private int rounds;

    private int maxItems = 4;
    // Player slot names
    private String[] labelNames = new String[maxItems];
    // Player slot scores
    private int[] slotScores = new int[maxItems];
    // Player slot results
    private int[] slotResults = new int[maxItems];

    private boolean full;

    private int[] turnOrder;

    int stepAb;

    /**
     * True when the last committed result was a win; it decides whether the final stage is played.
     */
    private boolean flagA;

    private int stepCode;


    // Set when the player slots need saving
    private boolean dirty2 = false;

    // Set once the last stage choice is unlocked
    private boolean extraUnlocked = false;

    private Random rng = new Random();

    private static final int[] turnChoicesA =
    {
        20, 21, 22, 23, 24
    };
    private static final int[] turnChoicesB = {20, 21};
    private static final int[] turnChoicesC = {22, 23, 24};


    /**
     * Draws the wheel round: side cards, the scrolling wheel, the banner and whichever info panel
     * or choice line the state flags call for. It also scores the roll once the wheel has stopped
     * and its cooldown has run out, so scoring happens during painting.
     */
    private void paintTable(Graphics graphics) {
        // Paint background.
        drawBackground(graphics, 656231);

        int index1 = 0;
        int index2 = 0;
        int side, otherSide;
        // Alternate the side cards between two frames.
        otherSide = (side = pulseFrame < 2 ? 0 : 1) ^ 1;

        // Draw cards.
        spriteList[2].drawFrame(graphics, side,
                offsetX(5),
                baseX, Graphics.TOP | Graphics.LEFT);

        // The right-hand cards use otherSide, so the two sides always show opposite frames.
        spriteList[3].drawFrame(graphics, side,
                offsetX(25),
                baseX, Graphics.TOP | Graphics.LEFT);

        spriteList[3].drawFrame(graphics, otherSide,
                offsetX(171),
                baseX, Graphics.TOP | Graphics.RIGHT);

        spriteList[2].drawFrame(graphics, otherSide,
                offsetX(151),
                baseX, Graphics.TOP | Graphics.RIGHT);


        // Draw wheel.
        int frame = scrollPos2;
        int rowOffset = 0;
        int visible = cellSpan;
        // Half of one scaled row, used both as the odd-frame offset and as the top of the clip.
        int halfRow = identityAnchorY(rowHeight) >> 1;
        // Does scroll use halfrow offset?
        if ((scrollPos2 & 1) == 0) {
            ++visible; // if not, we need to see one more value
        }
        else {
            // On odd frames the values sit half a row lower, and cellSpan values fill the clip
            // exactly.
            rowOffset = halfRow;
        }

        // The value in the middle row is the one scored.
        int centerIndex = scrollIndex - (visible >> 1);
        // Values are drawn top-down with falling indices, so the middle row is scrollIndex minus
        // half the visible count. For example, scrollIndex 1 with 6 visible gives -2, which wraps
        // to 18 (value 75).
        if (centerIndex < 0)
            centerIndex += bonusValues.length;


        // Frame.
        spriteList[4].drawFrame(graphics, frame,
                this.centerX2,
                this.centerY2,
                Graphics.VCENTER | Graphics.HCENTER);

        // Numbers.
        int startX = this.centerX2;
        // baseX is the top edge of the wheel and of the cards.
        int startY = this.baseX + rowOffset;
        int rowSize = rowHeight;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Clip to cellSpan rows starting half a row below the top. With 6 values on an even frame,
        // the first and last rows are cut in half.
        graphics.setClip(clipX,
                this.baseX + halfRow, clipWidth, identityAnchorY(rowSize * cellSpan));

        int y = startY;
        int row = 0;
        int valueIndex = scrollIndex;

        for (; visible > 0; visible--) {
            // Even wheel positions use strip 0 and odd ones strip 1, so alternate rows look
            // different.
            this.drawNumber(graphics, startX,
                    y, bonusValues[valueIndex], (valueIndex & 1) == 0);
            if (--valueIndex < 0)
                valueIndex += bonusValues.length;
            ++row;

            // The whole offset is scaled each time rather than adding a scaled row height, so
            // rounding does not build up down the column.
            y = startY + identityAnchorY(row * rowSize);
        }

        // Reset clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Banner.
        if (!rolling) {
            index1 = offsetX(156);
            index2 = offsetY(98);
        } else {
            index1 = offsetX(136);
            index2 = offsetY(98);

            // Runs once per roll, on the first paint after the speed has reached zero. armed is
            // cleared so FIRE cannot spin again, and cooldown delays the scoring.
            if (scrollSpeed <= 0 && !delayDone) {
                armed = false;
                delayDone = true;
                cooldown = 20;
            }
        }
        // resultShown2 makes sure the stopped value is scored only once per roll.
        if (delayDone &&
                cooldown <= 0 &&
                !resultShown2)
            scoreRound(centerIndex);

        graphics.drawImage(imageList[0], index1, index2, Graphics.VCENTER | Graphics.RIGHT);

        // Scoring info and text.
        if (showingHelp2 ||
                confirming ||
                awaitingAck ||
                (closeDelay != -1 || closeTimer != -1)) {
            // Just show the info panel in these cases.
            this.paintInfoPanel(graphics);
        } else if (showingWin ||
                showingLose) {
            // Paint full panel.
            this.paintInfoPanel(graphics);
        } else if (dealt) {
            // Paint score info line.
            this.paintInfoPanelLow(graphics);

            String bank =
                    StringTable.getString(12),
                    bonus =
                            StringTable.getString(13);

            // Position.
            index1 = offsetX(109);
            index2 = offsetY(153) - 1;

            // Text.
            graphics.setFont(boldSide ? smallFont
                    : smallBoldFont);

            // Left text.
            graphics.drawString(bank, index1 - 2, index2, Graphics.BOTTOM | Graphics.RIGHT);

            graphics.setFont(boldSide ? smallBoldFont
                    : smallFont);

            // Right text.
            graphics.drawString(bonus, index1 + 2, index2, Graphics.BOTTOM | Graphics.LEFT);

            // Underline selection.
            if (boldSide) {
                index1 += 2;
                graphics.drawLine(index1, index2 + 1, index1 + graphics.getFont().stringWidth(bonus), index2 + 1);
            } else {
                index1 -= 2;
                // The left text is right-anchored, so its underline runs leftward from the gap.
                graphics.drawLine(index1, index2 + 1, index1 - graphics.getFont().stringWidth(bank), index2 + 1);
            }
        }
    }


    /**
     * Shows the end-of-turn result panel. An exact 100 gets its own message; any other score is
     * formatted into message 18.
     */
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


    /**
     * With onPause true, only images and the pending text are restored and all round state is
     * kept. Otherwise the round starts fresh: player i uses slot i, so count must not exceed the 4
     * slots.
     */
    private void setupRound(boolean onPause) {
        // Load images.
        spriteList = ImageCache.createStrips(rankKeys);
        imageList = ImageCache.getImages(imageNames3);

        if (!onPause) {


            soundPlayer.playTone(TonePlayer.TONE_F);

            pulseFrame = 0;
            pulseUp = true;

            scrollPos2 = 0;

            scrollIndex = 0;

            stepDelay = 0;

            closeTimer = -1;
            closeDelay = -1;

            rolling = false;
            boldSide = false;

            bonusCount = 0;
            armed = false;

            showingHelp2 = true;
            awaitingAck = false;

            dealt = false;
            showingWin = false;
            showingLose = false;
            resultShown2 = false;

            confirming = false;

            // Setup player tie break arrays.
            playerCount = count;
            currentPlayer = 0;

            playerOrder = new int[playerCount];
            playerScores = new int[playerCount];
            playerHits = new int[playerCount];
            playerNameList = new String[playerCount];

            for (int index1 = 0; index1 < playerCount; ++index1) {
                playerOrder[index1] = index1;
                playerScores[index1] = 0;
                playerHits[index1] = 0;
                playerNameList[index1] = this.getLabel(index1);
            }

            // Reset animation.
            scrollSpeed = -1;
            delayDone = false;
            cooldown = 0;
            waitStarted = false;


            enterShop();


            if (count == 1) {
                // At least 1 so the division below never divides by zero.
                int index2 = Math.max(1, this.rounds);
                // Capping the slot score at the round count keeps the reduction at or below 95 -
                // 20, so the target never drops under minTarget. For example, rounds 10 and score
                // 4 give 95 - 75*4/10 = 65.
                int index1 = Math.min(index2,
                        this.activeScore());

                targetScore2 =
                        maxTarget -
                        (((maxTarget - minTarget) *
                        index1) / index2);

                // Rounds down to a multiple of 5, the same step as every wheel value. For example,
                // rounds 7 and score 3 give 95 - 32 = 63, which becomes 60.
                targetScore2 -= targetScore2 % 5;
            }

            // Leaves showingHelp2 set, so the first FIRE of the round dismisses the rules.
            showRules();
        }

        setPendingText(StringTable.getString(count == 1 ? 131
                : 130));

        releaseBackground();
    }


    /**
     * Shows the rules for the current player. It is reused for each next player and for the start
     * of a tie-break.
     */
    private void showRules() {
        showingHelp2 = true;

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


    /**
     * With onPause true, only images are released so the round can resume. Otherwise the score
     * arrays are dropped as well.
     */
    private void releaseRound(boolean onPause) {


        // Release score data.
        if (!onPause) {
            playerScores = null;
            playerHits = null;
            playerNameList = null;
            playerOrder = null;

            leaveShop();
        }

        // Release any loaded images.
        ImageCache.releaseImages(imageNames3);

        ImageCache.releaseStrips(spriteList);

        imageList = null;

        spriteList = null;
    }


    /**
     * Only ACTION_FIRE events are handled. The checks run in priority order, and each state
     * consumes the key before later states see it.
     */
    private void handleRoundKey(int keyCode, int action,
            int eventType) {
        if (eventType == ACTION_FIRE) {


            // Panel handled the key?
            if (this.handlePanelPointer(keyCode,
                    action, eventType))
                return;

            // User confirming winners?
            if (confirming) {
                // Tie-break announced; the next FIRE shows the rules for the first tied player.
                confirming = false;
                showRules();
                return;
            }

            // Hiding the help screen?
            if (showingHelp2) {
                showingHelp2 = false;
                awaitingAck = true;

                String message;

                if (count == 1) {
                    message =
                            StringTable.getFormatted(23,
                            targetScore2);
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
                // closeTimer is set only by a win and closeDelay only by a bust, so the argument
                // says which of the two happened.
                this.commitScore(
                        closeTimer >= 0);
            } else if (showingWin) {
                finishRound();
            } else if (showingLose) {
                finishRound();
            } else if (dealt) { // Choosing after a roll?

                if (action == FIRE) {


                    // Left option?
                    if (!boldSide) {
                        // Flags are reset before beginTurn because beginTurn sets armed. Reversed,
                        // the new roll could not be spun.
                        resetRoundFlags();

                        // A non-zero hit count sends the next score through the second-roll rules
                        // in scoreRound.
                        ++playerHits[currentPlayer];
                        beginTurn();

                        return;
                    } else {
                        // The right option stops with the current score.
                        finishRound();
                        return;
                    }
                }

                // Toggle the two options.
                if (action == UP ||
                        action == LEFT) {
                    boldSide = false;
                    return;
                }

                if (action == DOWN ||
                        action == RIGHT) {
                    boldSide = true;
                    return;
                }
            } else if (armed) { // User is rolling?
                // Spinning is refused until the bonusCount countdown has reached zero.
                if (action == FIRE &&
                        bonusCount == 0) {
                    rolling = true;

                    // Create a new scroll speed.
                    if (!waitStarted) {
                        // The base speed is twice the number of wheel values (40), adjusted by
                        // randomInRange(-1, 1), for example to 41. waitStarted keeps it from being
                        // reset by further presses during the same roll.
                        scrollSpeed = (bonusValues.length << 1) +
                                randomInRange(-1, 1);
                        waitStarted = true;
                    }

                    showMessage(null);
                }
            }
        }
    }


    /**
     * Adds the value in the middle row to the current player. On the first hit the total is a
     * single value of at most 100, so it is either below 100 (offer a choice) or exactly 100. On a
     * later hit, only going over 100 is a bust.
     */
    private void scoreRound(int centerIndex) {
        // Score!
        int score = bonusValues[centerIndex];

        playerScores[currentPlayer] += score;

        score = playerScores[currentPlayer];

        // First hit?
        if (playerHits[currentPlayer] == 0) {
            // Below 100?
            if (score < 100) {
                dealt = true;

                StringBuffer buffer;
                (buffer = new StringBuffer()).append(StringTable.getFormatted(10,
                        playerScores[currentPlayer]));
                buffer.append(WrappedText.NEWLINES);
                buffer.append(StringTable.getString(11));


                setPanelTitle(buffer.toString());


                showMessage(StringTable.getString(118));
            } else if (score == 100) { // 100?
                this.showResultMessage();

                if (this.flagArray[0] == 1)
                    soundPlayer.setStopPending(true);
            }
        // Over 100?
        } else if (score > 100) {
            if (count == 1) {
                // In single play a bust goes through showBustMessage, which sets closeDelay so the
                // next FIRE commits with a loss.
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

        resultShown2 = true;
    }



    /**
     * Sets closeDelay, so the next FIRE calls commitScore(false). In single play the text says
     * whether the score went over 100 or fell short of the target.
     */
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
                        targetScore2));
        } else {
            buffer.append(StringTable.getString(29));
        }

        this.setPanelTitle(buffer.toString());
    }

    /**
     * Credits 1000 points to the current stage. closeTimer routes the next FIRE to
     * commitScore(true).
     */
    private void awardPoints() {
        this.addPoints(1000);
        closeTimer = 40;
    }


    /**
     * Single play wins only with a score from the target to 100 inclusive. In multiplayer, each
     * player takes a turn; then the highest score not over 100 wins, and ties go to a tie-break
     * among the tied players.
     */
    private void finishRound() {
        if (count == 1) {
            int index1 = playerScores[0];

            // Hit target?
            if ((index1 >= targetScore2) &&
                    (index1 <= 100)) {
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
                // The flags are reset before the next player's rules so no state from the previous
                // turn carries over.
                resetRoundFlags();

                showRules();
                return;
            }

            // Scores over 100 are ignored. For example, scores 85, 105 and 85 give maxScore 85 and
            // a tie between players 0 and 2.
            int maxScore = 0;
            int index1;


            for (index1 = 0; index1 < playerCount; ++index1)
                if (playerScores[index1] < 101 && playerScores[index1] >
                        maxScore) {
                    maxScore = playerScores[index1];
                }


            int elements;
            for (elements = 0, index1 = 0; index1 < playerCount; ++index1)
                if (playerScores[index1] == maxScore)
                    ++elements;


            int[] maxScoreArray = new int[elements];
            int index3;
            for (index3 = 0, index1 = 0; index1 < playerCount; ++index1)
                if (playerScores[index1] == maxScore)
                    maxScoreArray[index3++] = index1;


            // Reached when every player went over 100; no slot is credited.
            if (elements == 0) {
                showBustMessage();
                return;
            }

            // Single winner?
            if (elements == 1) {
                awardPoints();
                index1 = maxScoreArray[0];
                // Players are indexed within the round and may have been compacted by a tie-break,
                // so the slot comes from playerOrder.
                bestIndex = playerOrder[index1];

                // Set result message.
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(StringTable.getFormatted(30,
                        playerNameList[index1]));
                buffer.append(WrappedText.NEWLINES);
                buffer.append(StringTable.getString(28));

                this.setPanelTitle(buffer.toString());

                return;
            }

            // Setup new arrays with just the top players
            // for the tie break round.
            playerScores = new int[elements];
            playerHits = new int[elements];
            String[] newPlayerNameArray = new String[elements];
            int[] newPlayerOrderArray = new int[elements];

            for (index1 = 0; index1 < elements; ++index1) {
                playerScores[index1] = 0;
                playerHits[index1] = 0;

                for (int index2 = 0; index2 < playerCount;
                        ++index2) {
                    if (index2 ==
                            maxScoreArray[index1]) {
                        newPlayerNameArray[index1] =
                                playerNameList[index2];

                        newPlayerOrderArray[index1] =
                                playerOrder[index2];
                    }
                }
            }


            playerNameList = newPlayerNameArray;
            playerOrder = newPlayerOrderArray;
            playerCount =
                    elements;
            currentPlayer = 0;

            resetRoundFlags();

            confirming = true;
            armed = false;

            StringBuffer buffer = new StringBuffer();
            for (index1 = 0; index1 < playerCount;
                    ++index1) {
                buffer.append(playerNameList[index1]);

                if (index1 < playerCount - 1)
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
     * Clears the per-roll state for a fresh roll. Help, confirmation and the close timers are left
     * as they are.
     */
    private void resetRoundFlags() {
        rolling = false;
        boldSide =
                false;
        armed = false;
        dealt = false;
        awaitingAck =
                false;
        showingWin = false;
        showingLose =
                false;
        resultShown2 = false;

        scrollSpeed = -1;
        waitStarted =
                false;
        delayDone = false;
        cooldown = 0;
    }


    /**
     * 100 uses its own image. Other values are split into digits; for example, 85 becomes 8 and 5,
     * drawn either side of x with a 1-pixel gap. A single digit such as 5 is centered.
     */
    private void drawNumber(Graphics graphics, int x, int y,
            int value,
            boolean underline) {
        Object buffer = null;

        // Hundred?
        if (value == 100) {
            // Draw 100 image.
            graphics.drawImage(imageList[1], x, y,
                    Graphics.TOP
                    | Graphics.HCENTER);
        } else {
            // Numeric indices.
            int tens = value / 10;
            int ones = value - (tens * 10);

            // Which strip to use?
            int imageIndex = underline ? 0
                    : 1;

            // Tens value?
            if (tens != 0) {
                // Draw tens value.
                spriteList[imageIndex].drawFrame(graphics,
                        tens,
                        x - 1, y,
                        Graphics.TOP | Graphics.RIGHT);

                // Draw ones value.
                spriteList[imageIndex].drawFrame(graphics,
                        ones,
                        x + 1, y,
                        Graphics.TOP | Graphics.LEFT);
            } // Just ones value.
            else {
                spriteList[imageIndex].drawFrame(graphics,
                        ones, x, y,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


    /**
     * Arms the wheel and starts the countdown of 5 plus randomInRange(0, 3) that must reach zero
     * before FIRE spins.
     */
    private void beginTurn() {

        armed = true;
        bonusCount =
                5 + randomInRange(0, 3);

        showMessage(null);
    }

    private void paintMenuScreen(Graphics graphics) {
        this.paintWidgets(graphics);
        menu.paint(graphics);
    }

    private void buildMenuScreen() {

        markTick();

        // A message set earlier is kept; the default is used only when none exists.
        if (lastMessage == null)
            lastMessage =
                    StringTable.getString(87);

        // Menu Setup
        menu = new ScrollableText(columnWidths[0],
                columnHeights[0], anchorX2[0], anchorOffsets[0],
                plainFont,
                0xffffff);
        menu.setArrowsEnabled(true);
        menu.setScrollStep(1);

        menu.setText(lastMessage);


        loadBackground("ma");

        addLabel("mc",
                anchorX, baseX,
                0, 20,
                0, 0,
                0);

        addStyledLabel(
                StringTable.getString(81),
                boldFont,
                0xffffff,
                columnWidths[1],
                columnHeights[1],
                0, 36,
                0, 0,
                0
                );
    }

    private void clearMenuScreen() {


        menu = null;

        disposeWidgets();
    }

    /**
     * The scroll text gets the key first. Only an unhandled FIRE starts play.
     */
    private void handleMenuPress(int keyCode, int action, int eventType) {
        // Menu handled the key?
        if (!menu.handleKeyPress(action, eventType))
            // Check for selection.
            if (eventType == ACTION_FIRE)
                switch (action) {
                    case FIRE:
                        this.startPlay();
                        break;

                    default:
                        break;
                }
    }


    /**
     * When the stored slots cannot be loaded, the four slots get default numbered names.
     */
    private void initPlayerNames() {
        if (!loadRecords()) {
            for (int pos = 0; pos < 4; pos++) {
                labelNames[pos] = StringTable.getFormatted(38,
                        pos + 1);
            }
            maxItems = 4;
            this.saveRecords();
        }
    }


    /**
     * A slot result of -1 means the slot has not been ranked. shuffleTurnOrder reads count and
     * extraUnlocked, so both must be set before this runs.
     */
    private void resetSlots() {
        for (int pos = 0; pos < 4; ++pos) {
            slotScores[pos] = 0;
            slotResults[pos] = -1;
        }
        bestIndex = 0;
        bestValue = 0;
        rounds = 0;

        shuffleTurnOrder();
        stepAb = 0;

        fast = false;
        stepCode = 0;
        full = false;
    }


    private void advanceStep() {
        if (count == 1)
            this.runTurn();
        else
            setStep(30);
    }


    /**
     * Single play, turnOrder {a, b, c, 25}: each finished turn raises stepAb. At 3, step 32 runs
     * first; from there a win (flagA) plays the final 25 stage and a loss resolves without
     * reshuffle. After the 25 stage, stepAb is 4 and the round resolves.
     */
    private void advanceSequence() {
        if (count == 1) {
            if (stepCode == 32) {
                if (flagA)
                    this.runTurn();
                else
                    this.resolveRound(false);
            } else {
                ++stepAb;

                if (stepAb == turnOrder.length - 1) {
                    setStep(32);
                } else if (stepAb >= turnOrder.length) {
                    this.resolveRound(true);
                } else {
                    this.runTurn();
                }
            }
        } else if (stepCode == 32) {
            if (stepAb >= turnOrder.length)
                setStep(31);
            else
                setStep(30);
        } else if (stepCode == 30) {
            runTurn();
        } else if (stepCode == 31) {
            resolveRound(true);
        } else {
            ++stepAb;

            if ((stepAb == 2) ||
                    (stepAb >= turnOrder.length))
                setStep(32);
            else
                setStep(30);
        }
    }

    /**
     * flag is true after a win and false after a bust. The stage points go to the active slot
     * before stage 13.
     */
    private void commitScore(boolean flag) {


        flagA = flag;

        // Add the stage points to the active slot.
        slotScores[bestIndex] += bestValue;

        this.setStage(13);
    }


    private String currentNameText() {
        return labelNames[bestIndex];
    }

    private String getLabel(int labelIndex) {
        return labelNames[labelIndex];
    }

    /**
     * Marks the slots for saving only when the name actually changes. name must not be null.
     */
    private void setPlayerName(int labelIndex, String name) {
        if (!name.equals(labelNames[labelIndex])) {
            labelNames[labelIndex] = name;
            dirty2 = true;
        }
    }

    private int activeScore() {
        return slotScores[bestIndex];
    }

    private int getSlotScore(int labelIndex) {
        return slotScores[labelIndex];
    }


    private void addPoints(int points) {
        bestValue += points;
    }


    /**
     * rounds sets the difficulty of the single-player target in setupRound.
     */
    private void addRoundCount(int rounds) {
        this.rounds += rounds;
    }


    /**
     * Also makes that slot the active one.
     */
    private void addScoreTo(int labelIndex, int score) {
        slotScores[labelIndex] += score;
        bestIndex = labelIndex;
    }

    private int getSlotResult(int resultIndex) {
        return slotResults[resultIndex];
    }


    /**
     * Store layout: record 1 is the header, 2 to 5 the slot names, 6 maxItems and 7 the unlock
     * flag, which is 7 records in all. The store is deleted first so the new records get IDs 1 to
     * 7, as loadRecords expects. On any failure dirty2 stays set, so a later call writes again.
     */
    private void saveRecords() {
        // Save only when something changed.
        if (dirty2) {
            RecordStore store = null;

            try {
                // Delete existing record store.
                try {
                    // Fails when no store exists yet; that case is ignored.
                    RecordStore.deleteRecordStore("players");
                } catch (Exception exception) {
                }

                // Open record store.
                store =
                        RecordStore.openRecordStore("players", true);

                // Add header record.
                store.addRecord(saveHeader, 0, saveHeader.length);

                int index1;
                String name;

                // Write slot names.
                for (index1 = 0; index1 < 4; ++index1) {


                    name = labelNames[index1];
                    writeString(store, name);
                }

                // Write max items and extra unlocked.
                writeInt(store, maxItems);
                writeBoolean(store, extraUnlocked);

                // Close out the RMS writing.
                store.closeRecordStore();
                // Cleared only after every record was written and the store closed.
                dirty2 = false;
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


    /**
     * Accepts only a store of exactly 7 records, read by ID in the layout saveRecords writes. Any
     * other count or any failure returns false, and the caller falls back to defaults.
     */
    private boolean loadRecords() {
        boolean result = false;
        RecordStore store = null;

        try {
            // Open record store.
            store = RecordStore.openRecordStore("players", false);

            // Read record store.
            if (store.getNumRecords() == 7) {
                // Setup.
                int index1 = 1;

                // Read header.
                int recordID = index1++;
                byte[] header = store.getRecord(recordID);

                int index2;

                // Read slot names.
                for (index2 = 0; index2 < 4; ++index2) {
                    labelNames[index2] =
                            readString(store,
                            index1++);
                }

                // Read max items.
                maxItems = readInt(store, index1++);

                // Read unlock flag.
                extraUnlocked = readBoolean(store, index1);

                // Set result.
                result = true;
            }

            // Close out the RMS reading.
            store.closeRecordStore();
            dirty2 = false;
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
     * stepAb must index inside turnOrder.
     */
    private void runTurn() {
        setStep(turnOrder[stepAb]);
    }


    /**
     * Each stage starts with zero points; commitScore adds them to the active slot.
     */
    private void setStep(int step) {
        bestValue = 0;
        stepCode = step;
        this.setStage(step);
    }


    /**
     * Offers the first count slots to the score table, highest first, by repeated maximum search.
     * Ties go to the lower slot. Entry stops at the first score not accepted. count must not
     * exceed 4, or the copy below throws.
     */
    private void resolveRound(boolean reshuffle) {
        fast = reshuffle;

        int scoreTable = count == 1 ? 0 : 1;
        int count2, minTen;
        int index6;
        int slotIndex, compIndex;

        // Enter the slots in order of score, highest first.
        int[] scores = new int[count];

        System.arraycopy(slotScores, 0, scores, 0,
                count);


        for (index6 = 0; index6 < count; ++index6) {
            count2 = scores[0];
            slotIndex = compIndex = 0;


            while (++compIndex < count) {
                if (scores[compIndex] > count2) {
                    count2 = scores[compIndex];
                    slotIndex = compIndex;
                }
            }

            // Calculate result.
            minTen = insertScore(scoreTable,
                    labelNames[slotIndex], scores[slotIndex]);

            // Not entered?
            if (minTen < 0)
                break;
            else {
                // First place unlocks the last stage choice.
                if (minTen == 0 && !extraUnlocked) {
                    // A first place unlocks the last stage choice for good. It is saved at once
                    // and also noted in full.
                    full = true;
                    extraUnlocked = true;
                    dirty2 = true;
                    saveRecords();
                }
                slotResults[slotIndex] = minTen;
                // Zeroing the entered score keeps it from being picked again in later passes.
                scores[slotIndex] = 0;
            }
        }

        setStage(14);
    }


    /**
     * Single play: the choices from turnChoicesA (24 only once unlocked) are shuffled, the first
     * three are taken, and fixed stage 25 is appended; for example, a bag of {22, 20, 23, 21}
     * gives {22, 20, 23, 25}. Multiplayer: one of 20/21, one of 22/23 (or 24 once unlocked), then
     * 25. The three picks in single play are always distinct.
     */
    private void shuffleTurnOrder() {
        Random bagRandom = this.rng;

        if (count == 1) { // Single player?
            turnOrder = new int[4];

            int max = turnChoicesA.length;

            // Leave out the last choice until it is unlocked.
            if (!extraUnlocked) {
                max--;
            }

            int[] bag = new int[max];

            int index;

            // Copy the base bag.
            for (index = 0; index < max; ++index)
                bag[index] = turnChoicesA[index];


            // Perform a shuffle.
            int swaps = 20 + randomIndex(bagRandom, 20);

            while (--swaps >= 0) {
                int index1 = randomIndex(bagRandom,
                        max);
                int index2 = randomIndex(bagRandom,
                        max);

                // Swapping an index with itself changes nothing, so it is skipped.
                if (index1 != index2) {
                    int selected = bag[index1];

                    bag[index1] = bag[index2];
                    bag[index2] = selected;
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

        turnOrder[0] = turnChoicesB[randomIndex(bagRandom,
                turnChoicesB.length)];

        int max = turnChoicesC.length;
        if (!extraUnlocked) {
            max--;
        }
        turnOrder[1] = turnChoicesC[randomIndex(bagRandom,
                max)];

        turnOrder[2] = 25;
    }

}
