import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements CommandListener, Runnable {
    private AppBase app;
    private Thread thread;
    private boolean running;
    private boolean paused = false;
    private int blinkCounter = 0;
    private int elapsed = 0;
    private int pendingKey = 0;
    public static int ACTION_FIRE = 0;
    public static int defaultMode = 2;
    private boolean dirty;
    private int menuIndex = 0;
    private Stack history = new Stack();
    Font plainFont = Font.getFont(64, 0, 0);
    Font titleFont = Font.getFont(64, 1, 16);
    Font boldFont = Font.getFont(64, 1, 16);
    Font accentFont = Font.getFont(64, 0, 8);
    Font scoreFont = Font.getFont(64, 1, plainFont.getSize());
    Font labelFont2 = Font.getFont(64, 0, 8);
    Font bodyFont = Font.getFont(64, 1, 8);
    Font smallFont2 = plainFont;
    private int canvasWidth;
    private int canvasHeight;
    private int centerX;
    private int baseX;
    private int panelBottom;
    private int anchorX;
    private int areaHeight;
    int centerX2;
    int centerY2;
    static final int[] identityOffsets = {identityAnchorX(140)};
    static final int[] anchorOffsets = {identityAnchorY(105)};
    int[] columnWidths = new int[GameCanvas.cardOffsets.length];
    int[] columnHeights = new int[GameCanvas.boxOffsets.length];
    int labelCount;
    private Font currentFont;
    static final NameCount STYLE_SMALL = new NameCount("bl", 5);
    static final NameCount STYLE_ACCENT = new NameCount("fj", 5);
    static final NameCount STYLE_MINI = new NameCount("hh", 2);
    static final NameCount STYLE_WIDE = new NameCount("hj", 2);
    static final NameCount STYLE_BANNER = new NameCount("hf", 10);
    static final NameCount STYLE_TINY = new NameCount("hi", 4);
    static final Random random = new Random();
    int[][] gridValues;
    String[][] gridLabels;
    private ImageStrip[] glyphs;
    private int mode;
    private Image[] backgrounds;
    private DigitField assets;
    private int[] itemIds;
    private int[] itemOrder;
    private String[] itemNames;
    private int selectedItem;
    private int[] visibleIndex;
    private int[] bonuses;
    private int indexA;
    private int indexB;
    private int indexC;
    private int indexD;
    private int itemCount;
    /**
     * Written as record 1 by saveOptions. loadOptions only checks that it exists.
     */
    private static final byte[] optionsMarker = {1, 0};
    private int subIndex;
    private static final String[] helpLines = {StringTable.getString(12),
                                               StringTable.getString(13)};
    private String[] menuLabels;
    private int[] menuKinds;
    public int[] flagArray;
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
    /**
     * These are parallel arrays indexed by splashIndex, so all three must have the same length.
     */
    private static final String[] splashNames = {"sd", "sa", "sb", "sc"};
    private static final int[] splashDurations = {2000, 2000, 2000, 3000};
    private static final int[] splashColors = {16777215, 16777215, 16777215, 0};
    private String splashName;
    private Image splashImage;
    private int splashIndex;
    private int splashTimer;
    private int splashColor = 0;
    private int frameTicks = 0;
    private static final String[] creditNames = {StringTable.getString(1),
                                                 StringTable.getString(2),
                                                 StringTable.getString(3),
                                                 StringTable.getString(4),
                                                 StringTable.getString(5),
                                                 StringTable.getString(6)};
    /**
     * These are screen ids, parallel to creditNames, chosen by menu entry.
     */
    private int[] creditLevels = {4, 5, 6, 7, 8, 9};
    private static final String[] confirmNames = {
                                                    StringTable.getString(58),
                                                    StringTable.getString(59)};
    private WrappedText track;
    private int trackTicks;
    /**
     * This value is compared with tick counts, so it is in ticks and not milliseconds.
     */
    private static final long trackDelay = fromScaledTicks(2000);
    /**
     * This matches no row, because row numbers start at 0.
     */
    private static final int[] noSelection = {-1};
    // Two-character rank labels "01" to "10"
    private static final char[] digitChars = {48, 49, 48, 50, 48, 51, 48, 52, 48,
                                              53, 48, 54, 48, 55, 48, 56, 48, 57,
                                              49, 48};
    private int scrollPos;
    private Font helpFont;
    private int[] helpSelection;
    private int helpMode = 0;
    private static final String[] creditLines = {StringTable.getString(12),
                                                 StringTable.getString(13)};
    private int creditTicks;
    int cursor;
    int pendingIndex = -1;
    int addPoints = -1;
    int addRoundCount = -1;
    String[] hitsAt;
    boolean[] flagsV;
    int checkedCount;
    boolean checkMode;
    int valueY;
    int minChecked;
    int count = 1;
    int stepAb;

    /**
     * Shrinks the item arrays to the items listed in visibleIndex, in slot order, and turns
     * selectedItem from an item index into a slot index. Example: visibleIndex {2, 5} with
     * selectedItem 5 gives itemNames {old 2, old 5} and selectedItem 1. If visibleIndex is empty,
     * the arrays stay as they are.
     */
    private void rebuildVisibleItems() {
        refreshSlots();
        if (visibleIndex.length > 0) {
            itemOrder = new int[visibleIndex.length];
            String[] names = new String[visibleIndex.length];
            int[] ids = new int[visibleIndex.length];
            int[] bonusValues = new int[bonuses.length];
            boolean selectionMoved = false;

            for (int slot = 0; slot < visibleIndex.length; ++slot) {
                itemOrder[slot] = 0;

                for (int item = 0; item < itemIds.length; ++item) {
                    if (item == visibleIndex[slot]) {
                        names[slot] = itemNames[item];
                        ids[slot] = itemIds[item];
                        bonusValues[slot] = bonuses[item];
                        // Without this flag a later slot could match again, because selectedItem
                        // now holds a slot number. Example: visibleIndex {3, 0} and selectedItem 3
                        // gives 0 at slot 0, and slot 1 (item 0) would then move it on to 1.
                        if (!selectionMoved && item == selectedItem) {
                            selectedItem = slot;
                            selectionMoved = true;
                        }
                    }
                }
            }

            // The arrays are swapped only after the loop, because the loop still reads the old
            // arrays by item index.
            itemNames = names;
            itemIds = ids;
            bonuses = bonusValues;
        }

        selectSlot(selectedItem);
        showDefaultPrompt();
    }

    private void drawDigits(Graphics graphics, boolean primary) {
        char[] digits = assets.getDigits();
        int strip = primary ? 0 : 1;
        // Each digit advances by the frame width plus 2 px. The first character in the array ends
        // up rightmost.
        int step = glyphs[strip].getFrameWidth() + 2;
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
        // In mode 31, a further half step leaves room for the separator drawn before the fourth
        // digit.
        if (mode == 31) {
            x += step / 2;
        }

        for (int pos = 0; pos < digits.length; ++pos) {
            // The separator takes one step of its own, so the remaining digits shift one position
            // left. The primary strip uses separator image 5, and the other strip uses image 6.
            if (mode == 31 && pos == 3) {
                int separator = primary ? 5 : 6;
                graphics.drawImage(backgrounds[separator], x, y + identityAnchorY(10), 3);
                x -= step;
            }

            // An underscore draws placeholder image 4 instead of a digit.
            if (digits[pos] == '_') {
                graphics.drawImage(backgrounds[4], x, y, 3);
            } else {
                glyphs[strip].drawFrame(graphics, Character.digit(digits[pos], 10), x, y, 3);
            }

            x -= step;
        }

    }

    /**
     * When delay runs out, a pending transitionOut resets and writes the scores, then shows
     * message 111 for 40 paints. drawOptionsMenu counts messageTimer down once per paint.
     */
    private void tickTimers() {
        ++tickCount;
        if (transitionOut) {
            if (delay > 0) {
                --delay;
            } else {
                resetScores();
                writeScores();
                transitionOut = false;
                messageTimer = 40;
            }
        }

        if (transitionIn) {
            if (delay > 0) {
                --delay;
                return;
            }
            closeIntro();
        }

    }

    /**
     * The states are checked in priority order: transition text, then the help confirmation, then
     * the timed message, then the normal rows.
     */
    private void drawOptionsMenu(Graphics g) {
        paintWidgets(g);
        int font_h = 0;
        int font_size_multiplier = 0;
        if (transitionOut || transitionIn) {
            StringBuffer tmp = new StringBuffer();
            tmp.append(StringTable.getString(136));
            WrappedText wt = new WrappedText(offsetX(10), offsetY(60),
                    identityAnchorX(150), identityAnchorY(60), plainFont,
                    16777215);
            wt.setText(tmp.toString());
            wt.paint(g);
            return;
        }

        if (showingHelp) {
            StringBuffer tmp = new StringBuffer();
            tmp.append(StringTable.getString(82));
            WrappedText wt = new WrappedText(offsetX(10), offsetY(60),
                    identityAnchorX(150), identityAnchorY(60), plainFont,
                    16777215);
            wt.setText(tmp.toString());
            wt.paint(g);
            int y = wt.getBottom() + lineHeight();
            int x = centerX2;

            for (int i = 0; i < helpLines.length; ++i) {
                g.setColor(i == subIndex ? 16773248 : 16777215);
                g.setFont(i == subIndex ? scoreFont : plainFont);
                g.drawString(helpLines[i], x, y, 17);
                y += lineHeight();
            }

            return;
        }

        if (messageTimer > 0) {
            StringBuffer tmp = new StringBuffer();
            tmp.append(StringTable.getString(111));
            WrappedText wt = new WrappedText(offsetX(10), offsetY(60),
                    identityAnchorX(150), identityAnchorY(60), plainFont,
                    16777215);
            wt.setText(tmp.toString());
            wt.paint(g);
            --messageTimer;
            return;
        }

        int x = anchorX + 15;
        int y = centerY2 - itemCount / 2 - 10;
        int lineStep = lineHeight() + 5;
        int i = 0;
        int option_selected = 0;

        for (int row = 0; row < itemCount; ++row) {
            if (menuKinds[row] == 0) {
                // Two-choice row: label on the left, both choices on the right,
                // the currently stored choice is underlined
                g.setFont(plainFont);
                g.setColor(16777215);
                g.drawString(menuLabels[row], x, y, 68);
                i = 0;
                // Only the indexA row reflects a stored value. The choice for text 109 is
                // underlined when flagArray[0] is 0, and the choice for text 110 when it is 1. The
                // highlight follows optionValue, not the stored value.
                if (row == indexA) {
                    i = flagArray[0] == 0 ? 1 : 0;
                }

                if (i != 0) {
                    option_selected = 1;
                }

                if (menuCursor == row && optionValue == 0) {
                    g.setColor(16773248);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(16777215);
                    g.setFont(plainFont);
                }

                String rightLabel = StringTable.getString(109);
                // Anchor 72 is BASELINE|RIGHT, so the label ends 20 px left of areaHeight. The
                // underline below runs leftward from that same edge, 3 px under the baseline.
                g.drawString(rightLabel, areaHeight - 20, y, 72);
                if (option_selected != 0) {
                    g.drawLine(areaHeight - 20, y + 3, areaHeight - 20
                               - g.getFont().stringWidth(rightLabel), y + 3);
                    option_selected = 0;
                }

                i = 0;
                if (row == indexA) {
                    i = flagArray[0] == 1 ? 1 : 0;
                }

                if (i != 0) {
                    option_selected = 1;
                }

                if (menuCursor == row && optionValue == 1) {
                    g.setColor(16773248);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(16777215);
                    g.setFont(plainFont);
                }

                // The offset is measured with highlightFont so that the left choice does not move
                // when the highlight changes.
                font_h = highlightFont.stringWidth(rightLabel);
                String leftLabel = StringTable.getString(110);
                g.drawString(leftLabel, areaHeight - 20 - font_h - 5, y, 72);
                if (option_selected != 0) {
                    g.drawLine(areaHeight - 20 - font_h - 5, y + 3, areaHeight
                               - 20 - font_h - 5
                               - g.getFont().stringWidth(leftLabel), y + 3);
                    option_selected = 0;
                }
            } else if (menuKinds[row] == 1) {
                if (menuCursor == row) {
                    g.setColor(16773248);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(16777215);
                    g.setFont(plainFont);
                }

                if (menuCursor == row) {
                    g.setColor(16773248);
                    g.setFont(highlightFont);
                } else {
                    g.setColor(16777215);
                    g.setFont(plainFont);
                }

                font_size_multiplier = g.getFont().getHeight();
                // Wrapping is measured with highlightFont, so the line breaks do not change when
                // the row gains or loses the highlight.
                WrappedText wrapped = new WrappedText(0, y,
                        Math.min(canvasWidth, identityAnchorX(120)),
                        canvasHeight, highlightFont, 0);
                wrapped.setText(menuLabels[row]);

                for (int line = 0; line < wrapped.lines.size(); ++line) {
                    g.drawString((String) wrapped.lines.elementAt(line),
                                 centerX2, y, 65);
                    y += font_size_multiplier;
                }

                // The wrapped lines have already advanced y, so the shared advance at the end of
                // the loop is cancelled here.
                y -= lineStep;
            }

            y += lineStep;
        }

    }

    /**
     * Screen 5 has two rows: indexA is the two-choice row and indexB starts the reset. Screen 41
     * has three rows: indexC opens screen 40, indexA, and indexD opens help. Indexes that are not
     * used are set to -1 so they never equal menuCursor.
     */
    private void openMenu(int screen) {
        markTick();
        setBackground("ma");
        highlightFont = Font.getFont(plainFont.getFace(), 1, plainFont.getSize());
        addLabel("mc", anchorX, baseX, 0, 20, 0, 0, 0);
        String title = "";
        if (screen == 5) {
            title = StringTable.getString(112);
        } else if (screen == 41) {
            title = StringTable.getString(84);
        }

        addStyledLabel(title, boldFont, 16777215, columnWidths[1],
                       columnHeights[1], 0, 36, 0, 0, 0);
        tickCount = 0;
        menuCursor = 0;
        messageTimer = 0;
        showingHelp = false;
        subIndex = 1;
        delay = 0;
        transitionOut = false;
        transitionIn = false;
        optionsDirty = false;
        if (screen == 5) {
            indexA = 0;
            indexB = 1;
            indexC = -1;
            indexD = -1;
            itemCount = 2;
            menuLabels = new String[itemCount];
            menuLabels[indexA] = StringTable.getString(113);
            menuLabels[indexB] = StringTable.getString(115);
            menuKinds = new int[itemCount];
            menuKinds[indexA] = 0;
            menuKinds[indexB] = 1;
        } else if (screen == 41) {
            indexC = 0;
            indexA = 1;
            indexB = -1;
            indexD = 2;
            itemCount = 3;
            menuLabels = new String[itemCount];
            menuLabels[indexC] = StringTable.getString(3);
            menuLabels[indexA] = StringTable.getString(113);
            menuLabels[indexD] = StringTable.getString(7);
            menuKinds = new int[itemCount];
            menuKinds[indexC] = 1;
            menuKinds[indexA] = 0;
            menuKinds[indexD] = 1;
        }

        // flagArray must already be loaded by loadOptions. menuCursor is 0 here, so this reads
        // flagArray[0].
        optionValue = flagArray[menuCursor];
        updateHelpText();
    }

    private void closeMenu() {
        // Options are written only if a value was flipped while the menu was open.
        if (optionsDirty) {
            saveOptions();
        }

        highlightFont = null;
        menuKinds = null;
        menuLabels = null;
        clearMenu();
    }

    /**
     * The action values match the Canvas game actions: 1 up, 6 down, 2 left, 5 right, 8 fire, 9
     * GAME_A. Only calls whose keyState equals ACTION_FIRE are handled.
     */
    private void handleMenuKey(int action, int keyState) {
        if (keyState == ACTION_FIRE) {
            switch (action) {
            case 1:
                if (showingHelp) {
                    // subIndex only takes the values 0 and 1, so moving up from 0 wraps to 1.
                    if (subIndex-- <= 0) {
                        subIndex = 1;
                    }
                } else {
                    // Moving up from row 0 wraps to the last row. Moving down from the last row
                    // wraps to row 0.
                    if (menuCursor-- <= 0) {
                        menuCursor = itemCount - 1;
                    }

                    if (menuCursor == indexA) {
                        optionValue = flagArray[0];
                    }
                }
                updateHelpText();
                return;
            case 2:
            case 5:
                break;
            case 6:
                if (showingHelp) {
                    if (++subIndex >= 2) {
                        subIndex = 0;
                    }
                } else {
                    if (menuCursor++ >= itemCount - 1) {
                        menuCursor = 0;
                    }

                    if (menuCursor == indexA) {
                        optionValue = flagArray[0];
                    }
                }
                updateHelpText();
                return;
            // Fire is handled in priority order: first the help confirmation, then dismissing the
            // message, then the row's own action. On the indexA row it falls through to the flip
            // below.
            case 8:
                if (showingHelp) {
                    showingHelp = false;
                    // subIndex starts at 1, so only choosing the first confirm line switches to
                    // screen 3.
                    if (subIndex == 0) {
                        switchScreen(3);
                    }

                    subIndex = 1;
                    return;
                }

                if (messageTimer > 0) {
                    messageTimer = 0;
                    return;
                }

                // delay 1 makes tickTimers run the reset on its second tick rather than the first.
                // Meanwhile drawOptionsMenu shows the transition text.
                if (menuCursor == indexB) {
                    delay = 1;
                    transitionOut = true;
                    return;
                }

                if (menuCursor == indexD) {
                    showingHelp = true;
                    return;
                }

                if (menuCursor == indexC) {
                    enterScreen(40);
                    return;
                }
                break;
            case 9:
                transitionIn = true;
                delay = 1;
                return;
            default:
                return;
            }

            // Left, right and fire on a two-choice row flip its value
            if (menuKinds[menuCursor] == 0) {
                // The post-decrement with wrap flips the value between 0 and 1: 1 becomes 0, and 0
                // becomes 1.
                if (optionValue-- <= 0) {
                    optionValue = 1;
                }

                if (menuCursor == indexA) {
                    flagArray[0] = optionValue;
                }

                optionsDirty = true;
            }
        }
    }

    /**
     * The store is deleted and recreated so that record ids start again at 1. loadOptions depends
     * on this: the marker is id 1 and flagArray[i] is id i + 2. Any failure is swallowed, and the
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

            for (int i = 0; i < flagArray.length; ++i) {
                writeInt(store, flagArray[i]);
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
        // Defaults are used whenever nothing valid is stored: option 0 is 1 and option 1 is 0.
        flagArray = new int[2];
        flagArray[1] = 0;
        flagArray[0] = 1;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", false);
            // One marker record followed by one record per option
            int expected = 1 + flagArray.length;
            if (store.getNumRecords() == expected) {
                // The marker is record 1 and the option values start at id 2. Reading record 1
                // only checks that it exists; its bytes are not compared. If a read fails part
                // way, the values read before it stay loaded.
                int recordId = 1;
                ++recordId;
                store.getRecord(1);

                for (int i = 0; i < flagArray.length; ++i) {
                    flagArray[i] = readInt(store, recordId++);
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
        flagArray = null;
    }

    /**
     * The message takes priority over the row kind, and the row kind over the help state.
     * menuKinds must be set, so this only works while a menu is open.
     */
    private void updateHelpText() {
        int textId;
        if (messageTimer > 0) {
            textId = 119;
        } else if (menuKinds[menuCursor] == 1) {
            textId = 118;
        } else if (showingHelp) {
            textId = 118;
        } else {
            textId = 126;
        }

        showMessage(StringTable.getString(textId));
    }

    private void returnToApp() {
        app.shutdown();
    }

    private void drawTitle(Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.setColor(16777215);
        graphics.drawString(StringTable.getString(80), centerX2, centerY2, 65);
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
            switchScreen(3);
        }
    }

    private void drawSplash(Graphics graphics) {
        clearScreen(graphics, splashColor);
        if (splashImage != null) {
            drawCenteredImage(graphics, splashImage);
        }

    }

    private void handleSplashKey(int action, int keyState) {
        // Fire sets the timer to zero, so the next update moves on to the next splash instead of
        // skipping them all.
        if (keyState == ACTION_FIRE && action == 8) {
            if (splashIndex < splashNames.length) {
                splashTimer = 0;
                return;
            }
            switchScreen(3);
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

    /**
     * The previous image is released before the next one is fetched. An index out of range clears
     * the image and timer and sets the colour to 0.
     */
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

    private void advanceFrame() {
        ++frameTicks;
    }

    private void drawWithTicks(Graphics g) {
        paintWidgets(g);
        // The menu appears only from the 17th frame on. handleActionKey ignores keys until then,
        // and the instant form of openPrompt starts at 17.
        if (frameTicks > 16) {
            paintMenu(g);
        }
    }

    private void openPrompt(boolean instant) {
        markTick();
        showMenu("ma", (String) null, creditNames, instant, 0);
        if (!instant) {
            showTip(StringTable.getString(6));
        }

        // The tip is shown only for the animated opening.
        frameTicks = 0;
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
            frameTicks = 17;
        }

        addLabel("mb", areaHeight, baseX, 0, 24, offset, -shift, steps);
        addLabel("mc", anchorX, baseX, margin, 20, -offset, shift, steps);
        addStyledLabel(StringTable.getString(0), boldFont, 16777215,
                       columnWidths[1], columnHeights[1], margin, 36, -offset,
                       shift, steps);
    }

    private void reopenMenu() {
        disposeWidgets();
        clearMenu();
    }

    private void handleActionKey(int key, int action, int keyState) {
        if (frameTicks > 16) {
            if (handleKey(action, keyState)) {
                // labelCount is used as the chosen entry, so it must be 0 to 5 to index
                // creditLevels.
                enterScreen(creditLevels[labelCount]);
                return;
            }
            if (action == 9) {
                enterScreen(9);
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        paintWidgets(graphics);
        paintMenu(graphics);
    }

    private void showInfo(boolean instant) {
        showIfIdle(StringTable.getString(116));
        markTick();
        addLabel("mc", anchorX, baseX, 0, 20, 0, 0, 0);
        addStyledLabel(StringTable.getString(103), boldFont, 16777215,
                       columnWidths[1], columnHeights[1], 0, 36, 0, 0, 0);
        showMenu("ma", (String) null, confirmNames, instant, 0);
    }

    private void reopenMenuAlt() {
        disposeWidgets();
        clearMenu();
    }

    private void handleRepeatKey(int key, int action, int keyState) {
        if (handleKey(action, keyState)) {
            // The first entry sets count to 1 and the second sets it to 4. Any other entry leaves
            // count as it is.
            if (labelCount == 0) {
                count = 1;
            } else if (labelCount == 1) {
                count = 4;
            }

            enterScreen(10);
        }
    }

    private void advanceTrack(int step) {
        ++trackTicks;
        // Scrolling starts only after trackDelay ticks. Once the text has passed contentHeight, it
        // restarts at minus the box height, so it comes back in from below.
        if (trackTicks >= trackDelay) {
            int position = track.scrollPixels;
            int contentHeight = track.getContentHeight();
            position += step;
            // Once the text has scrolled out, restart it from below the box
            if (position >= contentHeight) {
                position = -track.height;
            }

            track.scrollPixels = position;
        }

    }

    private void drawTrack(Graphics graphics) {
        paintWidgets(graphics);
        track.paint(graphics);
    }

    private void openTrack() {
        track = new WrappedText(columnWidths[0], columnHeights[0],
                                identityOffsets[0], anchorOffsets[0], accentFont,
                                16777215);
        track.setText(StringTable.getString(48));
        markTick();
        setBackground("ma");
        addLabel("mc", anchorX, baseX, 0, 20, 0, 0, 0);
        addStyledLabel(StringTable.getString(49), boldFont, 16777215,
                       columnWidths[1], columnHeights[1], 0, 36, 0, 0, 0);
        trackTicks = 0;
    }

    private void closeTrack() {
        track = null;
        clearMenu();
    }

    private void handleTrackKey(int action, int keyState) {
        if (keyState == ACTION_FIRE && action == 8) {
            closeIntro();
        }

    }

    private void scrollBy(int step) {
        if (elapsed >= trackDelay) {
            scrollPos += step;
        }

    }

    private void drawScroller(Graphics graphics) {
        paintWidgets(graphics);
        int left = offsetX(23);
        int top = offsetY(44);
        int width = identityAnchorX(104);
        int height = identityAnchorY(104);
        int bottom = top + height;
        Font game_font = plainFont;
        // The clip confines both lists to the box, and drawing scrolls upward as scrollPos grows.
        // The second list starts one font height below the end of the first.
        graphics.setClip(left, top, width, height);
        int y = top - scrollPos;
        // Only the list chosen by helpMode gets highlighted rows: 1 means the first table and 2
        // the second.
        int firstEnd = drawTextList(graphics, StringTable.getString(60), 0,
                                    left, width, y, top, bottom,
                                    helpMode == 1 ? helpSelection : noSelection);
        y = firstEnd + game_font.getHeight();
        int secondEnd = drawTextList(graphics, StringTable.getString(61), 1,
                                     left, width, y, top, bottom,
                                     helpMode == 2 ? helpSelection : noSelection);
        // Both lists scrolled past the top: start again from below the box
        if (secondEnd <= top) {
            scrollPos = -height;
        }
    }

    /**
     * Returns the y just past the last row drawn. If y already starts at or below bottom, nothing
     * is drawn and y comes back unchanged. Rows below the box are neither drawn nor measured.
     */
    private int drawTextList(Graphics graphics, String title, int table,
                             int x, int width, int y, int top, int bottom,
                             int[] highlighted) {
        if (y < bottom) {
            Font listFont = plainFont;
            graphics.setFont(helpFont);
            graphics.setColor(16777215);
            if (title != null) {
                WrappedText heading = new WrappedText(x, y, width, canvasHeight,
                                                      helpFont, 16777215);
                heading.setText(title);
                heading.setClipToBounds(false);
                heading.paint(graphics);
                y += heading.getContentHeight() + 2;
            }

            int[] values = gridValues[table];
            String[] labels = gridLabels[table];
            graphics.setFont(listFont);
            int rowHeight = measureFontHeight(listFont);
            int rankX = x;
            // The rank column is the width of two '8' characters plus a 4 px gap.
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

                graphics.setColor(marked ? 16773248 : 16777215);
                if (y > hiddenAbove) {
                    // row << 1 selects the two characters for rank row + 1. Example: row 9 uses
                    // characters 18 and 19.
                    graphics.drawChars(digitChars, row << 1, 2, rankX, y, 20);
                }

                String str_value = Integer.toString(values[row]);
                // room is the space between the start of the label and the left edge of the value,
                // less a 5 px gap.
                int room = valueX - listFont.stringWidth(str_value) - labelX - 5;
                String label = labels[row];
                // A label too long for its row pushes the value onto the next line
                boolean wraps = listFont.stringWidth(label) > room;
                if (y > hiddenAbove) {
                    graphics.drawString(label, labelX, y, 20);
                }

                if (wraps) {
                    y += rowHeight;
                }

                if (y > hiddenAbove) {
                    graphics.drawString(str_value, valueX, y, 24);
                }

                y += rowHeight;
                // Adds a 2 px gap between rows.
                y += 2;
                row++;
            }
        }

        return y;
    }

    private void openHelp(boolean keepPosition) {
        markTick();
        setBackground("hx");
        addLabel("hy", areaHeight, panelBottom, 0, 40, 100, -5, 6);
        addStyledLabel(StringTable.getString(62), boldFont, 16776960, centerX,
                       baseX, 5, 17, -200, 5, 6);
        // Keeping the position lets help reopen where it was scrolled. Otherwise the scroll and
        // elapsed time start from zero.
        if (!keepPosition) {
            scrollPos = 0;
            elapsed = 0;
        }

        // With helpMode 0 no row is highlighted. closeHelp sets helpMode back to 0, so the next
        // opening starts without a highlight.
        if (helpMode == 0) {
            helpSelection = noSelection;
        }

        helpFont = Font.getFont(64, 5, 0);
        // Only the emptiness of history is checked here.
        if (history.empty()) {
            showTip(StringTable.getString(119));
        }
    }

    private void closeHelp() {
        clearMenu();
        helpMode = 0;
        helpFont = null;
    }

    private void handleHelpKey(int action, int keyState) {
        if (keyState == ACTION_FIRE && (action == 8 || action == 9)) {
            switchScreen(3);
        }
    }

    private void advanceCreditTicks() {
        ++creditTicks;
    }

    private void drawCredits(Graphics graphics) {
        paintWidgets(graphics);
        paintMenu(graphics);
    }

    private void openCredits() {
        markTick();
        showMenu("ma", StringTable.getString(82), creditLines, false, 1);
        currentFont = plainFont;
        addLabel("mc", anchorX, baseX, 0, 20, 0, 0, 0);
        addStyledLabel(StringTable.getString(64), boldFont, 16777215,
                       columnWidths[1], columnHeights[1], 0, 36, 0, 0, 0);
        creditTicks = 0;
    }

    private void closeCredits() {
        disposeWidgets();
        clearMenu();
    }

    /**
     * The first entry switches to screen 1. Any other entry closes via closeIntro.
     */
    private void handleCreditsKey(int key, int action, int keyState) {
        if (handleKey(action, keyState)) {
            if (labelCount == 0) {
                switchScreen(1);
                return;
            }
            closeIntro();
        }

    }

}
