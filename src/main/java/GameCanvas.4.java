import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

final class GameCanvas extends Canvas
        implements CommandListener, Runnable {
    private AppBase app;
    private int pendingKey = 0;
    public static int ACTION_FIRE = 0;
    public static int ACTION_NEXT = 1;
    public static int defaultMode = 2;
    TonePlayer soundPlayer;
    private int selectedIndex = 0;
    private boolean needsRefresh = false;
    private boolean editing = false;
    private static final int DISP_TIMER = 20;
    private Stack history = new Stack();
    /**
     * Face 64 is FACE_PROPORTIONAL. Style 1 is bold, and sizes 0, 8 and 16 are medium, small and
     * large.
     */
    Font plainFont = Font.getFont(64, 0, 0);
    Font titleFont = Font.getFont(64, 1, 16);
    Font boldFont = Font.getFont(64, 1, 16);
    /**
     * Bold at the same size as plainFont, so highlighted rows keep the line height.
     */
    Font scoreFont = Font.getFont(64, 1, plainFont.getSize());
    Font smallFont = Font.getFont(64, 0, 8);
    Font smallBoldFont = Font.getFont(64, 1, 8);
    Font defaultFont = plainFont;
    private Image background;
    private String backgroundName;
    private boolean compactLayout;
    private int canvasWidth;
    private int cursorX;
    private int centerX;
    private int centerY;
    private int baseX;
    private int panelBottom;
    private int anchorX;
    private int areaHeight;
    int centerX2;
    int centerY2;
    static final int[] cardOffsets = new int[]{identityAnchorX(140)};
    static final int[] boxOffsets = new int[]{identityAnchorY(105)};
    int[] columnWidths = new int[GameCanvas.baseColumnWidths.length];
    int[] columnHeights = new int[GameCanvas.baseColumnHeights.length];
    String statusText;
    String[] labels2;
    int labelCount;
    private static final int YELLOW = 0x00FFF080;
    private static final int WHITE = 0x00FFFFFF;
    private static final int GRAY = 0x00808080;
    private static final int BLACK = 0x00000000;
    static final NameCount STYLE_LARGE = new NameCount("al", 10);
    static final NameCount STYLE_MEDIUM = new NameCount("bk", 3);
    static final NameCount STYLE_SMALL = new NameCount("bl", 5);
    static final NameCount STYLE_MINI = new NameCount("hh", 2);
    static final NameCount STYLE_HINT = new NameCount("hg", 10);
    static final NameCount STYLE_TINY = new NameCount("hi", 4);
    int gcCounter = 0;
    static final Random random = new Random();
    private static final String EMPTY = "";
    private static final String GLUE = ", ";
    private static final String[] imageKeys = {"md"};
    private TextLabel[] textLabels;
    private ShopItem[] labels;
    private boolean[] slotFlags;
    private int activeSlot;
    private int extraTotal;
    private String lastMessage;
    public int[] flagArray;
    private int[] helpSelection;
    private int helpMode = 0;
    int cursor;
    Form editForm;
    TextField nameField;
    Command okCommand;
    Command cancelCommand;
    boolean newRecord;
    boolean addRoundScore;
    private static final int MODE_FILLED = 2;
    private static final int MODE_PIXELS = 3;
    String[] displayRows;
    int confirmIndex = -1;
    int addPoints = -1;
    int addRoundCount = -1;
    String[] hitsAt;
    boolean[] flagsV;
    int checkedCount;
    boolean checkMode;
    int valueY;
    int minChecked;
    private int penaltyTimer;
    private int waitTicks;
    private WrappedText messageBox;
    private int scoreTicks;
    private WrappedText hintBox;
    private boolean allZero;
    private static final String[] reelImageKeys = {"ba", "bb", "bm", "bn"};
    private static final NameCount[] reelStripStyles = {GameCanvas.STYLE_MEDIUM, GameCanvas.STYLE_SMALL};
    private Image[] images;
    private SpriteStrip[] sprites;
    private int frameCount;
    private ShopItem[] rows;
    private int rowIndex;
    private DigitField answerPad;
    private int reelPos;
    private int targetX;
    private int targetY;
    private int position;
    private int goal;
    private int[] pointX;
    private int[] pointY;
    private ScrollableText gauge;
    private int delay2;
    private int countdown;
    private int phase = 1;
    private int phase2;
    private String[] hints;
    private DigitField answerMenu;
    private boolean newRecordFlag = false;
    private int[] pendingSlots;
    private int[] pendingScores;
    int count = 1;
    private int bestIndex;
    private int bestValue;
    private boolean fast;
    private int maxItems = 4;
    private String[] labelNames = new String[4];
    private boolean full;
    private boolean flagA;
    private boolean dirty2 = false;

    private void paintCheckList(Graphics graphics) {
        paintWidgets(graphics);
        if (this.checkMode) {
            graphics.setFont(this.plainFont);
            int index2 = this.lineHeight();
            // Total list height, used to centre the list vertically around offsetY(93).
            int n3 = this.labels2.length * index2 + 8;
            int width = this.offsetY(93) - (n3 >> 1) + 3;
            int index;
            for (index = 0; index < this.labels2.length; ++index) {
                int height = index2;
                int n4;
                if (index == this.labelCount) {
                    n4 = YELLOW;
                } else {
                    n4 = WHITE;
                }
                Font font;
                if (index == this.labelCount) {
                    font = this.scoreFont;
                } else {
                    font = this.plainFont;
                }
                String str = this.labels2[index];
                if (index == this.addRoundCount) {
                    // The arrow gap is measured on the counter text for 4, not the current count,
                    // so the arrows stay put as the count changes.
                    int n5 = font.stringWidth(StringTable.getFormatted(35, 4)) >> 1;
                    n5 += 4;
                    boolean b = this.checkedCount > this.minChecked;
                    boolean b2 = this.checkedCount < this.valueY;
                    int index3 = 1 + (index2 >> 1);
                    int centerX = this.centerX2 - n5;
                    int n6 = width + font.getBaselinePosition() - 1;
                    int n7 = (n6 - index3 + n6) >> 1;
                    // 221/256 is about 0.86, close to sqrt(3)/2, so each arrow is roughly
                    // equilateral. For example, a half-height of 9 gives a depth of 7.
                    int n8 = index3 * 221 >> 8;
                    // An arrow is grayed when it cannot act: left at minChecked, right at valueY.
                    graphics.setColor(b ? n4 : GRAY);
                    this.drawTriangle(graphics, centerX, n6 - index3, centerX - n8, n7, centerX, n6);
                    int centerX2 = this.centerX2 + n5;
                    graphics.setColor(b2 ? n4 : GRAY);
                    this.drawTriangle(graphics, centerX2, n6 - index3, centerX2, n6, n8 + centerX2, n7);
                    height += 4;
                } else if (index >= this.addPoints && index < this.addPoints + this.valueY) {
                    int n10 = index - this.addPoints;
                    // Unchecked option rows are drawn in black.
                    if (!this.flagsV[n10]) {
                        n4 = BLACK;
                    }
                    str = this.hitsAt[n10];
                } else if (index == this.confirmIndex) {
                    // The confirm row is drawn 4 px lower than the flow would place it.
                    width += 4;
                    if (this.checkMode && this.checkedCount < this.minChecked) {
                        n4 = BLACK;
                        str = StringTable.getString(34);
                    }
                }
                if (str != null) {
                    graphics.setFont(font);
                    graphics.setColor(n4);
                    // Anchor 17 is TOP|HCENTER.
                    graphics.drawString(str, this.centerX2, width, 17);
                }
                width += height;
            }
        } else {
            paintMenu(graphics);
        }
    }

    private void openSelection(boolean b) {
        this.showIfIdle(StringTable.getString(116));
        this.markTick();
        // When b is true the previous selection state is reused unchanged.
        if (!b) {
            this.checkMode = (this.count != 1);
            this.valueY = (this.checkMode ? 4 : 1);
            this.minChecked = (this.checkMode ? 2 : 1);
            // Number of slots checked at first: the stored maxItems in check mode, otherwise the
            // single slot.
            int n = this.checkMode ? this.maxItems : 1;
            // One extra row for confirm, plus the counter row in check mode.
            int n2 = this.valueY + 1;
            if (this.checkMode) {
                ++n2;
            }
            this.displayRows = new String[n2];
            this.hitsAt = new String[this.valueY];
            this.flagsV = new boolean[this.valueY];
            for (int i = 0; i < this.valueY; ++i) {
                this.hitsAt[i] = this.itemLabel(i);
                this.flagsV[i] = (i < n);
            }
            this.rebuildRows();
        }
        this.addLabel("mc", this.anchorX, this.baseX, 0, 20, 0, 0, 0);
        String text = StringTable.getString(this.checkMode ? 31 : 32);
        // Keeps the title within a 176 px wide area.
        int min = Math.min(176 - this.boldFont.stringWidth(text), this.columnWidths[1]);
        this.addStyledLabel(text, this.boldFont, WHITE, min, this.columnHeights[1], 0, 36, 0, 0, 0);
        if (!this.checkMode) {
            StringTable.getString(33);
        }
        String string = null;
        this.addRoundScore = false;
        this.showMenu("ma", string, this.displayRows, b, 0);
        this.updateHint();
    }

    private void closeSelection(boolean b) {
        this.clearEditor();
        this.clearMenu();
        this.disposeWidgets();
        this.clearImageKeys();
        // When b is true the row arrays are kept so openSelection(true) can reuse them.
        if (!b) {
            this.displayRows = null;
            this.flagsV = null;
            this.hitsAt = null;
        }
    }

    private void handleSelectionKey(int i, int i2, int n) {
        // Selection index relative to the first option row. It is -1 on the counter row, the
        // confirm row or the padding.
        int labelCount = this.labelCount - this.addPoints;
        if (labelCount >= this.valueY) {
            labelCount = -1;
        }
        int labelCount2 = this.labelCount;
        if (this.handleKey(i2, n)) {
            if (this.labelCount == this.confirmIndex) {
                for (int i3 = 0; i3 < this.valueY; ++i3) {
                    this.setOptionText(i3, this.hitsAt[i3]);
                }
                this.count = this.checkedCount;
                // maxItems changes only in check mode, and dirty2 records that it changed.
                if (this.checkMode && this.maxItems != this.count) {
                    this.dirty2 = true;
                    this.maxItems = this.count;
                }
                this.applyAction(12);
                return;
            }
            // Activating an option row only arms the editor. It opens on the following ACTION_NEXT
            // event.
            if (labelCount >= 0) {
                this.cursor = labelCount;
                this.addRoundScore = true;
            }
        } else {
            if (n == GameCanvas.ACTION_FIRE) {
                switch (i2) {
                    case 2: {
                        if (this.checkedCount > this.minChecked) {
                            this.flagsV[--this.checkedCount] = false;
                            this.rebuildRows();
                        }
                        break;
                    }
                    case 5: {
                        if (this.checkedCount < this.valueY) {
                            // Left and right remove or add only the last checked entry. This
                            // assumes the checked entries are a prefix of flagsV. removeItem keeps
                            // that true by rotating a removed entry to the end, unchecked.
                            this.flagsV[this.checkedCount++] = true;
                            this.rebuildRows();
                        }
                        break;
                    }
                    default: {
                        // Raw key code -8 removes the highlighted entry, and only in check mode.
                        if (i == -8 && this.checkMode && labelCount >= 0) {
                            this.removeItem(labelCount);
                        }
                        break;
                    }
                }
            } else if (n == GameCanvas.ACTION_NEXT) {
                if (this.addRoundScore) {
                    this.addRoundScore = false;
                    this.openNameEditor();
                }
            }
            // The hint depends only on the highlighted row, so it is refreshed only when that row
            // changes.
            if (this.labelCount != labelCount2) {
                this.updateHint();
            }
        }
    }

    private void updateHint() {
        int labelCount = this.labelCount - this.addPoints;
        if (labelCount >= this.valueY) {
            labelCount = -1;
        }
        if (this.labelCount == this.confirmIndex) {
            this.showMessage(StringTable.getString(123));
        } else if (labelCount >= 0) {
            this.showMessage(StringTable.getString(124));
        } else {
            this.showMessage((String) null);
        }
    }

    /**
     * Row layout: an optional counter row (check mode only), then valueY option rows, then the
     * confirm row, then null padding. For example, in check mode with 3 of 4 checked, the length
     * is 6: row 0 is the counter, rows 1-4 are options (row 4 is null), and row 5 is confirm.
     */
    private void rebuildRows() {
        int i = 0;
        if (this.checkMode) {
            this.addRoundCount = 0;
            this.displayRows[i++] = null;
        } else {
            this.addRoundCount = -1;
        }
        this.addPoints = i;
        int checkedCount = 0;
        for (int j = 0; j < this.valueY; ++j) {
            if (this.flagsV[j]) {
                this.displayRows[i++] = this.hitsAt[j];
                ++checkedCount;
            } else {
                this.displayRows[i++] = null;
            }
        }
        this.checkedCount = checkedCount;
        if (this.checkMode) {
            this.displayRows[this.addRoundCount] = StringTable.getFormatted(35, this.checkedCount);
        }
        // In check mode the confirm row is hidden until at least 2 entries are checked, and
        // confirmIndex -1 then matches no row.
        if (this.checkMode && checkedCount < 2) {
            this.confirmIndex = -1;
        } else {
            this.confirmIndex = i;
            this.displayRows[i++] = StringTable.getString(34);
        }
        // Clears the slot a hidden confirm row would use, so a stale confirm label does not
        // remain.
        while (i < this.displayRows.length) {
            this.displayRows[i++] = null;
        }
        this.selectFirstEnabled();
    }

    private void openNameEditor() {
        this.newRecord = false;
        this.editForm = new Form(StringTable.getString(36));
        String text = this.hitsAt[this.cursor];
        // The name is limited to 10 characters with no input constraint.
        this.nameField = new TextField(StringTable.getString(37), text, 10, 0);
        this.editForm.append(this.nameField);
        this.okCommand = new Command(StringTable.getString(39), 1, 1);
        // OK is offered only while the field is non-empty. newRecord records whether okCommand is
        // currently on the form, so the listener below adds or removes it only on a change.
        if (text.length() != 0) {
            this.newRecord = true;
            this.editForm.addCommand(this.okCommand);
        }
        this.cancelCommand = new Command(StringTable.getString(40), 2, 3);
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
                    if (b != this.owner.newRecord) {
                        if (b) {
                            this.owner.editForm.addCommand(this.owner.okCommand);
                        } else {
                            this.owner.editForm.removeCommand(this.owner.okCommand);
                        }
                        this.owner.newRecord = b;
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
            // An empty name is ignored and the editor stays open. Saving a name also checks its
            // slot.
            if (string.length() != 0) {
                this.hitsAt[this.cursor] = string;
                this.flagsV[this.cursor] = true;
                this.rebuildRows();
                this.closeEditor();
            }
        } else if (command == this.cancelCommand) {
            this.closeEditor();
        }
    }

    /**
     * Rotates entry i to the end and unchecks it, shifting the later entries up. With valueY = 4
     * and i = 1, [A,B,C,D] becomes [A,C,D,B]. When i is the last slot, nothing is copied.
     */
    private void removeItem(int i) {
        int valueY = this.valueY - (i + 1);
        String index0 = this.hitsAt[i];
        System.arraycopy(this.flagsV, i + 1, this.flagsV, i, valueY);
        System.arraycopy(this.hitsAt, i + 1, this.hitsAt, i, valueY);
        this.hitsAt[this.valueY - 1] = index0;
        this.flagsV[this.valueY - 1] = false;
        this.rebuildRows();
    }

    private void tickTimer(int n) {
        if (this.penaltyTimer != 0) {
            if (this.pendingKey != 0) {
                this.extraCount();
            }
            // Clamped at 0, so message 125 is shown once, on the call that reaches zero.
            this.penaltyTimer = Math.max(0, this.penaltyTimer - n);
            if (this.penaltyTimer == 0) {
                this.showMessage(StringTable.getString(125));
            }
        }
    }

    private void paintTimer(Graphics graphics) {
        this.drawBackground(graphics, 0);
        graphics.setColor(WHITE);
        int lineHeight = this.lineHeight();
        int centerY = this.centerY2;
        // Anchor 65 is BASELINE|HCENTER.
        graphics.drawString(StringTable.getString(102), this.centerX2, centerY, 65);
        if (this.penaltyTimer == 0) {
            graphics.drawString(this.currentName(), this.centerX2, centerY + lineHeight, 65);
        }
    }

    private void startGame(boolean b) {
        this.loadBackground("ma");
        if (!b) {
            this.pendingKey = 0;
            // penaltyTimer is decreased by the step passed to tickTimer.
            this.penaltyTimer = DISP_TIMER;
            this.showDefaultPrompt();
            this.lastMessage = null;
        }
    }

    private void handleFireKey(int i, int n) {
        if (n == GameCanvas.ACTION_FIRE) {
            // FIRE (game action 8) is ignored until the timer has run out.
            if (this.penaltyTimer == 0) {
                if (i == 8) {
                    this.buildWidgets();
                }
            }
        }
    }

    private void bumpTick() {
        ++this.waitTicks;
    }

    private void paintRanking(Graphics graphics) {
        this.drawBackground(graphics, 0);
        graphics.setColor(WHITE);
        if (this.count > 1) {
            if (this.waitTicks < 60) {
                this.paintMessage(graphics);
            } else if (this.count > 1) {
                int offsetX = this.offsetX(15);
                int n = this.centerY2;
                int n2 = this.identityAnchorX(145);
                int lineHeight = this.lineHeight();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // Centres the ranking vertically around centerY2.
                int n3 = n - lineHeight * this.count / 2;
                for (int i = 0; i < this.count; ++i) {
                    String formatted = StringTable.getFormatted(101, this.itemScore(i));
                    // Label width left after the right-aligned score and a 5 px gap. An overlong
                    // label also gives up room for the ellipsis.
                    int n4 = n2 - 5 - this.plainFont.stringWidth(formatted);
                    if (this.plainFont.stringWidth(this.itemLabel(i)) > n4) {
                        n4 -= this.plainFont.stringWidth("...");
                    }
                    graphics.setClip(offsetX, n3 - 2, n4, lineHeight + 2);
                    graphics.drawString(this.itemLabel(i), offsetX, n3, 20);
                    // The clip is restored before drawing the ellipsis and score, otherwise they
                    // would be cut off.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    if (this.plainFont.stringWidth(this.itemLabel(i)) > n4) {
                        graphics.drawString("...", offsetX + n4, n3, 20);
                    }
                    // Anchor 24 is TOP|RIGHT, so scores line up at their right edge.
                    graphics.drawString(formatted, offsetX + n2, n3, 24);
                    n3 += lineHeight;
                }
            }
        } else {
            this.paintMessage(graphics);
        }
    }

    private void showIntro(boolean b) {
        this.loadBackground("ma");
        if (!b) {
            this.waitTicks = 0;
            this.showDefaultPrompt();
            this.showMessage(StringTable.getString(125));
            TonePlayer soundPlayer = this.soundPlayer;
            if (this.flagA) {
                soundPlayer.setSequence(TonePlayer.TONE_D);
            } else {
                soundPlayer.setSequence(TonePlayer.TONE_E);
            }
            if (this.flagArray[0] == 1) {
                soundPlayer.setStopPending(true);
            }
            this.messageBox = new WrappedText(this.offsetX(17), this.offsetY(48), this.identityAnchorX(140), this.identityAnchorY(116), this.plainFont, WHITE);
            this.lastMessage = null;
        }
    }

    private void hideIntro(boolean b) {
        if (!b) {
            this.messageBox = null;
            this.newRecordFlag = false;
            this.pendingSlots = null;
            this.pendingScores = null;
        }
    }

    /**
     * Each FIRE press skips ahead to the next reveal stage (15, 30, 45). A press after the last
     * stage finishes.
     */
    private void handleKeyHold(int key, int direction) {
        if (direction == GameCanvas.ACTION_FIRE) {
            if (key == 8) {
                if (this.waitTicks < 15) {
                    this.waitTicks = 15;
                } else if (this.waitTicks < 30) {
                    this.waitTicks = 30;
                } else if (this.waitTicks < 45) {
                    this.waitTicks = 45;
                } else if (this.count > 1) {
                    // With more than one item there is a fourth stage at tick 60. A press at
                    // exactly 60 is ignored, so finishing needs at least one tick after the
                    // ranking appears.
                    if (this.waitTicks < 60) {
                        this.waitTicks = 60;
                    } else if (this.waitTicks > 60) {
                        this.finishQuiz();
                    }
                } else {
                    this.finishQuiz();
                }
            }
        }
    }

    private void paintMessage(Graphics graphics) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(StringTable.getFormatted(99, GameCanvas.EMPTY));
        // Stages: (15,30) shows the name line, above 30 adds the first score line, and above 45
        // adds the second. At exactly 15 or 30 only the header shows.
        if (this.waitTicks < 30 && this.waitTicks > 15) {
            stringBuffer.append(WrappedText.NEWLINES);
            String s = GameCanvas.EMPTY;
            if (!this.newRecordFlag) {
                s = this.currentName();
            }
            stringBuffer.append(StringTable.getFormatted(this.flagA ? 94 : 95, s));
        } else {
            if (this.waitTicks > 30) {
                stringBuffer.append(WrappedText.NEWLINES);
                if (this.newRecordFlag) {
                    // With newRecordFlag set, both pendingSlots and pendingScores need at least
                    // two entries.
                    stringBuffer.append(new StringBuffer().append(this.labelNames[this.pendingSlots[0]]).append(GameCanvas.GLUE).toString());
                    stringBuffer.append(StringTable.getFormatted(100, this.pendingScores[0]));
                } else {
                    stringBuffer.append(StringTable.getFormatted(100, this.bestValue));
                }
            }
            if (this.waitTicks > 45) {
                stringBuffer.append('\n');
                if (this.newRecordFlag) {
                    stringBuffer.append(new StringBuffer().append(this.labelNames[this.pendingSlots[1]]).append(GameCanvas.GLUE).toString());
                    stringBuffer.append(StringTable.getFormatted(100, this.pendingScores[1]));
                } else {
                    stringBuffer.append(StringTable.getFormatted(96, this.activeField()));
                }
            }
        }
        this.messageBox.setText(stringBuffer.toString());
        this.messageBox.paint(graphics);
    }

    private void advance(int n) {
        // Skipped on the first tick after showScores resets scoreTicks to 0.
        if (this.scoreTicks > 0) {
            this.writeScores();
        }
        this.scoreTicks += n;
    }

    private void paintWait(Graphics graphics) {
        this.drawBackground(graphics, 0);
        graphics.setColor(WHITE);
        this.paintScores(graphics);
    }

    private void showScores(boolean b) {
        if (!b) {
            this.showDefaultPrompt();
            this.showMessage(StringTable.getString(125));
            this.soundPlayer.setSequence(this.fast ? TonePlayer.TONE_D : TonePlayer.TONE_E);
            if (this.flagArray[0] == 1) {
                this.soundPlayer.setStopPending(true);
            }
            this.scoreTicks = 0;
            this.hintBox = new WrappedText(this.offsetX(17), this.offsetY(48), this.identityAnchorX(140), this.identityAnchorY(116), this.plainFont, WHITE);
            // Stays true only if no item has a result of 0 or more.
            this.allZero = true;
            for (int i = 0; i < this.count; ++i) {
                if (this.itemResult(i) >= 0) {
                    this.allZero = false;
                }
            }
            this.findBestIndex();
        }
        // Runs on both fresh and resumed entry.
        this.loadBackground("ma");
    }

    private void findBestIndex() {
        int count = this.count;
        int[] array = new int[count];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.itemScore(i);
        }
        int n = 0;
        int index = 0;
        for (int j = 0; j < array.length; ++j) {
            // Using >= lets ties go to the later index, so [5,7,7] gives 2. If every score is
            // negative, index 0 is kept.
            if (array[j] >= n) {
                n = array[j];
                index = j;
            }
        }
        this.bestIndex = index;
    }

    private void hideScores(boolean b) {
        if (!b) {
            this.hintBox = null;
        }
    }

    private void handleScoreKey(int i, int n) {
        if (n == GameCanvas.ACTION_FIRE) {
            if (i == 8) {
                if (this.scoreTicks < 15) {
                    this.scoreTicks = 15;
                } else if (this.scoreTicks < 30) {
                    this.scoreTicks = 30;
                } else if (this.scoreTicks < 55) {
                    // When full or allZero holds, one more stage at 55 shows its message before
                    // saving. Otherwise the third press saves directly.
                    if (this.full || this.allZero) {
                        this.scoreTicks = 55;
                    } else {
                        this.saveScores2();
                    }
                } else {
                    this.saveScores2();
                }
            }
        }
    }

    private void saveScores2() {
        this.helpSelection = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.helpSelection[i] = this.itemResult(i);
        }
        if (this.count > 1) {
            this.helpMode = 2;
        } else {
            this.helpMode = 1;
        }
        this.applyAction(8);
    }

    private void paintScores(Graphics graphics) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(StringTable.getString(this.fast ? 92 : 93));
        // After stage 55, message 98 (full) takes precedence over 137 (allZero) and replaces the
        // name and field lines.
        if (this.scoreTicks > 55 && (this.full || this.allZero)) {
            if (this.full) {
                stringBuffer.append(WrappedText.NEWLINES);
                stringBuffer.append(StringTable.getString(98));
            } else if (this.allZero) {
                stringBuffer.append(WrappedText.NEWLINES);
                stringBuffer.append(StringTable.getString(137));
            }
        } else {
            if (this.scoreTicks > 15) {
                stringBuffer.append(WrappedText.NEWLINES);
                stringBuffer.append(StringTable.getFormatted(this.fast ? 94 : 95, this.currentName()));
            }
            if (this.scoreTicks > 30) {
                stringBuffer.append('\n');
                stringBuffer.append(StringTable.getFormatted(97, this.activeField()));
            }
        }
        this.hintBox.setText(stringBuffer.toString());
        this.hintBox.paint(graphics);
    }

    private void tick(int n) {
        ++this.frameCount;
        switch (this.phase) {
            case 0: {
                // Frame 6 is when the slide-in in paintLayout ends.
                if (this.frameCount == 6) {
                    this.restartStage();
                    return;
                }
                break;
            }
            case 3: {
                // delay2 is post-decremented, so a step happens only once it has counted down past
                // zero. A delay of 3 gives 4 ticks per step on the diagonal, and a delay of 1
                // gives 2 ticks per step beyond point 50.
                if (this.position != this.goal && this.delay2-- <= 0) {
                    if (this.flagArray[0] == 1) {
                        byte[] array;
                        // Tones alternate on even positions. Odd positions use one tone before
                        // point 40 and another from 40 on.
                        if ((this.position & 0x1) == 0x0) {
                            array = TonePlayer.TONE_B;
                        } else if (this.position < 40) {
                            array = TonePlayer.TONE_A;
                        } else {
                            array = TonePlayer.TONE_C;
                        }
                        this.soundPlayer.setSequence(array);
                        this.soundPlayer.setStopPending(true);
                    }
                    // The reel frame wraps around the strip's frame count.
                    if (++this.reelPos >= this.sprites[0].getFrameCount()) {
                        this.reelPos = 0;
                    }
                    // Capped at 55, the last index of pointX and pointY, which hold 56 points.
                    if (this.position < 55) {
                        ++this.position;
                    }
                    // Point 51 is the first point down the right side. Once the token gets there,
                    // the goal moves to the last point (55) so it carries on down the side.
                    if (this.position == 51) {
                        this.goal = 55;
                    }
                    this.delay2 = ((this.position > 50) ? 1 : 3);
                }
                if (this.position == this.goal) {
                    if (this.flagArray[0] == 1) {
                        this.soundPlayer.requestStop();
                    }
                    this.restartStage();
                    return;
                }
                break;
            }
            case 4: {
                if (--this.countdown > 0) {
                    break;
                }
                // True only when the goal never moved past the diagonal and the last row is
                // current.
                this.endStage(this.goal <= 50 && this.rowIndex == this.rows.length - 1);
                break;
            }
            default:
                break;
        }
    }

    private void releaseImages() {
        ImageCache.releaseImages(GameCanvas.reelImageKeys);
        ImageCache.releaseStrips(this.sprites);
        this.images = null;
        this.sprites = null;
    }

    private void release() {
        // Skips releaseImages when nothing is loaded.
        if (this.images != null) {
            this.releaseImages();
        }
        this.rows = null;
        this.pointX = null;
        this.pointY = null;
        this.gauge = null;
        this.answerMenu = null;
        this.hints = null;
        this.leaveShop();
    }

    private void loadImages() {
        this.setPendingText(StringTable.getString(129));
        this.images = ImageCache.getImages(GameCanvas.reelImageKeys);
        this.sprites = ImageCache.createStrips(GameCanvas.reelStripStyles);
        // paintLayout relies on images[1] being the panel and on images[2] and images[3], in
        // reelImageKeys order.
        this.setBackground(this.images[0]);
    }

    private void initLayout() {
        this.rows = this.loadItemsByPrice(GameCanvas.MODE_PIXELS, GameCanvas.MODE_FILLED, false);
        this.answerPad = new DigitField(this, 0, 0, 2);
        this.answerPad.setFont(this.titleFont);
        this.answerPad.setColor(WHITE);
        this.answerPad.setLabelId(101);
        // One hint for the intro, one per row and one closing hint, so rows can hold at most three
        // entries.
        this.hints = new String[5];
        this.hints[0] = StringTable.getString(127);
        for (int i = 0; i < this.rows.length; ++i) {
            this.hints[i + 1] = new StringBuffer().append(this.rows[i].name).append("\n").append(this.rows[i].description).append("\n ").append(StringTable.getFormatted(101, this.rows[i].price)).toString();
        }
        this.hints[4] = StringTable.getString(128);
        // 51 diagonal points plus 5 side points.
        this.pointX = new int[56];
        this.pointY = new int[56];
        int n = this.offsetX(3);
        int n2 = this.offsetY(127);
        int n3 = this.offsetX(153) - n;
        int n4 = this.offsetY(42) - n2;
        int index = 0;
        // 51 points along the diagonal track, then 5 points down the right side
        for (int j = 0; j <= 50; ++j) {
            // Multiplying before dividing keeps the steps even. With n3 = 150, point 25 is 75 px
            // along.
            this.pointX[index] = n + j * n3 / 50;
            this.pointY[index++] = n2 + j * n4 / 50;
        }
        int offsetX = this.offsetX(168);
        int n5 = this.offsetY(35);
        int n6 = this.offsetY(300) - n5;
        for (int k = 0; k < 5; ++k) {
            this.pointX[index] = offsetX;
            // k stops at 4, so the last side point is 4/5 of the way down. With n6 = 265 that is
            // 212 px below n5.
            this.pointY[index++] = n5 + k * n6 / 5;
        }
        this.rowIndex = 0;
        this.loadImages();
        int height;
        // The gauge fits inside the panel image, minus 2 px, and minus one text line in compact
        // layout.
        int n7 = height = this.images[1].getHeight();
        if (this.compactLayout) {
            n7 -= this.defaultFont.getHeight();
        }
        (this.gauge = new ScrollableText(Math.max(1, this.offsetX(GameCanvas.MODE_FILLED)), this.panelBottom - height + 1, Math.min(this.identityAnchorX(172), this.canvasWidth - GameCanvas.MODE_FILLED), n7 - GameCanvas.MODE_FILLED, this.plainFont, WHITE)).setArrowsEnabled(true);
        this.gauge.setScrollStep(1);
        if (this.compactLayout) {
            this.gauge.setAutoExpand(false);
        }
        this.frameCount = 0;
        this.phase2 = 0;
        this.reelPos = 0;
        this.targetX = this.pointX[0];
        this.targetY = this.pointY[0];
        this.goal = 0;
        this.position = 0;
        this.delay2 = 0;
        // Number of ticks phase 4 waits before endStage.
        this.countdown = 20;
        // The starting total is 250 plus the price of every row.
        int coins = 250;
        for (int l = 0; l < this.rows.length; ++l) {
            coins += this.rows[l].price;
        }
        this.setTotalPrice(coins);
        this.enterShop();
        this.showQuestion();
    }

    private void paintLayout(Graphics graphics) {
        this.drawBackground(graphics, 0);
        int n = this.centerX2;
        int n2 = this.baseX;
        int n3 = this.pointX[10];
        int n4 = this.pointY[10];
        int n5 = this.pointX[20];
        int n6 = this.pointY[20];
        int n7 = this.pointX[30];
        int n8 = this.pointY[30];
        int n9 = this.pointX[40];
        int n10 = this.pointY[40];
        int n11 = this.pointX[50];
        int n12 = this.pointY[50];
        int n13;
        int n14;
        int n15;
        int n16;
        int n17;
        // Slide-in for the first 6 frames. Markers start at x = 176 and move toward their track
        // points, and the centre image starts 60 px to the left. For example, a marker at x = 40
        // on frame 3 is drawn at 40 + 3*136/6 = 108.
        if (this.frameCount < 6) {
            n13 = 176 - n3;
            n14 = 176 - n5;
            n15 = 176 - n7;
            n16 = 176 - n9;
            n17 = 176 - n11;
            int n18 = 6 - this.frameCount;
            n -= n18 * 10;
            n3 += n18 * n13 / 6;
            n5 += n18 * n14 / 6;
            n7 += n18 * n15 / 6;
            n9 += n18 * n16 / 6;
            n11 += n18 * n17 / 6;
        }
        graphics.drawImage(this.images[2], n, n2, 17);
        // The token is drawn at the point saved by the previous paint, and the target is only
        // updated afterwards, so the token trails the position by one frame. It is drawn before
        // the markers, so the markers cover it.
        this.sprites[0].drawFrame(graphics, this.reelPos, this.targetX, this.targetY, 33);
        this.targetX = this.pointX[this.position];
        this.targetY = this.pointY[this.position];
        this.sprites[1].drawFrame(graphics, 0, n3, n4, 3);
        this.sprites[1].drawFrame(graphics, 1, n5, n6, 3);
        this.sprites[1].drawFrame(graphics, 2, n7, n8, 3);
        this.sprites[1].drawFrame(graphics, 3, n9, n10, 3);
        this.sprites[1].drawFrame(graphics, 4, n11, n12, 3);
        // Anchor 33 is BOTTOM|HCENTER, so panelBottom is the panel's lower edge.
        graphics.drawImage(this.images[1], this.centerX2, this.panelBottom, 33);
        // The gauge is shown only while rows remain.
        if (this.rowIndex < this.rows.length) {
            this.gauge.paint(graphics);
        }
        int n19 = this.panelBottom - this.images[1].getHeight() - 2;
        Image image = this.images[3];
        // Anchor 40 is BOTTOM|RIGHT. The answer pad sits 1 px above this image, ending 2 px left
        // of the narrower of areaHeight and the canvas width.
        graphics.drawImage(image, this.areaHeight, n19, 40);
        image.getWidth();
        int min = Math.min(this.areaHeight, this.canvasWidth);
        int n20 = this.answerPad.getPreferredWidth();
        int index4 = min - n20 - 2;
        int n21 = n19 - 1;
        this.answerPad.setPosition(index4, n21);
        this.answerPad.paint(graphics);
        if (this.phase == 1) {
            this.paintInfoPanel(graphics);
        }
    }
}
