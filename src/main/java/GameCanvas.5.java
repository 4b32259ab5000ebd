import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements CommandListener, Runnable {
	private int blinkCounter = 0;
	public static int ACTION_FIRE = 0;
	public static int defaultMode = 2;
	TonePlayer soundPlayer;
	Font plainFont = Font.getFont(64, 0, 0);
	Font titleFont = Font.getFont(64, 1, 16);
	Font boldFont = Font.getFont(64, 1, 16);
	Font labelFont2 = Font.getFont(64, 0, 8);
	Font scoreFont = Font.getFont(64, 1, plainFont.getSize());
	Font smallFont = Font.getFont(64, 0, 8);
	Font smallBoldFont = Font.getFont(64, 1, 8);
	Font defaultFont = plainFont;
	private boolean compactLayout;
	private int canvasWidth;
	private int baseX;
	private int panelBottom;
	private int anchorX;
	private int areaHeight;
	int centerX2;
	private static final int[] LAYOUT_PAIR_A = { 17, 41 };
	private static final int[] LAYOUT_PAIR_B = { 53, 26 };
	static final int[] SCALED_WIDTHS = { identityAnchorX(140) };
	static final int[] SCALED_HEIGHTS = { identityAnchorY(105) };
	int[] pairValues = new int[GameCanvas.LAYOUT_PAIR_B.length];
	private Vector pendingMessages = new Vector<>();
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
	private ItemSlot[] buildWidgets;
	private int activeField;
	private int totalFrames;
	int[][] valueTable;
	String[][] textTable;
	public int[] flagArray;
	private static final String[] OPTION_LABELS = { StringTable.getString(12), StringTable.getString(13) };
	int primaryIndex = -1;
	int secondaryIndex = -1;
	private PriceItem[] rows;
	private int rowIndex;
	private DigitField answerPad;
	private int goal;
	private ScrollableText gauge;
	private int delay2;
	private int countdown;
	private int phase = 1;
	private int phase2;
	private String[] hints;
	private static final String[] imageNames = { "da", "db", "dc", "dd", "df" };
	private Image[] images2;
	private int elapsedTicks;
	private char[] lowDigits;
	private int targetLow;
	private char[] highDigits;
	private int targetHigh;
	private char[] entryDigits;
	private DigitField[] entryFields;
	private int entryValue;
	private boolean failFlag;
	private boolean successFlag;
	private boolean hitFlag;
	private int lockTimer;
	private int hintTimer;
	private int penaltyTimer2;
	private boolean timeUp;
	private boolean idleFlag;
	private boolean inputMode;
	private boolean finished;
	private String targetText;
	private static final int[] digitOffsets = { 30, 47, 64, 80 };
	private static final String[] imageKeys2 = { "ca" };
	private Image[] introImages;
	private int frameCount2;
	private char[][] codeGrid;
	private int cursorIndex;
	private boolean[] codeFilled;
	private int codeSum;
	private int bestScore;
	private char[] scoreDigits;
	private int targetScore;
	private boolean loseFlag;
	private boolean winFlag;
	private int wrongTimer;
	private int rightTimer;
	private boolean introDone;
	private static final String[] quizImageKeys = { "aa", "am", "an", "aq" };
	private static final NameCount[] quizStyles = { GameCanvas.STRIP_AL };
	private Image[] quizImages;
	private SpriteStrip[] digitSprites;
	private int secondsLeft;
	private int msAccum;
	private PriceItem[] questions;
	private int questionIndex;
	private int pickedIndex;
	private DigitField answerMenu;
	private ScrollableText questionBox;
	private boolean quizIntro;
	private String[] introTexts;
	private int introIndex;
	private int flashTimer;

	private void handleKeyInput(int code, int repeat, int keyState) {
		if (keyState == ACTION_FIRE) {

			if (phase == 1) {

				if (handlePanelPointer(code, repeat, keyState))
					return;

				if (phase2 == 0)
					return;

				// phase2 == 4 means every row was scored, so the next fire moves to phase 4 with a
				// countdown of 20.
				if (phase2 == 4) {
					countdown = 20;

					phase = 4;
				} else if (goal <= 50) {
					if (rowIndex < rows.length - 1) {

						rowIndex++;

						showQuestion();
					} else {
						// Reached only while goal stayed within 50: every row's price is awarded,
						// plus a 250 bonus.
						int total = 0;
						for (int k = 0; k < rows.length; k++) {
							awardPoints(rows[k].price);
						}

						awardPoints(250);

						phase2 = 4;
						restartStage();
					}
				} else {
					countdown = 20;

					phase = 4;
				}
				return;
			} else if (phase == 2) {

				if (answerPad.handleKey(code)) {
				} else if (repeat == 1) {

					gauge.scrollUp();
				} else if (repeat == 6) {

					gauge.scrollDown();
				} else if (repeat == 8) {

					int answer = answerPad.getValue();
					// Non-positive entries are ignored. The gap between the guess and the price is
					// added to goal, e.g. price 120 with guess 100 adds 20.
					if (answer > 0) {

						int diff = Math.abs(rows[rowIndex].price - answer);

						phase = 3;

						delay2 = 0;

						goal += diff;
						int over = goal - 50;
						if (over > 0) {
							// Any overshoot is clamped to 51, so goal stays just past the limit of
							// 50. The goal <= 50 test in phase 1 then sends play to phase 4.
							goal = 50 + 1;

							phase2++;
						} else {
							phase2++;
						}

						showMessage((String) null);
					}
				}
				return;
			}
		}
	}

	private void showQuestion() {
		String desc = (rows[rowIndex].detail.length() == 0) ? "" : (" - " + rows[rowIndex].detail);
		gauge.setText(rows[rowIndex].name + desc);

		phase = 2;

		answerPad.reset();
	}

	private void restartStage() {
		phase = 1;

		// hints must hold an entry for every value phase2 takes.
		setPanelTitle(hints[phase2]);
	}

	private void tick2(int frames) {

		elapsedTicks++;

		// the slide-in animation has ended
		if (elapsedTicks == 19) {
			finished = true;
			timeUp = true;
		}

		// Only one timer counts down per tick, in this order, and the end-of-session checks below
		// wait until all three reach zero. A confirmed purchase sets lockTimer to 15 and then the
		// hint or penalty runs for 15, so the outcome lands about 30 ticks after the key.
		if (lockTimer > 0) {
			lockTimer = Math.max(0, lockTimer - frames);
			return;
		}

		if (hintTimer > 0) {
			hintTimer = Math.max(0, hintTimer - frames);
			return;
		}

		if (penaltyTimer2 > 0) {
			penaltyTimer2 = Math.max(0, penaltyTimer2 - frames);
			return;
		}

		if (failFlag) {
			endSession(false);
		}

		if (successFlag) {
			endSession(true);
		}

		if (!finished && timeUp) {
			setItemProgress(frames);
		}
	}

	private void drawPlayScreen(Graphics dst) {
		drawBackground(dst, 0);

		// The right image slides left 10 pixels a tick over ticks 0-9 and stops at min(areaHeight,
		// canvasWidth). The bottom image then slides right 10 pixels a tick over ticks 10-18 and
		// rests at anchorX from tick 19, when tick2 sets finished and timeUp.
		int startX = Math.min(areaHeight, canvasWidth) + 100;
		int y = baseX + 5;

		if (elapsedTicks < 10) {
			dst.drawImage(images2[4], startX - elapsedTicks * 10, y, Graphics.TOP | Graphics.RIGHT);
		} else {
			dst.drawImage(images2[4], startX - 100, y, Graphics.TOP | Graphics.RIGHT);

			int gx = anchorX - 100;
			int gy = panelBottom;

			if (elapsedTicks >= 10 && elapsedTicks < 19) {
				dst.drawImage(images2[1], gx + (elapsedTicks - 10) * 10, gy, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				dst.drawImage(images2[1], gx + 100, gy, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		int col;
		int row;

		if (timeUp) {
			dst.setColor(0xffff00);
			dst.setFont(labelFont2);
			int dgh = images2[1].getHeight();
			dgh >>= 1;
			int timeOutBaseY = panelBottom - dgh;

			dst.drawString(StringTable.getString(107), offsetX(92), timeOutBaseY - (labelFont2.getHeight() >> 1),
					Graphics.TOP | Graphics.RIGHT);

			dst.setColor(0xffffff);
			int cwd = titleFont.charWidth('0');

			row = offsetY(166);
			col = offsetX(171);
			if (compactLayout)
				row -= identityAnchorY(8);

			// Drawn right to left from col, so the row reads low digits, a dash, then high digits,
			// e.g. 15-21.
			for (int i = 1; i >= 0; i--) {
				dst.drawChar(highDigits[i], col, row, Graphics.BOTTOM | Graphics.RIGHT);
				col -= cwd;
			}

			dst.drawChar('-', col, row, Graphics.BOTTOM | Graphics.RIGHT);
			col -= cwd;

			for (int i = 1; i >= 0; i--) {
				dst.drawChar(lowDigits[i], col, row, Graphics.BOTTOM | Graphics.RIGHT);
				col -= cwd;
			}

			if (hintTimer > 0 && lockTimer == 0) {
				row = offsetY(23) - (titleFont.getHeight() >> 1);
				col = offsetX(55);

				dst.setFont(titleFont);
				dst.setColor(0xffffff);
				dst.drawString(StringTable.getString(50), col, row, Graphics.TOP | Graphics.HCENTER);
			} else if (penaltyTimer2 > 0 && lockTimer == 0) {
				row = offsetY(23) - titleFont.getHeight() / 2;
				col = offsetX(55);

				dst.setFont(titleFont);
				dst.setColor(0xffffff);
				dst.drawString(StringTable.getString(88), col, row, Graphics.TOP | Graphics.HCENTER);
			} else {
				dst.setColor(0xffffff);
				dst.setFont(titleFont);

				// Once the lock ends, the purchase total is wiped back to 0000. The computed total
				// is visible only while lockTimer runs.
				if (lockTimer == 0) {
					for (int i = 0; i < entryDigits.length; i++)
						entryDigits[i] = '0';
				}

				int digY = offsetY(23) - titleFont.getHeight() / 2;

				for (int i = 0; i < entryDigits.length; i++) {
					dst.drawChar(entryDigits[i], offsetX(digitOffsets[i]), digY, Graphics.TOP | Graphics.HCENTER);
				}

				dst.drawChar(',', offsetX(55), offsetY(35), Graphics.BOTTOM | Graphics.HCENTER);
			}

			paintShopItems(dst);

			// entry box above the selected item
			if (!idleFlag && inputMode) {
				int bh = smallFont.getHeight() + 4;

				int itemY = buildWidgets[activeField].getTop() - bh - 2;

				// The entry box is clamped to start at x >= 0 and to end within canvasWidth.
				int rx = Math.max(0, offsetX(10) - 2);
				int rw = Math.min(canvasWidth - rx, identityAnchorX(160) + 4);

				dst.setColor(0);
				dst.drawRect(rx, itemY, rw - 1, bh - 1);
				dst.setColor(0xFFF6D5);
				dst.fillRect(rx + 1, itemY + 1, rw - 2, bh - 2);

				int tfy = itemY + (bh - 2);

				dst.setFont(smallFont);
				dst.setColor(0);
				dst.drawString(StringTable.getString(104), rx + 2, tfy, Graphics.BOTTOM | Graphics.LEFT);

				DigitField df = entryFields[activeField];
				df.setPlaceholder('_');
				df.setColor(0);
				df.setPosition(rx + rw - df.getPreferredWidth() - 5, tfy);
				df.paint(dst);
			}

			if (finished) {
				setPanelTitle(targetText);
				paintInfoPanel(dst);
			}
		}
	}

	private void showMainScreen(boolean resuming) {
		// On resume only the prompt and background are reapplied, and all round state is kept.
		if (!resuming) {
			elapsedTicks = 0;
			images2 = ImageCache.getImages(imageNames);

			setShopItems(loadItemsByPrice(5, 1, false), offsetX(10), offsetY(55), identityAnchorX(160),
					identityAnchorY(88), plainFont, 0x666666);

			totalFrames = 5 + (plainFont.charWidth('0') << 1);

			plainFont.getHeight();

			lowDigits = new char[] { '1', '5' };
			// targetLow/100 and targetHigh/100 (15 and 21) feed the prompt text, and
			// lowDigits/highDigits spell the same numbers. Change them together.
			targetLow = 1500;
			highDigits = new char[] { '2', '1' };
			targetHigh = 2100;

			int vlw = targetLow / 100;
			int vlh = targetHigh / 100;
			targetText = StringTable.getFormatted(105, vlw, vlh);

			entryDigits = new char[] { '0', '0', '0', '0' };
			// There is one field per loaded item. activeField indexes this array, so it must stay
			// below 5.
			entryFields = new DigitField[5];
			for (int i = 0; i < 5; i++) {
				entryFields[i] = new DigitField(this, 0, 0, 2);
				entryFields[i].setFont(smallFont);
			}

			lockTimer = 0;
			hintTimer = 0;
			penaltyTimer2 = 0;
			timeUp = false;
			failFlag = false;
			successFlag = false;
			hitFlag = false;
			idleFlag = true;
			inputMode = false;
			finished = false;

			enterShop();

			setDuration(500);

			soundPlayer.setSequence(TonePlayer.TONE_F);
		}

		setPendingText(StringTable.getString(106));

		setBackground(images2[0]);
	}

	private void releaseResources() {
		images2 = null;
		ImageCache.releaseImages(imageNames);

		elapsedTicks = 0;
		lowDigits = null;
		highDigits = null;
		entryDigits = null;
		entryFields = null;
		leaveShop();
		clearShopItems();
	}

	private void handlePlayKey(int code, int repeat, int keyState) {
		if (keyState != ACTION_FIRE)
			return;

		// Input is ignored while a lock, hint or penalty message is running, and once the outcome
		// is decided.
		if (lockTimer != 0 || hintTimer != 0 || penaltyTimer2 != 0)
			return;

		if (successFlag || failFlag)
			return;

		// While the info panel is open, fire goes either to the panel or closes it and returns to
		// browsing.
		if (finished) {
			if (handlePanelPointer(code, repeat, keyState))
				return;
			finished = false;
			idleFlag = true;
			showDefaultMessage();
			return;
		}

		if (idleFlag) {

			if (handleNavKey(repeat))
				return;

			// Fire enters number entry for the selected item, and entryValue starts from that
			// field's current value.
			if (repeat == 8) {
				idleFlag = false;
				inputMode = true;
				entryValue = entryFields[activeField].getValue();
				entryFields[activeField].notifyCleared();
			}
		} else if (inputMode) {

			if (entryFields[activeField].handleKey(code)) {
				entryValue = entryFields[activeField].getValue();
			} else if (handleNavKey(repeat)) {
				entryValue = entryFields[activeField].getValue();
			} else if (repeat == 1) {
			} else if (repeat == 6) {
			} else if (repeat == 8) {

				// A zero quantity is ignored, and nothing more is bought once every item is
				// purchased.
				if (entryValue > 0) {
					if (!allPurchased()) {
						String text = String.valueOf(entryValue);

						setOverlayLabel(activeField, text);

						int total = entryValue * itemPrice(activeField);
						char[] chars = String.valueOf(total).toCharArray();
						// Example: a total of 840 gives "840", offset 1, and entryDigits "0840". A
						// total of more than four digits never meets the start test and shows as
						// 0000.
						int offset = entryDigits.length - chars.length;

						// right-align the total, padding the front with '0'
						boolean started = false;
						for (int i = 0; i < entryDigits.length; i++) {
							if (started) {
								entryDigits[i] = chars[i - offset];
							} else if (chars.length + i == entryDigits.length) {
								started = true;
								entryDigits[i] = chars[i - offset];
							} else {
								entryDigits[i] = '0';
							}
						}

						confirmSelection();

						lockTimer = 15;

						// Totals inside [targetLow, targetHigh] score 100 and set hitFlag, which
						// stays set. Totals below targetLow score nothing, but play continues.
						// Anything above targetHigh loses at once. When the last item is bought,
						// the session is a win only if some purchase ever hit the range.
						if (total <= targetHigh) {
							if (total >= targetLow) {
								awardPoints(100);

								hintTimer = 15;

								hitFlag = true;

								if (flagArray[0] == 1) {
									soundPlayer.setStopPending(true);
								}
							}

							if (allPurchased()) {
								if (hitFlag)
									successFlag = true;
								else
									failFlag = true;
							}
						} else {
							penaltyTimer2 = 15;
							failFlag = true;
						}

						idleFlag = true;
						inputMode = false;

						showDefaultMessage();
					}
				}
			}
		}
	}

	private void updateIntro(int frames) {

		if (!introDone && frameCount2 > 20 && !winFlag && !loseFlag) {
			setItemProgress(frames);
		}

		// The session ends only after the message timers drain, and drawIntro decrements those
		// once per paint, not per tick. A win pays out bestScore, the totalPrice() taken at setup.
		if (wrongTimer == 0 && rightTimer == 0) {
			if (loseFlag) {
				endSession(false);
			} else if (winFlag) {
				awardPoints(bestScore);
				endSession(true);
			}
		}

		frameCount2++;
	}

	private void drawIntro(Graphics dst) {
		paintWidgets(dst);

		int w, h;

		if (frameCount2 >= 20) {
			if (frameCount2 == 20)
				introDone = true;

			paintShopItems(dst);

			dst.setColor(0xffffff);
			Font font2 = dst.getFont();

			int yy = identityAnchorY(18);

			int letterSpacing = font2.charWidth('0') + 1;

			int cy = offsetY(4);
			int ch = identityAnchorY(13);
			int ty = cy + ((ch - font2.getHeight()) >> 1);
			StringBuffer codeStr;

			for (int code = 0; code < 3; code++) {
				if (codeFilled[code]) {
					codeStr = new StringBuffer();
					for (int i = 0; i < 4; i++)
						codeStr.append(codeGrid[code][i]);

					String msg = StringTable.getFormatted(101, codeStr.toString());

					cy = offsetX(13) + ((identityAnchorX(53) - letterSpacing * msg.length()) >> 1);
					for (int k = 0; k < msg.length(); k++) {
						dst.drawChar(msg.charAt(k), cy, ty, Graphics.TOP | Graphics.LEFT);
						cy += letterSpacing;
					}
				}
				// ty advances even for empty slots, so each slot keeps a fixed row.
				ty += yy;
			}

			// wrongTimer is set by a win and shows string 50. rightTimer is set by a loss and
			// shows string 88, the same strings as the hit and over-budget messages of the
			// purchase screen.
			if (wrongTimer > 0) {
				int ty2 = offsetY(65) + titleFont.getHeight() / 2;
				int ix2 = offsetX(125);

				dst.setFont(titleFont);
				dst.setColor(0xffffff);
				dst.drawString(StringTable.getString(50), ix2, ty2, Graphics.BOTTOM | Graphics.HCENTER);
				wrongTimer--;
			} else if (rightTimer > 0) {
				int ty2 = offsetY(65) + titleFont.getHeight() / 2;
				int ix2 = offsetX(125);

				dst.setFont(titleFont);
				dst.setColor(0xffffff);
				dst.drawString(StringTable.getString(88), ix2, ty2, Graphics.BOTTOM | Graphics.HCENTER);
				rightTimer--;
			} else {

				dst.setFont(titleFont);

				h = titleFont.getHeight();

				StringBuffer sName = new StringBuffer();

				for (int k = 0; k < scoreDigits.length; k++) {
					sName.append(scoreDigits[k]);
				}

				String msg = StringTable.getFormatted(101, sName.toString());

				int len = msg.length();
				// The per-character step is the glyph width plus a small gap, capped so len
				// characters fit in 58 units; len 6 caps the step at 9.
				int ux = Math.min(titleFont.charWidth('0') + identityAnchorX(3), 58 / len);
				w = len * ux;

				ty = offsetY(56) + ((identityAnchorY(18) - h) >> 1);

				// Characters are HCENTER-anchored, so the start moves half a step right. With a
				// 58-wide area, len 6 and step 9, it starts 6 in and the centers land at 6, 15,
				// ... 51.
				int ix3 = offsetX(96) + ((identityAnchorX(58) - w + ux) >> 1);

				for (int k = 0; k < len; k++) {
					dst.drawChar(msg.charAt(k), ix3, ty, Graphics.TOP | Graphics.HCENTER);
					ix3 += ux;
				}
			}

			if (introDone) {
				setPanelTitle(StringTable.getString(90));
				paintInfoPanel(dst);
			}
		}
	}

	private void showResultScreen(boolean resuming) {
		if (!resuming) {
			frameCount2 = 0;
			introImages = ImageCache.getImages(imageKeys2);

			int shopY = offsetY(87);
			if (compactLayout)
				shopY -= identityAnchorY(7);

			setShopItems(loadItemsInRange(5, 100, 2000, false), offsetX(6), shopY, identityAnchorX(164),
					identityAnchorY(83), plainFont, 0x969696);

			bestScore = totalPrice();
			targetScore = sumMiddlePrices();

			// Example: a target of 950 becomes " 950". The target must fit in four digits.
			scoreDigits = new char[4];
			char[] chars = String.valueOf(targetScore).toCharArray();
			int offset = scoreDigits.length - chars.length;

			// right-align the target, padding the front with spaces
			boolean started = false;
			for (int i = 0; i < scoreDigits.length; i++) {
				if (started) {
					scoreDigits[i] = chars[i - offset];
				} else if (chars.length + i == scoreDigits.length) {
					started = true;
					scoreDigits[i] = chars[i - offset];
				} else {
					scoreDigits[i] = ' ';
				}
			}

			// Slots fill from index 2 down to 0, which allows three picks; the first pick is drawn
			// in the bottom row.
			cursorIndex = 2;
			codeSum = 0;

			winFlag = false;
			loseFlag = false;
			wrongTimer = 0;
			rightTimer = 0;

			codeFilled = new boolean[3];
			codeGrid = new char[3][4];
			for (int col = 0; col < codeGrid.length; col++) {
				char[] digits = codeGrid[col];
				for (int row = 0; row < digits.length; row++)
					digits[row] = '0';
				codeFilled[col] = false;
			}

			introDone = false;

			markTick();

			enterShop();

			setDuration(bestScore);

			soundPlayer.setSequence(TonePlayer.TONE_F);
		}

		setPendingText(StringTable.getString(91));

		setBackground(introImages[0]);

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
			cy -= identityAnchorY(7);
		addLabel("cc", offsetX(3), cy, fh, Graphics.BOTTOM | Graphics.LEFT, sx, -sy, fw);

		addLabel("ce", offsetX(3), offsetY(2), fh, Graphics.TOP | Graphics.LEFT, -sx, sy, fw);

		int dy = offsetY(65);
		addLabel("cb", anchorX, dy - identityAnchorY(15), fh, Graphics.TOP | Graphics.LEFT, -sx, sy, fw);

		addStyledLabel(StringTable.getString(89), scoreFont, 0xffff00, offsetX(40),
				dy - (scoreFont.getHeight() >> 1), fh, Graphics.TOP | Graphics.HCENTER, -sx, sy, fw);
	}

	private void releaseResultScreen(boolean resuming) {
		if (!resuming) {
			introImages = null;
			ImageCache.releaseImages(imageKeys2);

			frameCount2 = 0;
			codeGrid = null;
			codeFilled = null;

			leaveShop();
			clearShopItems();
		}

		// Runs on resume too, because showResultScreen adds its labels on every call. Skipping it
		// would stack duplicate labels.
		disposeWidgets();
	}

	private void handleResultKey(int code, int repeat, int keyState) {
		if (keyState != ACTION_FIRE)
			return;
		if (winFlag || loseFlag)
			return;
		if (wrongTimer != 0 || rightTimer != 0)
			return;

		if (introDone) {
			if (handlePanelPointer(code, repeat, keyState))
				return;
			introDone = false;
			showDefaultMessage();
			return;
		}

		if (handleNavKey(repeat))
			return;

		switch (repeat) {
			case 8:
				codeFilled[cursorIndex] = true;

				int total = itemPrice(activeField);
				char[] chars = String.valueOf(total).toCharArray();
				int offset = codeGrid[cursorIndex].length - chars.length;

				boolean started = false;
				for (int i = 0; i < codeGrid[cursorIndex].length; i++) {
					if (started) {
						codeGrid[cursorIndex][i] = chars[i - offset];
					} else if (chars.length + i == codeGrid[cursorIndex].length) {
						started = true;
						codeGrid[cursorIndex][i] = chars[i - offset];
					} else {
						codeGrid[cursorIndex][i] = ' ';
					}
				}

				codeSum += total;

				// The running sum of picked prices must not pass targetScore, or the session is
				// lost at once. Otherwise the cursor moves 2, 1, 0, and the third pick wins.
				if (codeSum > targetScore) {
					rightTimer = 20;
					loseFlag = true;
					refreshSlots();
				}

				if (!loseFlag) {
					if (cursorIndex > 0) {
						cursorIndex--;
					} else {
						wrongTimer = 20;
						winFlag = true;
						refreshSlots();
					}

					if (flagArray[0] == 1) {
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
			digitSprites = ImageCache.createStrips(quizStyles);

			secondsLeft = 59;
			msAccum = 0;

			questions = loadItemsByPrice(2, 3, false);
			questionIndex = 0;
			pickedIndex = -1;

			int bw = canvasWidth - 2;
			int bx = offsetX(15);
			int by = offsetY(110);
			int bh = identityAnchorY(60);
			int bw2 = identityAnchorX(149);
			// The box keeps at least a 1-pixel left margin and is never wider than canvasWidth -
			// 2.
			if (bx < 1)
				bx = 1;
			bw2 = Math.min(bw2, bw);

			questionBox = new ScrollableText(bx, by, bw2, bh, plainFont, 0xffffff);

			questionBox.setArrowsEnabled(true);
			questionBox.setScrollStep(1);

			if (compactLayout)
				questionBox.setAutoExpand(false);

			showQuizQuestion();

			answerMenu = new DigitField(this, 0, 0, 3);
			answerMenu.setFont(titleFont);
			answerMenu.setColor(0xffffff);
			answerMenu.setLabelId(101);
			answerMenu.setNotifyEnabled(false);

			quizIntro = true;
			introTexts = new String[2];
			introIndex = 0;

			introTexts[0] = StringTable.getString(133);
			introTexts[1] = StringTable.getString(134);

			enterShop();

			int fullTime = 500;
			// The duration is 500 plus the price of every question.
			for (int i = 0; i < questions.length; i++) {
				fullTime += questions[i].price;
			}

			setDuration(fullTime);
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
		answerMenu = null;
		introTexts = null;

		leaveShop();
	}

	private void tickCountdown(int frames) {
		long scaled = toScaledTicks(frames);

		if (!quizIntro) {
			// Scaled time builds up until a full 1000 has passed. Only one second is taken per
			// call, and the remainder carries over. The countdown is frozen while an intro panel
			// is open.
			msAccum = (int) (msAccum + scaled);
			if (msAccum >= 1000) {

				secondsLeft--;
				msAccum -= 1000;

				if (secondsLeft <= 0) {
					if (flagArray[0] == 1) {
						soundPlayer.requestStop();
					}
					endSession(false);
					return;
				}

				// The music switches at 30 and again at 10 seconds left. Running out ends the
				// session as a loss.
				if (secondsLeft <= 10) {
					soundPlayer.setSequence(TonePlayer.TONE_C);
				} else if (secondsLeft <= 30) {
					soundPlayer.setSequence(TonePlayer.TONE_B);
				}

				if (flagArray[0] == 1) {
					soundPlayer.setStopPending(true);
				}
			}
		}
	}

	private void drawQuizScreen(Graphics dst) {
		drawBackground(dst, 0);

		int panelX = centerX2;
		int panelH = offsetY(27);
		int panelY = (baseX + panelH) >> 1;

		dst.drawImage(quizImages[3], panelX, panelY, Graphics.HCENTER | Graphics.VCENTER);

		// secondsLeft stays within 0-59, giving two single digits; e.g. 47 draws frames 4 and 7.
		// The strip needs 10 frames.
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

		titleFont.charWidth('0');
		int pw = answerMenu.getPreferredWidth();
		int px = offsetX(46) - (pw >> 1);
		int py = offsetY(100);
		answerMenu.setPosition(px, py);
		answerMenu.paint(dst);

		// Holds off the indicator for four paints after a wrong answer.
		if (flashTimer > 0) {
			flashTimer--;
		} else if (pickedIndex >= 0) {
			// Only wrong answers set pickedIndex, so the guess never equals the price here. Image
			// 1 means the guess was below the price, image 2 that it was above.
			boolean correct = pickedIndex < questions[questionIndex].price;
			Image imgStatus = quizImages[(correct ? 1 : 2)];

			int fx = offsetX(46);

			// Bit 3 of blinkCounter flips every 8 counts, which bobs the indicator by 4 scaled
			// units.
			boolean blink = (blinkCounter & 0x8) == 0;
			int fy = offsetY(30);
			if (blink) {
				fy += identityAnchorY(4);
			}

			dst.drawImage(imgStatus, fx, fy, Graphics.TOP | Graphics.HCENTER);
		}

		if (quizIntro) {
			setPanelTitle(introTexts[introIndex]);
			paintInfoPanel(dst);
		}
	}

	private void handleQuizKey(int code, int repeat, int keyState) {
		if (keyState != ACTION_FIRE)
			return;

		if (quizIntro) {
			if (handlePanelPointer(code, repeat, keyState))
				return;

			if (repeat == 8) {
				quizIntro = false;
				// Only true after both questions were answered, because submitAnswer leaves
				// questionIndex at 1 when it reopens the intro. The first intro always sees 0.
				if (questionIndex > 0) {
					if (flagArray[0] == 1) {
						soundPlayer.requestStop();
					}
					endSession(true);
					return;
				}
				answerMenu.reset();
			}
			return;
		}

		if (answerMenu.handleKey(code)) {
			// A full entry submits by itself; this handler has no separate confirm key.
			if (answerMenu.isFull())
				submitAnswer();
		} else if (repeat == 1) {

			questionBox.scrollUp();
		} else if (repeat == 6) {

			questionBox.scrollDown();
		}
	}

	private void submitAnswer() {
		int answer = answerMenu.getValue();
		if (answer <= 0)
			return;

		// Only an exact match scores, paying the price as points. Two correct answers add a 500
		// bonus and reopen the intro with its second text.
		if (answer == questions[questionIndex].price) {
			awardPoints(answer);

			questionIndex++;

			int totalThreshold = 2;
			if (questionIndex >= totalThreshold) {
				awardPoints(500);

				// Parking the index at 1 rather than 0 is what makes handleQuizKey, on the next
				// intro dismissal, end the session as a win instead of starting the questions
				// again.
				questionIndex = 1;
				introIndex++;
				quizIntro = true;
			} else {
				answerMenu.reset();
				showQuizQuestion();
			}

			if (flagArray[1] == 1) {
				return;
			}
		} else {
			answerMenu.setReplacePending();
			pickedIndex = answer;
			flashTimer = 4;
		}
	}

	private void showQuizQuestion() {
		pickedIndex = -1;
		String line = questions[questionIndex].name + " - " + questions[questionIndex].detail;
		questionBox.setText(line);
	}

}
