import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

final class GameCanvas extends Canvas implements CommandListener, Runnable {

   public static int pressEventType = 0;
   public static int repeatEventType = 2;
   TonePlayer soundPlayer;
   Font plainFont = Font.getFont(64, 0, 0);
   Font titleFont = Font.getFont(64, 1, 16);
   Font headerFont = Font.getFont(64, 1, 16);
   Font boldFont = Font.getFont(64, 1, plainFont.getSize());
   Font smallFont = Font.getFont(64, 0, 8);
   Font smallBoldFont = Font.getFont(64, 1, 8);
   Font currentFont = plainFont;
   private boolean compactLayout;
   private int baseX;
   private int anchorX;
   static final int[] scaledWidths = {identityAnchorX(140)};
   static final int[] scaledHeights = {identityAnchorY(105)};
   int[] primaryLevels = new int[GameCanvas.primaryKeys.length];
   int[] secondaryLevels = new int[GameCanvas.secondaryKeys.length];
   private int auxCounter;
   String titleText;
   String[] textLines;
   int textLineCount;
   private Font panelFont;
   static final SpriteSpec SPEC_AL = new SpriteSpec("al", 10);
   static final SpriteSpec SPEC_BK = new SpriteSpec("bk", 3);
   static final SpriteSpec SPEC_FJ = new SpriteSpec("fj", 5);
   static final SpriteSpec SPEC_HH = new SpriteSpec("hh", 2);
   static final SpriteSpec SPEC_HF = new SpriteSpec("hf", 10);
   static final SpriteSpec SPEC_HG = new SpriteSpec("hg", 10);
   static final SpriteSpec SPEC_HI = new SpriteSpec("hi", 4);
   int modeIndex = 0;
   private int activeField;
   private int extraCount;
   public int[] options;
   private static final String[] creditLines = {
      StringTable.getString(12),
      StringTable.getString(13)
   };

   // === Ranking Screen State ===
   int cursor;
   Form editForm;
   TextField nameField;
   Command okCommand;
   Command cancelCommand;
   boolean newRecord;
   int addPoints = -1;
   int addRoundCount = -1;

   private static final String[] imageNames2 = {"ea", "cc", "ec", "ed", "ee"};
   private static final int[] scoreIncrements = {250, 500, 750};
   private Image[] images3;
   private int frameCounter;
   private Font digitFont;
   private char[] scoreDigits2;
   private int score;
   private char[][] rowDigits;
   private int attemptsLeft;
   private boolean[] rowRevealed;
   private String[] rowLabels;
   private int levelIndex;
   private int lastPoints;
   private boolean gameOver;
   private boolean failed;
   private boolean introPhase;
   private boolean resultShown;
   private int resultChoice;
   private int successFlash;
   private int failFlash;
   private int messageFrames;
   private int bonusFrames;
   private int guessCount;
   private boolean waitingForInput;
   private int roundCount;
   private final int[] hintYs = {52, 53, 54, 55};

   private static final String[] spriteNames = {"fa", "cc", "fi", "fb"};
   private static final SpriteSpec[] buttonSpecs = {GameCanvas.SPEC_FJ};
   private static final int[] labelKeys = {42, 43, 44, 45, 46};
   private static final int[] targetXs = {24, 42, 60, 78, 96, 114};
   private static final int[] targetYs = {151, 133, 115, 97, 79, 61};
   private static final int[] basketXs = {62, 81, 98, 116, 134};
   private static final int[] basketYs = {163, 144, 127, 109, 92};
   private Image[] spriteImages;
   private SpriteStrip[] spriteSets;
   private int animTick;
   private int targetIndex;
   private int lastChoice;
   private int waitTicks2;
   private boolean success;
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
   private int swayDir;
   private static final String[] buttonNames = {"ia", "ib", "id", "ic", "jf"};
   private static final String[] rankNames = {"jc", "jd", "jg", "je", "jf", "ja", "jb"};
   private boolean newRecordFlag = false;
   private int[] pendingSlots;
   private int[] pendingScores;
   private static final int[] bonusValues = {100, 40, 25, 70, 15, 80, 20, 65, 50, 95, 35, 60, 10, 85, 45, 55, 90, 30, 75, 5};
   private static final int[] swayTable = {5, 4, 4, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
   private int pulseFrame;
   private boolean pulseUp;
   private int scrollPos2;
   private int scrollIndex;
   private int stepDelay;
   private int closeTimer;
   private int closeDelay;
   private boolean armed;
   private int scrollSpeed;
   private int cooldown;
   private int bonusCount;

   private void updateGame(int tick) {
      // Round ends once the flash messages have run out
      if (failed && successFlash == 0 && failFlash == 0) {
         // A failed round is checked before a finished one. Both wait for every flash to expire,
         // and only the finished path awards the score.
         finishRound(false);
      }
      if (gameOver && successFlash == 0 && failFlash == 0) {
         awardPoints(score);
         finishRound(true);
      }
      // Item progress advances only after the 25-frame intro and while no dialog, flash or end
      // state is active.
      if (!waitingForInput && frameCounter > 25 && !failed && !gameOver && successFlash == 0 && failFlash == 0) {
         setItemProgress(tick);
      }
      frameCounter++;
   }

   private void paintStage(Graphics graphics) {
      // Background
      drawBackground(graphics, 0);

      // Slide-in of the panels during the first frames
      if (frameCounter < 10) {
         int pitchA = anchorX;
         int rootY = baseX + 200;
         // The panel starts 200 below baseX and rises 20 per frame, so at frame 5 it sits at baseX
         // + 100 and at frame 10 it rests. Returning here means nothing else is drawn during the
         // slide, including the dialog.
         int BAR_HEIGHT = rootY - frameCounter * 20;
         graphics.drawImage(images3[3], pitchA, BAR_HEIGHT, 20);
         return;
      } else {
         int pitchA = anchorX;
         int rootY = baseX + 200;
         graphics.drawImage(images3[3], pitchA, rootY - 200, 20);
      }

      int excH = offsetX(4) + 200;
      int dinX = offsetY(173);
      int rootY1 = offsetX(11) + 200;
      int excY = offsetY(6);

      if (frameCounter < 20) {
         // The second pair slides in from 200 to the right at 20 per frame over frames 10 to 19.
         int pitchB = excH - (frameCounter - 10) * 20;
         int majH = rootY1 - (frameCounter - 10) * 20;
         graphics.drawImage(images3[1], pitchB, dinX, 36);
         graphics.drawImage(images3[4], majH, excY, 20);
      } else {
         int pitchB = excH - 200;
         int majH = rootY1 - 200;
         graphics.drawImage(images3[1], pitchB, dinX, 36);
         graphics.drawImage(images3[4], majH, excY, 20);

         int excY1 = offsetX(176) + 50;
         int result = offsetY(27);
         if (frameCounter < 25) {
            // The third image slides from 50 to the right at 10 per frame over frames 20 to 24.
            int sus = excY1 - (frameCounter - 20) * 10;
            graphics.drawImage(images3[2], sus, result, 24);
         } else {
            if (frameCounter == 25) {
               // This is set only on frame 25, and it opens the first hint panel. introPhase is
               // cleared on every later frame, which unblocks handleInput.
               waitingForInput = true;
            }
            graphics.drawImage(images3[2], excY1 - 50, result, 24);
            introPhase = false;
            paintShopItems(graphics);
            // Flash messages wait until messageFrames has counted down. messageFrames only ticks
            // in the else branch, so the bonus text shows first.
            if (successFlash > 0 && messageFrames == 0) {
               int textY = offsetY(15) + (titleFont.getHeight() / 2);
               int textX = offsetX(47);
               graphics.setFont(titleFont);
               graphics.setColor(0x00ffffff);
               graphics.drawString(StringTable.getString(50), textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
               // Flash counters are decremented per painted frame, and updateGame waits for both
               // to reach zero before ending the round, so the round end is paced by painting.
               --successFlash;
            } else if (failFlash > 0 && messageFrames == 0) {
               int textY = offsetY(15) + (titleFont.getHeight() / 2);
               int textX = offsetX(47);
               graphics.setFont(titleFont);
               graphics.setColor(0x00ffffff);
               graphics.drawString(StringTable.getString(51), textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
               --failFlash;
            } else {
               // Draw total score
               int excY2 = offsetX(20);
               int notY = offsetY(5);
               int charWidth = titleFont.charWidth('0');
               graphics.setFont(titleFont);
               graphics.setColor(0x00ffffff);

               StringBuffer sb = new StringBuffer();
               for (int i = 0; i < scoreDigits2.length; i++) {
                  // Padding spaces are dropped so the formatted score has no leading gap.
                  if (scoreDigits2[i] != ' ') {
                     sb.append(scoreDigits2[i]);
                  }
               }
               if (sb.length() != 0) {
                  String scoreStr = StringTable.format(101, sb.toString());
                  for (int i = 0; i < scoreStr.length(); i++) {
                     graphics.drawChar(scoreStr.charAt(i), excY2, notY, Graphics.TOP | Graphics.LEFT);
                     excY2 += charWidth;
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
               graphics.drawString(rowLabels[levelIndex], bonusX, bonusY, Graphics.TOP | Graphics.RIGHT);
               // On the last bonus frame the keep-or-stop choice is offered unless the game has
               // already ended.
               if (bonusFrames == 1 && attemptsLeft >= 0 && !gameOver) {
                  resultShown = true;
                  waitingForInput = true;
               }
               --bonusFrames;
            }

            // Draw revealed digit rows
            graphics.setFont(digitFont);
            graphics.setColor(0x00ffffff);
            digitFont.getHeight();

            int charW = digitFont.charWidth('0') + 1;
            int charH = digitFont.getHeight();
            // Shift binds looser than minus, so this is (rowHeight - charH) / 2, which centres the
            // digits in a 13-unit row. With a row of 13 and a 9-pixel font the offset is 2.
            int groupY = identityAnchorY(13) - charH >> 1;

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
                  String formatted = StringTable.format(101, sb.toString());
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
      if (waitingForInput && successFlash <= 0 && failFlash <= 0 && !failed && !gameOver) {
         // roundCount stays within the four hintYs entries here, because the fourth successful
         // pick sets gameOver, which hides this panel.
         setPanelTitle(StringTable.getString(hintYs[roundCount]));
         if (resultShown) {
            paintInfoPanelLow(graphics);
            showMessage(StringTable.getString(118));
         } else {
            paintInfoPanel(graphics);
         }

         if (resultShown) {
            String option1 = StringTable.getString(12);
            String option2 = StringTable.getString(13);
            int centerX = offsetX(109);
            int optY = offsetY(152);

            // Choice 0, the left string 12, continues picking. Choice 1, the right string 13,
            // banks the score and ends the round. The selected option is drawn bold and
            // underlined.
            if (resultChoice == 0) {
               graphics.setFont(smallBoldFont);
            } else {
               graphics.setFont(smallFont);
            }
            // Option 1 ends at centerX - 2 and option 2 starts at centerX + 2, leaving a 4-pixel
            // gap.
            graphics.drawString(option1, centerX - 2, optY, Graphics.BOTTOM | Graphics.RIGHT);
            if (resultChoice == 0) {
               graphics.drawLine(centerX - 2, optY + 1, centerX - 2 - graphics.getFont().stringWidth(option1), optY + 1);
            }

            if (resultChoice == 1) {
               graphics.setFont(smallBoldFont);
            } else {
               graphics.setFont(smallFont);
            }
            graphics.drawString(option2, centerX + 2, optY, Graphics.BOTTOM | Graphics.LEFT);
            if (resultChoice == 1) {
               graphics.drawLine(centerX + 2, optY + 1, centerX + 2 + graphics.getFont().stringWidth(option2), optY + 1);
            }
         }
      }
   }

   private void setupGame(boolean resume) {
      if (!resume) {
         frameCounter = 0;
         soundPlayer.setSequence(TonePlayer.TONE_F);

         images3 = ImageCache.getImages(imageNames2);
         digitFont = Font.getFont(64, 0, titleFont.getSize());

         // Calculate list height
         int listHeight = identityAnchorY(86);
         if (compactLayout) {
            listHeight -= identityAnchorY(8);
         }

         addListPanel(buildPriceList(4, 100, 2000, true), offsetX(6), offsetY(87),
                 identityAnchorX(166), listHeight,
                 plainFont, 0xcccccc);

         extraCount = 5 + plainFont.charWidth('0') * 4;

         for (int i = 0; i < 4; i++) {
            setOverlayLabel(i, StringTable.formatNumber(101, itemPrice(i)));
         }

         lastPoints = 0;
         successFlash = 0;
         failFlash = 0;
         messageFrames = 0;
         bonusFrames = 0;
         gameOver = false;
         failed = false;
         introPhase = true;
         resultShown = false;
         resultChoice = 0;
         score = 0;
         scoreDigits2 = new char[4];
         scoreDigits2[0] = '0';
         scoreDigits2[1] = '0';
         scoreDigits2[2] = '0';
         scoreDigits2[3] = '0';

         attemptsLeft = 3;

         // There are four flags for three digit rows because attemptsLeft starts at 3 and indexes
         // this array directly on the first pick. The paint loop only reads slots 0 to 2.
         rowRevealed = new boolean[4];
         rowDigits = new char[3][3];

         // The rows are laid out so that row k is revealed while attemptsLeft is k. With
         // attemptsLeft 2 the pick adds scoreIncrements[0] = 250 and shows row 2 "250", then 1
         // adds 500 and shows row 1, and 0 adds 750 and shows row 0.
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
            rowLabels[i] = StringTable.formatNumber(57, scoreIncrements[i]);
         }

         levelIndex = 0;
         guessCount = 0;
         waitingForInput = false;
         roundCount = 0;

         enterShop();
         // The registered total is the three bonuses, 250 + 500 + 750 = 1500, plus totalPrice().
         addRoundTotal(scoreIncrements[0] + scoreIncrements[1] + scoreIncrements[2] + totalPrice());
      }

      // These run on resume too, so the background and pending text come back after an
      // interruption.
      setPendingText(StringTable.getString(56));
      setBackground(images3[0]);
   }

   private void releaseGame() {
      images3 = null;
      ImageCache.releaseImages(imageNames2);
      digitFont = null;
      scoreDigits2 = null;
      rowDigits = null;
      rowRevealed = null;
      rowLabels = null;
      leaveShop();
      clearShopItems();
   }

   private void handleInput(int keyCode, int actionId, int directionFlags) {

      // Block input during animations/flashes
      if (directionFlags != pressEventType
              || introPhase || gameOver || failed || successFlash != 0 || failFlash != 0
              || messageFrames != 0 || bonusFrames != 0) {
         return;
      }

      if (waitingForInput) {
         // The panel gets first refusal on the key. A plain hint panel then closes on any other
         // key.
         if (handlePanelPointer(keyCode, actionId, directionFlags)) {
            return;
         }
         if (!resultShown) {
            waitingForInput = false;
            showDefaultMessage();
            return;
         }

         if (actionId == Canvas.FIRE) {
            if (resultChoice == 0) {
               resultShown = false;
               waitingForInput = false;
            } else if (resultChoice == 1) {
               resultShown = false;
               awardPoints(score);
               finishRound(true);
            }
         } else if (actionId == Canvas.LEFT) {
            resultChoice = 0;
         } else if (actionId == Canvas.RIGHT) {
            resultChoice = 1;
            showDefaultMessage();
         }
         return;
      }

      // ===== Navigation =====
      if (handleNavKey(actionId)) {
         return;
      }

      // ===== Confirm Item =====
      if (actionId != Canvas.FIRE || allPurchased()) {
         return;
      }

      // A cheaper pick than the previous one fails the round
      if (itemPrice(activeField) < lastPoints) {
         failFlash = 30;
         failed = true;
      } else {
         rowRevealed[attemptsLeft] = true;
      }

      // Every successful pick after the first holds a 30-frame pause, which also blocks input.
      if (attemptsLeft < scoreIncrements.length && !failed) {
         messageFrames = 30;
      }

      moveItemTo(activeField, guessCount);

      if (!failed) {
         // This is read after moveItemTo(activeField, guessCount), and it takes the price from
         // index guessCount rather than activeField. Keep that order.
         lastPoints = itemPrice(guessCount);
         score += lastPoints;
         roundCount++;

         // Bonus Logic
         if (attemptsLeft == scoreIncrements.length) {
            waitingForInput = true;
         } else if (attemptsLeft == scoreIncrements.length - 1) {
            score += scoreIncrements[0];
            bonusFrames = 30;
         } else if (attemptsLeft == scoreIncrements.length - 2) {
            score += scoreIncrements[1];
            bonusFrames = 30;
            levelIndex++;
         } else if (attemptsLeft == scoreIncrements.length - 3) {
            score += scoreIncrements[2];
            bonusFrames = 30;
            levelIndex++;
         }

         // Right-align the score digits, padding with spaces
         String scoreStr = String.valueOf(score);
         char[] scoreArray = scoreStr.toCharArray();
         // This right-aligns the score into four cells with leading spaces. A score of 750 gives
         // leadingSpaces 1 and " 750". The first digit is written where i equals leadingSpaces.
         int leadingSpaces = scoreDigits2.length - scoreArray.length;
         boolean foundNonZero = false;

         int i = 0;
         while (i < scoreDigits2.length) {
            if (foundNonZero) {
               scoreDigits2[i] = scoreArray[i - leadingSpaces];
            } else if (scoreArray.length + i == scoreDigits2.length) {
               foundNonZero = true;
               scoreDigits2[i] = scoreArray[i - leadingSpaces];
            } else {
               scoreDigits2[i] = ' ';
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

         if (options[0] == 1) {
            soundPlayer.setStopPending(true);
         }
      }

      // guessCount advances on failed picks too, because it counts slots filled, not points.
      guessCount++;
      confirmSelection();
   }

   private void updateAnimation(int containerRow) {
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
            setItemProgress(containerRow);
            // A pick sets waitTicks2, whether it is a wrong pick or the fifth correct one. When
            // that runs out, the aiming stage starts from the start point for the number of
            // correct picks.
            if (waitTicks2 > 0 && --waitTicks2 <= 0) {
               animStage = 2;
               waitTicks2 = 10;
               targetX2 = targetXs[targetIndex];
               targetY2 = targetYs[targetIndex];
            }
            break;

         case 2:
            if (waitTicks2 > 0) {
               waitTicks2--;
               break;
            }
            if (moveTarget(6)) {
               animStage = 3;
               swayOffset = randomInRange(-8, 8);
               swayDir = (swayOffset < 0) ? 1 : -1;
               showMessage(StringTable.getString(47));
            }
            break;

         case 3:
            // Aim swings back and forth between -8 and 8
            int forceA = randomIndex(4);
            // This runs randomIndex(4) + 1 sway steps per tick and reverses at -8 and 8.
            while (forceA-- >= 0) {
               swayOffset += swayDir;
               if (swayOffset >= 8) {
                  swayDir = -1;
               } else if (swayOffset <= -8) {
                  swayDir = 1;
               }
            }
            int scale = (142 - targetXs[targetIndex]);
            int upY = -18 * scale / 118;
            int downY = 18 * scale / 118;
            // The aim point swings about the goal (142, 32), scaled by the distance still left to
            // x = 142. From x = 24, scale is 118, so offset 8 gives (124, 14) and offset -8 gives
            // (160, 50). From x = 114, scale is 28 and the reach is only -504/118 = -4. The aim
            // always stays right of the start, which moveTarget needs because it only steps
            // rightward.
            targetX2 = 142 + (upY * swayOffset / 8);
            targetY2 = 32 - (downY * swayOffset / 8);
            break;

         case 4:
            if (waitTicks2 > 0) {
               if (--waitTicks2 == 0) {
                  if (success) {
                     showDialog(4);
                     animStage = 5;
                     awardPoints(15799);
                  } else if (++retryCount < 2) {
                     showDialog(3);
                     animStage = 3;
                     showMessage(StringTable.getString(47));
                     moverX = targetXs[targetIndex];
                     moverY = targetYs[targetIndex];
                  } else {
                     animStage = 5;
                  }
               }
               break;
            }
            if (moveTarget(6)) {
               // Hit when the mover ends within 2 of the goal point
               int diffX = Math.abs(moverX - 142);
               int diffY = Math.abs(moverY - 32);
               if (diffX <= 2 && diffY <= 2) {
                  success = true;
                  if (options[0] == 1) {
                     soundPlayer.setStopPending(true);
                  }
               }
               waitTicks2 = 10;
            }
            break;

         case 5:
            finishRound(success);
            break;

         default:
            break;
      }
   }

   private void paintMenu(Graphics graphics) {
      paintBackdrop(graphics);
      for (int i = 0; i < 5; i++) {
         spriteSets[0].drawFrame(graphics, i, offsetX(basketXs[i]), offsetY(basketYs[i]), 3);
      }
      if (animStage == 3) {
         graphics.setColor(0xff0000);
         graphics.drawLine(offsetX(moverX), offsetY(moverY), offsetX(targetX2), offsetY(targetY2));
      }
      if (!success) {
         graphics.drawImage(spriteImages[3], offsetX(moverX), offsetY(moverY), 3);
      }
      // The panel shows before tick 10, during ordering, and while it slides out. Sliding in, tick
      // 0 puts it 200 to the right. Sliding out, waitTicks2 of 1 puts it 180 to the right.
      if (animStage == 1 || animTick < 10 || animStage == 2 && waitTicks2 > 0) {
         int panelX = offsetX(3);
         int panelY = offsetY(84);
         if (compactLayout) {
            panelY -= identityAnchorY(8);
         }
         int slideX = panelX + 20 * Math.max(0, 10 - animTick);
         if (animStage == 2 && waitTicks2 > 0) {
            slideX += 20 * (10 - waitTicks2);
         }
         graphics.drawImage(spriteImages[1], slideX, panelY, 20);
      }
      if (animStage == 1) {
         paintShopItems(graphics);
      }
      if (dialogVisible) {
         setPanelTitle(dialogTexts[dialogChoice]);
         paintInfoPanel(graphics);
      }
   }

   private void setupMenu(boolean resume) {
      if (!resume) {
         // Load sprites
         spriteImages = ImageCache.getImages(spriteNames);
         spriteSets = ImageCache.createStrips(buttonSpecs);
         int listY = offsetY(87);
         if (compactLayout) {
            listY -= identityAnchorY(8);
         }
         addListPanel(buildCountList(5, 1, true), offsetX(6), listY,
                 identityAnchorX(164), identityAnchorY(83),
                 plainFont, 0x969696);

         extraCount = 5 + plainFont.charWidth('0');

         // Initialize animation state
         animTick = 0;
         animStage = 0;
         success = false;
         retryCount = 0;
         targetIndex = 0;
         lastChoice = -1;
         waitTicks2 = 0;

         // Start position
         targetX2 = 24;
         moverX = 24;
         targetY2 = 151;
         moverY = 151;

         swayOffset = 0;
         swayDir = 1;

         int basketCount = labelKeys.length;
         dialogTexts = new String[basketCount];
         for (int i = 0; i < basketCount; i++) {
            dialogTexts[i] = StringTable.getString(labelKeys[i]);
         }
         dialogVisible = false;
         dialogChoice = 0;

         enterShop();

         soundPlayer.setSequence(TonePlayer.TONE_F);
      }

      setPendingText(StringTable.getString(41));
      setBackground(spriteImages[0]);
      markTick();
      // This runs on resume too, so the label is re-added every time the screen is entered.
      addLabel("fi", anchorX, baseX + 2, 0, 20, -200, 5, 10);
   }

   private void teardownMenu(boolean resume) {
      if (!resume) {
         ImageCache.releaseImages(spriteNames);
         spriteImages = null;
         ImageCache.releaseStrips(spriteSets);
         spriteSets = null;
         dialogTexts = null;
         leaveShop();
         clearShopItems();
      }
      // Widgets are disposed on resume as well; sprites and shop state only on a full teardown.
      disposeWidgets();
   }

   private void handleMenuInput(int keyCode, int actionId, int directionFlags) {

      if (directionFlags != pressEventType) {
         return;
      }

      if (dialogVisible) {
         if (handlePanelPointer(keyCode, actionId, directionFlags)) {
            return;
         }
         // Any key the panel does not take closes the dialog. Dialog 0 chains straight into dialog
         // 1.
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
            // Keys are ignored while the post-pick countdown runs.
            if (waitTicks2 > 0) {
               break;
            }
            if (handleNavKey(actionId)) {
               return;
            }

            if (actionId == Canvas.FIRE) {
               // Picks must be taken in non-decreasing price order
               int price = itemPrice(activeField);
               int lastPrice = 0;
               if (lastChoice > -1) {
                  lastPrice = itemPrice(lastChoice);
               }
               // A first pick is always accepted. A cheaper pick is marked "X" and still starts
               // the 10-tick countdown, so one wrong pick ends ordering with targetIndex equal to
               // the correct picks so far.
               if (lastChoice != -1 && price < lastPrice) {
                  setOverlayLabel(activeField, "X");
                  confirmSelection();
                  waitTicks2 = 10;
               } else {
                  targetIndex++;
                  String tappedText = String.valueOf(targetIndex);
                  setOverlayLabel(activeField, tappedText);
                  lastChoice = activeField;
                  confirmSelection();

                  // targetIndex reaches 5 here at most, which the six targetXs/targetYs entries
                  // cover.
                  if (targetIndex == labelKeys.length) {
                     showDialog(2);
                     awardPoints(250);
                     waitTicks2 = 10;
                  }
               }
            }
            break;

         case 3:
            if (actionId == Canvas.FIRE) {
               animStage = 4;
               showMessage((String) null);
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

   private boolean moveTarget(int speed) {
      int diffX = targetX2 - moverX;
      int diffY;
      int threshold;

      // Step along x and move y proportionally along the line
      if (diffX != 0) {
         diffY = targetY2 - moverY;
         threshold = moverX;
         moverX = Math.min(moverX + speed, targetX2);
         // The y step uses the x distance actually moved, so the final clamped step stays on the
         // line. For example, going from (24,151) toward (124,14), one step of 6 moves y by
         // 6*-137/100 = -8 after truncation. The diffX guard above avoids dividing by zero when
         // the mover is already level with the target.
         moverY += (moverX - threshold) * diffY / diffX;
      }
      // If the target lies at or left of the mover, this returns true at once without moving.
      if (moverX >= targetX2) {
         return true;
      } else {
         return false;
      }
   }

   private void advanceX(int containerRow) {
      advanceAnimation(containerRow);
   }

   private void paintLayer(Graphics graphics) {
      paintScreen(graphics);
   }

   private void setupScores(boolean resume) {
      startMode(resume, 30, buttonNames);
      setPendingText(StringTable.getString(86));
   }

   private void applyState(boolean resume) {
      exitMode(resume);
   }

   private void drawSprite(int keyCode, int actionId, int directionFlags) {
      handleKeyEvent(keyCode, actionId, directionFlags);
   }

   private void advanceLayer(int containerRow) {
      advanceAnimation(containerRow);
   }

   private void paintLayerB(Graphics graphics) {
      paintScreen(graphics);
   }

   private void setupRanking(boolean resume) {
      if (!resume) {
         newRecordFlag = false;
         pendingSlots = new int[2];
         pendingScores = new int[2];
         for (int i = 0; i < 2; i++) {
            pendingSlots[i] = -1;
            pendingScores[i] = 0;
         }
      }

      startMode(resume, 31, rankNames);
      setPendingText(StringTable.getString(85));
   }

   private void applyRanking(boolean resume) {
      exitMode(resume);
   }

   private void drawRow(int keyCode, int actionId, int directionFlags) {
      handleKeyEvent(keyCode, actionId, directionFlags);
   }

   private void updateTicker() {
      if (bonusCount > 0 && --bonusCount == 0) {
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
      if (scrollSpeed >= 0) {
         // A higher scrollSpeed means a shorter delay between steps. A scrollSpeed of 30 or more
         // gives 0, 10 gives 2, and 0 or 1 gives 5. The index is clamped to the last table entry.
         speed = swayTable[Math.min(swayTable.length - 1, scrollSpeed >> 1)];
      }

      if (armed) {
         if (stepDelay == 0) {
            if (++scrollPos2 >= 4) {
               scrollPos2 = 0;
            }
            // scrollPos2 cycles 0 to 3, and the bonus index advances on every second step,
            // wrapping after 20 values.
            if ((scrollPos2 & 1) == 0 && ++scrollIndex >= bonusValues.length) {
               scrollIndex = 0;
            }

            scrollSpeed = Math.max(-1, scrollSpeed - 1);
            stepDelay = speed;
         } else {
            stepDelay--;
         }
      }

      // The cooldown is held at zero rather than going negative.
      --cooldown;
      if (cooldown < 0) {
         cooldown = 0;
      }

      // This is a one-shot countdown that ends the round unsuccessfully when it hits zero.
      // closeTimer below does the same with success.
      if (closeDelay > 0 && --closeDelay == 0) {
         finishRound(false);
      }

      if (closeTimer > 0 && --closeTimer == 0) {
         finishRound(true);
      }
   }

}
