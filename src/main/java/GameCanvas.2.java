import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public static int        ACTION_FIRE = 0;
    public static int        defaultMode      = 2;
    TonePlayer soundPlayer;
    Font plainFont = Font.getFont(64, 0, 0);
    Font titleFont = Font.getFont(64, 1, 16);
    Font boldFont = Font.getFont(64, 1, 16);
    Font scoreFont = Font.getFont(64, 1, plainFont.getSize());
    Font defaultFont = plainFont;
    private int canvasWidth;
    private int cursorX;
    private int baseX;
    private int panelBottom;
    private int anchorX;
    int                      centerX2;
    String statusText;
    String[]                 labels2;
    int                      labelCount;
    static final NameCount          STYLE_LARGE;
    static final NameCount          STYLE_MEDIUM;
    static final NameCount          STYLE_SMALL;
    static final NameCount          STYLE_TINY;
    static final Random             random;
    private String[]                hudText = new String[2];
    private int[]                   hudTimes = new int[2];
    private String                  lastMessage;
    private static final String emptyName;
    private static final byte[]     recordHeader;
    private static final int[][]    defaultScores;
    int[][]                  gridValues;
    String[][]               gridLabels;
    private boolean                 scoresDirty = false;
    private static final NameCount[] menuTabs;
    private ImageStrip[]           glyphs;
    private int                     mode;
    private int                     state;
    private boolean                 showNameEntry;
    private Image[]                backgrounds;
    private String[]               titles;
    private int                     animFrame;
    private int                     introTimer;
    private ShopItem[]              records;
    private int                     recordIndex;
    private int[]                   selected;
    private DigitField              assets;
    private int[]                   itemIds;
    private int[]                   itemOrder;
    private String[]                itemNames;
    private int                     selectedIndex2;
    private int                     selectedItem;
    private int[]                   visibleIndex;
    private int[]                   bonuses;
    private boolean                 hasBonus;
    private ScrollableText menuBar;
    private TextLabel timerBar;
    public int[]                    flagArray;
    private static final String[] creditLines;
    int                      cursor;
    Form                     editForm;
    TextField nameField;
    Command                  okCommand;
    Command                  cancelCommand;
    boolean                  newRecord;
    boolean                  addRoundScore;
    String[]                 displayRows;
    int                      highlightIndex = -1;
    int                      addPoints = -1;
    private boolean                 newRecordFlag = false;
    private int[]                   pendingSlots;
    private int[]                   pendingScores;
    int                      count = 1;
    private int                     bestIndex;

    static {
        STYLE_LARGE = new NameCount("al", 10);
        STYLE_MEDIUM = new NameCount("bk", 3);
        STYLE_SMALL = new NameCount("bl", 5);
        STYLE_TINY = new NameCount("hi", 4);
        random = new Random();
        emptyName = StringTable.getString(108);
        recordHeader = new byte[] { 1, 0 };
        defaultScores = new int[][] { { 19650, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000 }, { 25300, 22500, 20000, 17500, 15000, 12500, 10000, 7500, 5000, 2500 } };
        menuTabs = new NameCount[] { GameCanvas.STYLE_BANNER, GameCanvas.STYLE_HINT };
        creditLines = new String[] { StringTable.getString(12), StringTable.getString(13) };
    }

    /**
     * The holder arrays must have at least two entries, since exactly hudTimes.length entries are
     * copied into each slot array.
     */
    private void restoreSnapshot(final ArrayHolder holder) {
        refreshSlots();
        System.arraycopy(ArrayHolder.getValues(holder), 0, hudTimes, 0, hudTimes.length);
        System.arraycopy(ArrayHolder.getNames(holder), 0, hudText, 0, hudText.length);
    }

    private void showTip(final String tip) {
        setMessage(1, tip, 4);
    }

    final void showMessage(final String message) {
        setMessage(0, message, 2);
    }

    private void showIfIdle(final String message) {
        if (hudTimes[1] == 0) {
            setMessage(1, message, 1);
        }
    }

    private void setPendingText(final String text) {
        lastMessage = text;
        showDefaultPrompt();
    }

    private void showDefaultPrompt() {
        setMessage(1, StringTable.getString(117), 3);
    }

    /**
     * The value stored in hudTimes for a soft key acts as its action code, not a timer. Code 1
     * opens the menu, 2 returns -2, 3 switches to screen 41, and 4 returns 4. Any other code
     * returns the caller's value unchanged.
     */
    private int handleKeyResult(final int value, final int key) {
        switch (key) {
            case 1: {
                handleMenuAction();
                return -1;
            }
            case 2: {
                return -2;
            }
            case 3: {
                setScreen(41);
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
     * Each text sits on a black box just above cursorX, with slot 0 at x 0 and slot 1 flush with
     * the right edge. Anchor 20 is TOP | LEFT.
     */
    private void drawStatusLine(final Graphics graphics) {
        final int height = defaultFont.getHeight();
        final int y = cursorX - height;
        graphics.setFont(defaultFont);
        final String text;
        if ((text = hudText[0]) != null) {
            final int width = defaultFont.stringWidth(text);
            graphics.setColor(0);
            graphics.fillRect(0, y, width, height);
            graphics.setColor(16777215);
            graphics.drawString(text, 0, y, 20);
        }
        final String text2;
        if ((text2 = hudText[1]) != null) {
            final int width = defaultFont.stringWidth(text2);
            final int x = canvasWidth - width;
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(16777215);
            graphics.drawString(text2, x, y, 20);
        }
    }

    /**
     * Key -6 acts on slot 0, drawn at the left edge, and key -7 acts on slot 1, drawn
     * right-aligned. Any other key returns 0.
     */
    private int softKeyAction(final int key) {
        switch (key) {
            case -6: {
                return handleKeyResult(1, hudTimes[0]);
            }
            case -7: {
                return handleKeyResult(2, hudTimes[1]);
            }
            default: {
                return 0;
            }
        }
    }

    private void clearMessage(final int slot) {
        hudText[slot] = null;
        hudTimes[slot] = 0;
    }

    /**
     * A null text or a code of 0 empties the slot. A slot whose code is 0 counts as idle in
     * showIfIdle.
     */
    private void setMessage(final int slot, final String text, final int time) {
        if (text == null || time == 0) {
            clearMessage(slot);
        }
        else {
            hudText[slot] = text;
            hudTimes[slot] = time;
        }
    }

    private void initScores() {
        this.gridValues = new int[2][];
        this.gridLabels = new String[2][];
        for (int i = 0; i < 2; ++i) {
            this.gridValues[i] = new int[10];
            this.gridLabels[i] = new String[10];
        }
        if (!this.loadScores()) {
            this.resetScores();
        }
    }

    /**
     * This writes only when the tables changed since the last load or save.
     */
    private void saveScores() {
        this.writeScores();
    }

    /**
     * This marks the table dirty so the defaults get written on the next save, even when nothing
     * else changes.
     */
    private void resetScores() {
        for (int i = 0; i < 2; ++i) {
            final String[] array = this.gridLabels[i];
            System.arraycopy(GameCanvas.defaultScores[i], 0, this.gridValues[i], 0, 10);
            for (int j = 0; j < array.length; ++j) {
                array[j] = GameCanvas.emptyName;
            }
        }
        this.scoresDirty = true;
    }

    /**
     * Returns the rank from 0 to 9 where the score went in, or -1 if it is below all ten. Because
     * the test is >=, a new score goes above an equal one. For example, inserting 18000 into the
     * first default table puts it at rank 1 and moves the old 18000 to rank 2. The last entry
     * falls off the end.
     */
    private int insertScore(final int table, final String name, final int score) {
        final int[] array = this.gridValues[table];
        for (int i = 0; i < 10; ++i) {
            if (score >= array[i]) {
                final String[] array2 = this.gridLabels[table];
                final int shift;
                if ((shift = i + 1) < 10) {
                    // The shift runs only when the new entry is not in the last slot. It copies 10
                    // - (i + 1) entries one place down, which overwrites the old last entry.
                    System.arraycopy(array, i, array, shift, 10 - shift);
                    System.arraycopy(array2, i, array2, shift, 10 - shift);
                }
                array[i] = score;
                array2[i] = name;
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
                    // The store is deleted first so that addRecord hands out ids 1 to 41 again, in
                    // the layout loadScores expects. Appending to an old store would shift every
                    // id. A missing store throws, and that is ignored.
                    RecordStore.deleteRecordStore("hiscores");
                }
                catch (Exception ex) {}
                (store = RecordStore.openRecordStore("hiscores", true)).addRecord(GameCanvas.recordHeader, 0, GameCanvas.recordHeader.length);
                for (int i = 0; i < 2; ++i) {
                    final int[] array = this.gridValues[i];
                    final String[] array2 = this.gridLabels[i];
                    for (int j = 0; j < 10; ++j) {
                        // The name must be written before the score for each entry, to match the
                        // read order in loadScores.
                        writeString(store, array2[j]);
                        writeInt(store, array[j]);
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
                // Record 1 holds the header and is read only to be skipped, so entries start at
                // record id 2: names take the even ids and scores the odd ids, with the first
                // table's ten entries before the second's. A store with any other record count is
                // ignored and initScores falls back to the defaults.
                int index = 1;
                ++index;
                store.getRecord(1);
                for (int i = 0; i < 2; ++i) {
                    final int[] array = this.gridValues[i];
                    final String[] array2 = this.gridLabels[i];
                    for (int j = 0; j < 10; ++j) {
                        array2[j] = readString(store, index++);
                        array[j] = readInt(store, index++);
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

    /**
     * The background changes every frame of an eight-frame cycle. Frames 1 to 3 show the first
     * image and frames 4 to 7 the second. On frame 8 the counter returns to 0 and the image stays
     * as it is.
     */
    private void advanceAnimation(final int rawTicks) {
        ++animFrame;
        if (animFrame < 4) {
            this.setBackground(this.backgrounds[0]);
        }
        else if (animFrame < 8) {
            this.setBackground(this.backgrounds[1]);
        }
        else {
            animFrame = 0;
        }
        ++introTimer;
        if (mode == 30) {
            final long ticks = toScaledTicks(rawTicks);
            timerBar.update(ticks);
        }
    }

    private void paintScreen(final Graphics g) {
        paintWidgets(g);
        // The panel, digits and texts appear only after 16 ticks of introTimer. Resuming sets it
        // to 17 so they show at once.
        if (introTimer > 16) {
            menuBar.paint(g);
            assets.getPreferredWidth();
            // Digit entry is drawn as active only in states 0, 1 and 2.
            drawDigits(g, state == 0 || state == 1 || state == 2);
            if (mode == 30) {
                timerBar.paint(g);
            }
            final StringBuffer buffer = new StringBuffer();
            switch (state) {
                case 0: {
                    buffer.append(StringTable.getString((mode == 30) ? 144 : 146));
                    buffer.append(TextConstants.NEWLINES);
                    buffer.append(StringTable.getFormatted(65, itemNames[selectedIndex2]));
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
                // States 2 and 13 draw no info panel.
                case 2: {
                    return;
                }
                case 3: {
                    buffer.append(StringTable.getString(70));
                    buffer.append(TextConstants.NEWLINES);
                    buffer.append(StringTable.getString(20));
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 4: {
                    if (mode == 31) {
                        buffer.append(StringTable.getString(73));
                        buffer.append('\n');
                        if (visibleIndex.length > 1) {
                            for (int i = 0; i < itemNames.length; ++i) {
                                if (i > 0) {
                                    buffer.append(", ");
                                }
                                buffer.append(itemNames[i]);
                            }
                            buffer.append('\n');
                            if (visibleIndex.length > 2) {
                                buffer.append(StringTable.getString(74));
                            }
                            else {
                                buffer.append(StringTable.getString(75));
                            }
                        }
                        else {
                            buffer.append(itemNames[selectedItem]);
                            buffer.append('\n');
                            if (hasBonus) {
                                buffer.append(StringTable.getString(76));
                                buffer.append('\n');
                            }
                            buffer.append(StringTable.getFormatted(77, bonuses[selectedItem]));
                        }
                    }
                    else if (mode == 30) {
                        buffer.append(StringTable.getFormatted(78, itemNames[selectedItem]));
                        buffer.append('\n');
                        buffer.append(StringTable.getString(79));
                    }
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    break;
                }
                case 5: {
                    for (int j = 0; j < itemNames.length; ++j) {
                        if (j > 0) {
                            buffer.append(", ");
                        }
                        buffer.append(itemNames[j]);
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
                        buffer.append(StringTable.getFormatted(72, records[recordIndex].price));
                    }
                    else if (mode == 31) {
                        buffer.append(itemNames[0]);
                        buffer.append('\n');
                        buffer.append(StringTable.getFormatted(72, records[selected[0]].price));
                    }
                    this.setPanelTitle(buffer.toString());
                    this.paintInfoPanel(g);
                    return;
                }
                case 10:
                case 11:
                case 12: {
                    if (mode == 31) {
                        buffer.append(itemNames[1]);
                        buffer.append('\n');
                        buffer.append(StringTable.getFormatted(72, records[selected[1]].price));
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
     * are added again, with no slide. titles needs at least four entries, because indexes 2 and 3
     * are used.
     */
    private void startMode(final boolean resuming, final int newMode, final String[] newTitles) {
        if (!resuming) {
            markTick();
            enterShop();
            soundPlayer.setSequence(TonePlayer.TONE_F);
            mode = newMode;
            state = 0;
            hasBonus = false;
            visibleIndex = new int[0];
            selectedItem = -1;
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
            menuBar = new ScrollableText(offsetX(x1), offsetY(y1), identityAnchorX(x2), identityAnchorY(y2), plainFont, 16777215);
            menuBar.setScrollStep(1);
            menuBar.setArrowsEnabled(true);
            titles = newTitles;
            backgrounds = ImageCache.getImages(titles);
            animFrame = 0;
            introTimer = 0;
            glyphs = ImageCache.createStrips(GameCanvas.menuTabs);
            if (mode == 31) {
                // The two modes load records through different range arguments. Those ranges limit
                // the prices, and the price digit count sets the input width.
                records = this.loadItemsInRange(2, 1000, 99999, true);
            }
            else if (mode == 30) {
                records = this.loadItemsInRange(1, 10, 999, true);
            }
            recordIndex = 0;
            this.showRecordTitle();
            int itemCount = 0;
            if (mode == 31) {
                // Mode 31 picks two of the count players by score. Mode 30 uses every player, in
                // order.
                final int[] prices = new int[count];
                for (int k = 0; k < prices.length; ++k) {
                    prices[k] = this.getPlayerScore(k);
                }
                itemIds = new int[2];
                for (int k = 0; k < itemIds.length; ++k) {
                    // The slots start at -1, so the duplicate checks below do not mistake an empty
                    // slot for player 0.
                    itemIds[k] = -1;
                }
                this.selectTopIndices(prices, 2, 0);
                // This orders the two picks so that itemIds[0] is the player with the higher
                // score.
                if (prices[itemIds[0]] < prices[itemIds[1]]) {
                    final int tmp = itemIds[0];
                    itemIds[0] = itemIds[1];
                    itemIds[1] = tmp;
                }
                itemCount = 2;
            }
            else if (mode == 30) {
                itemIds = new int[count];
                for (int k = 0; k < itemIds.length; ++k) {
                    itemIds[k] = k;
                }
                itemCount = count;
            }
            selectedIndex2 = 0;
            itemNames = new String[itemCount];
            for (int k = 0; k < itemNames.length; ++k) {
                itemNames[k] = this.getPlayerName(itemIds[k]);
            }
            selected = new int[itemCount];
            for (int k = 0; k < selected.length; ++k) {
                selected[k] = 0;
            }
            itemOrder = new int[itemCount];
            for (int k = 0; k < itemOrder.length; ++k) {
                itemOrder[k] = 0;
            }
            bonuses = new int[itemCount];
            for (int k = 0; k < bonuses.length; ++k) {
                bonuses[k] = 0;
            }
            this.setupInput();
            final int labelY = 100 - plainFont.getHeight() / 2;
            timerBar = new TextLabel(offsetX(5), offsetY(labelY), identityAnchorX(48), plainFont.getHeight());
            timerBar.setFont(plainFont);
            timerBar.setColor(16777215);
            timerBar.setText(itemNames[selectedIndex2]);
            if (mode == 31) {
                showNameEntry = true;
            }
            else {
                showNameEntry = false;
            }
        }
        this.setBackground(backgrounds[0]);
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
        this.addLabel(titles[3], anchorX, panelBottom, margin, 36, slide, -step, pad);
        this.addLabel(titles[2], centerX2, baseX + identityAnchorY(5), margin, 17, -slide, step, pad);
    }

    /**
     * This counts, for each positive value, how many other values it beats or equals, and takes it
     * if that count reaches minRank. While both slots are not filled and some positive value is
     * still unpicked, it recurses with minRank lowered by one. Any slots still empty are then
     * filled at random.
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
                if (count >= minRank && filled < 2) {
                    itemIds[filled] = i;
                    ++filled;
                }
            }
        }
        boolean allFilled = true;
        for (int k = 0; k < values.length; ++k) {
            boolean found = false;
            for (int j = 0; j < itemIds.length; ++j) {
                if (k == itemIds[j]) {
                    found = true;
                }
            }
            if (!found && values[k] > 0) {
                allFilled = false;
            }
        }
        if (filled < --minRank && !allFilled) {
            this.selectTopIndices(values, minRank, filled);
        }
        else {
            this.pickRandomIndices(filled, values);
        }
    }

    /**
     * This keeps drawing random indices until every slot holds a distinct one. There must be at
     * least as many values as free slots for it to finish.
     */
    private void pickRandomIndices(int filled, final int[] values) {
        final int free;
        if ((free = itemIds.length - filled) > 0) {
            final int n2 = randomInRange(0, values.length - 1);
            boolean dup = false;
            for (int j = 0; j < itemIds.length; ++j) {
                if (n2 == itemIds[j]) {
                    dup = true;
                }
            }
            if (!dup) {
                itemIds[filled] = n2;
                ++filled;
            }
            this.pickRandomIndices(filled, values);
        }
    }

    /**
     * Cached images and per-mode arrays are released only when not resuming. Widgets are disposed
     * in both cases.
     */
    private void exitMode(final boolean resuming) {
        if (!resuming) {
            ImageCache.releaseImages(titles);
            ImageCache.releaseStrips(glyphs);
            glyphs = null;
            backgrounds = null;
            titles = null;
            records = null;
            itemIds = null;
            itemOrder = null;
            itemNames = null;
            assets = null;
            bonuses = null;
            timerBar = null;
            leaveShop();
        }
        disposeWidgets();
    }

    private void handleKeyEvent(final int keyId, final int keyCode, final int action) {
        if (action == GameCanvas.ACTION_FIRE) {
            switch (state) {
                case 0: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    if (showNameEntry) {
                        state = 1;
                    }
                    else {
                        state = 2;
                        assets.reset();
                    }
                    return;
                }
                case 1: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    // Key 8 in state 1 leads to state 13. There, key 9 swaps the two players'
                    // order before play starts, and key 8 keeps the current order.
                    if (keyCode == 8) {
                        state = 13;
                        this.showMessage(StringTable.getString(67));
                        this.showTip(StringTable.getString(68));
                        return;
                    }
                    break;
                }
                case 2: {
                    if (assets.handleKey(keyId)) {
                        return;
                    }
                    if (menuBar.handleKeyPress(keyCode, action)) {
                        return;
                    }
                    // A guess is accepted only when it is greater than zero. The mode 30 result
                    // logic depends on this.
                    if (keyCode == 8 && assets.getValue() > 0) {
                        selected[selectedIndex2] = recordIndex;
                        this.finishSelection();
                        return;
                    }
                    break;
                }
                case 3: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    this.resetGame();
                    return;
                }
                case 4: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    this.endRound(true);
                    return;
                }
                case 5: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    this.resetGame();
                    return;
                }
                case 6: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    this.endRound(false);
                    return;
                }
                case 7: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    // In mode 31 states 7 to 9 first move to states 10 to 12, which show the
                    // second item's price. Only then do they reach the same results as mode 30.
                    if (mode == 31) {
                        state = 10;
                        this.showScoreInInput(selected[1]);
                        return;
                    }
                    state = 4;
                    this.recordResults();
                    return;
                }
                case 8: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    if (mode == 31) {
                        state = 11;
                        this.showScoreInInput(selected[1]);
                        return;
                    }
                    state = 6;
                    return;
                }
                case 9: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    if (mode == 31) {
                        state = 12;
                        this.showScoreInInput(selected[1]);
                        return;
                    }
                    state = 5;
                    this.recordResults();
                    return;
                }
                case 10: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    state = 4;
                    this.recordResults();
                    return;
                }
                case 11: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    state = 6;
                    return;
                }
                case 12: {
                    if (this.handlePanelPointer(keyId, keyCode, action)) {
                        return;
                    }
                    state = 5;
                    this.recordResults();
                    break;
                }
                case 13: {
                    if (keyCode != 9 && keyCode != 8) {
                        break;
                    }
                    if (keyCode == 9) {
                        final String tmp = itemNames[0];
                        final int tmpId = itemIds[0];
                        itemNames[0] = itemNames[1];
                        itemIds[0] = itemIds[1];
                        itemNames[1] = tmp;
                        itemIds[1] = tmpId;
                        state = 0;
                    }
                    else if (keyCode == 8) {
                        state = 2;
                    }
                    this.showDefaultPrompt();
                    assets.reset();
                    showNameEntry = false;
                    return;
                }
            }
        }
    }

    private void endRound(final boolean finished) {
        finishRound(finished);
    }

    private void showScoreInInput(int index) {
        final int score;
        final char[] digits = Integer.toString(score = records[index].price).toCharArray();
        this.createInputField(index);
        int filled = 0;
        // pad with leading zeros until the field width is reached
        for (int k = 0; k < digits.length; ++k) {
            if (filled + digits.length != assets.getDigits().length) {
                assets.appendDigit('0');
                ++filled;
                --k;
            }
            else {
                assets.appendDigit(digits[k]);
            }
        }
    }

    private void resetGame() {
        refreshSlots();
        state = 0;
        selectedIndex2 = 0;
        this.selectSlot(selectedIndex2);
        selectedItem = -1;
        if (mode == 30) {
            records = this.loadItemsInRange(1, 10, 999, true);
            this.showRecordTitle();
            // Mode 30 reloads its records, so the input field is rebuilt to match the new price's
            // digit count.
            this.setupInput();
        }
        assets.reset();
    }

    private void setupInput() {
        this.createInputField(recordIndex);
    }

    private void createInputField(final int index) {
        // The field holds exactly as many digits as the price has. For example, a price of 450
        // gives a three-digit field, so a guess can be at most 999.
        final char[] digits = Integer.toString(records[index].price).toCharArray();
        assets = new DigitField(this, 0, 0, digits.length);
        assets.setFont(titleFont);
        assets.setColor(16777215);
    }

    /**
     * Moves to the next record and wraps to the first after the last. The input field is rebuilt
     * for the new price.
     */
    private void nextRecord() {
        ++recordIndex;
        if (recordIndex >= records.length) {
            recordIndex = 0;
        }
        this.showRecordTitle();
        this.setupInput();
    }

    private void showRecordTitle() {
        String suffix = "";
        if (records[recordIndex].detail.length() != 0) {
            suffix = new StringBuffer().append(" - ").append(records[recordIndex].detail).toString();
        }
        menuBar.setText(new StringBuffer().append(records[recordIndex].name).append(suffix).toString());
    }

    /**
     * Moves to the next player slot and wraps to slot 0, clearing any digits already entered.
     */
    private void nextSlot() {
        state = 0;
        ++selectedIndex2;
        if (selectedIndex2 > itemIds.length - 1) {
            selectedIndex2 = 0;
        }
        this.selectSlot(selectedIndex2);
        assets.reset();
    }

    private void selectSlot(final int slot) {
        selectedIndex2 = slot;
        if (mode == 30 && itemNames[selectedIndex2] != null) {
            timerBar.setText(itemNames[selectedIndex2]);
        }
    }

    private void finishSelection() {
        refreshSlots();
        final int entered = assets.getValue();
        itemOrder[selectedIndex2] = entered;
        if (selectedIndex2 < itemIds.length - 1) {
            this.nextSlot();
            if (mode == 31) {
                this.nextRecord();
            }
        }
        else {
            int tied = 0;
            final int[] diffs = new int[2];
            if (mode == 31) {
                for (int i = 0; i < diffs.length; ++i) {
                    diffs[i] = records[selected[i]].price - itemOrder[i];
                }
                // In mode 31 the winner is the smallest non-negative gap between price and guess,
                // meaning the closest guess that is not over. The start value 100000 is above any
                // price this mode loads (at most 99999), and a guess cannot be negative, so no gap
                // can equal it. When every guess is over, tied ends at 0.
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
                visibleIndex = new int[tied];
                int fill = 0;
                for (int j = 0; j < diffs.length; ++j) {
                    if (diffs[j] == best) {
                        visibleIndex[fill] = j;
                        ++fill;
                    }
                }
            }
            else if (mode == 30) {
                // In mode 30 the winner is the highest guess not over the price. Starting at 0
                // works because a guess is accepted only when it is above 0. For example, with a
                // price of 120 and guesses of 100, 130 and 120, best is 120, and its slot alone
                // ties.
                int best = 0;
                for (int k = 0; k < itemOrder.length; ++k) {
                    if (itemOrder[k] <= records[recordIndex].price && itemOrder[k] > best) {
                        best = itemOrder[k];
                    }
                }
                for (int k = 0; k < itemOrder.length; ++k) {
                    if (itemOrder[k] == best) {
                        ++tied;
                    }
                }
                visibleIndex = new int[tied];
                int fill = 0;
                for (int j = 0; j < itemOrder.length; ++j) {
                    if (itemOrder[j] == best) {
                        visibleIndex[fill] = j;
                        ++fill;
                    }
                }
            }
            // If no guess is valid, mode 31 moves to state 8 and mode 30 to state 3.
            if (visibleIndex.length == 0) {
                if (mode == 31) {
                    state = 8;
                }
                else if (mode == 30) {
                    state = 3;
                }
            }
            else if (visibleIndex.length == 1) {
                selectedItem = visibleIndex[0];
                if (mode == 31) {
                    // A gap under 250 wins the prices of all loaded records added together. Any
                    // other gap wins only the price of the winner's own item.
                    if (diffs[selectedItem] < 250) {
                        hasBonus = true;
                        for (int k = 0; k < records.length; ++k) {
                            final int[] array = bonuses;
                            final int n = selectedItem;
                            array[n] += records[k].price;
                        }
                    }
                    else {
                        bonuses[selectedItem] = records[selected[selectedItem]].price;
                    }
                }
                else if (mode == 30) {
                    bonuses[selectedItem] = records[0].price;
                    // An exact guess earns 250 points on top of the price. For example, a price of
                    // 120 guessed exactly gives 370.
                    if (itemOrder[selectedItem] == records[0].price) {
                        final int[] array2 = bonuses;
                        final int n2 = selectedItem;
                        array2[n2] += 250;
                    }
                }
                bestIndex = itemIds[selectedItem];
                state = 7;
                awardPoints(bonuses[selectedItem]);
                if (flagArray[0] == 1) {
                    soundPlayer.setStopPending(true);
                }
            }
            else {
                // In mode 31 every tied player is paid their own item's price, and is queued in
                // pendingSlots and pendingScores. Afterwards selectedItem and bestIndex are left
                // on the last tied player.
                if (mode == 31) {
                    for (int k = 0; k < visibleIndex.length; ++k) {
                        bonuses[selectedItem = visibleIndex[k]] = records[selected[selectedItem]].price;
                        pendingSlots[k] = itemIds[selectedItem];
                        pendingScores[k] = bonuses[selectedItem];
                        awardPlayerPoints(pendingSlots[k], pendingScores[k]);
                    }
                    bestIndex = itemIds[selectedItem];
                    newRecordFlag = true;
                    state = 7;
                }
                else if (mode == 30) {
                    state = 9;
                }
                // After a tie, selectedItem is reset to the first tied slot for display.
                selectedItem = visibleIndex[0];
            }
            // After a result, the digit field shows the first selected item's price.
            this.showScoreInInput(selected[0]);
        }
        this.showDefaultPrompt();
    }
}
