/*
 * Edits and draws a fixed-length number typed on the keypad. Digit keys and the clear key change
 * an internal buffer that is held newest digit first, and each change can update the owning
 * GameCanvas's message line. getValue reads the buffer back as an int. paint draws the digits
 * inside an optional label, where a '_' marks where they go. A font must be set before
 * getPreferredWidth or paint is called.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class DigitField {
  private int left;
  private int top;
  private Font font;
  private int color;
  private String label;
  private char placeholder;
  private int length;
  private char[] digits;
  private boolean notifyEnabled;
  private boolean replacePending;
  private GameCanvas owner;

  DigitField(final GameCanvas owner, final int left, final int top, final int digitCount) {
    this.owner = owner;
    this.left = left;
    this.top = top;
    this.digits = new char[digitCount];
    this.placeholder = '_';
    this.notifyEnabled = true;
    clear();
  }
  
  /**
   * Empties the field and fills every slot with the placeholder that is current at this moment;
   * paint uses the current placeholder for unused slots anyway.
   */
  private void clear() {
    this.length = 0;
    for (int i = 0; i < this.digits.length; i++) {
      this.digits[i] = this.placeholder;
    }
    this.replacePending = false;
  }
  
  final void reset() {
    clear();
    if (this.notifyEnabled) {
      this.owner.showMessage(null);
    }
  }
  
  final void notifyCleared() {
    if (this.notifyEnabled) this.owner.showMessage(null);
  }
  
  /**
   * Makes the next appended digit start a fresh number instead of extending the one shown.
   */
  final void setReplacePending() {
    this.replacePending = true;
  }
  
  final void setFont(final Font font) {
    this.font = font;
  }
  
  final void setPlaceholder(final char placeholder) {
    this.placeholder = placeholder;
  }
  
  final void setNotifyEnabled(final boolean notifyEnabled) {
    this.notifyEnabled = notifyEnabled;
  }
  
  /**
   * Each digit takes the width of '0' plus 2 pixels, matching paint, and the label adds its own
   * width minus the '_' it replaces; e.g. a 6-pixel '0' and 3 digits need 24 pixels for the
   * digits.
   */
  final int getPreferredWidth() {
    int labelWidth = 0;
    if (this.label != null) {
      labelWidth = this.font.stringWidth(this.label) - this.font.charWidth('_');
    }
    return (this.font.charWidth('0') + 2) * this.digits.length + labelWidth;
  }
  
  final void setPosition(final int left, final int top) {
    this.left = left;
    this.top = top;
  }
  
  final void setColor(final int color) {
    this.color = color;
  }
  
  // The '_' in the label marks where the digits are drawn
  final void setLabelId(final int id) {
    this.label = StringTable.getFormatted(id, "_");
  }
  
  final boolean handleKey(final int keyCode) {
    // Only codes 1 to 255 are treated as characters, so negative game-key codes never reach
    // isDigit; true means the key was consumed.
    if (keyCode > 0 && keyCode < 256 && Character.isDigit((char)keyCode)) {
      this.appendDigit((char)keyCode);
      this.notifyValueChanged();
      return true;
    } else if (keyCode == -8) {
      // -8 is the clear key
      this.deleteDigit();
      this.notifyValueChanged();
      return true;
    } else return false;
  }
  
  private void notifyValueChanged() {
    // An empty field clears the message; otherwise string 120 of the table is shown.
    if (this.notifyEnabled) this.owner.showMessage((this.length == 0) ? null : StringTable.getString(120));
  }
  
  // Digits are stored newest first
  final void appendDigit(final char newDigit) {
    if (this.replacePending) {
      this.replacePending = false;
      this.clear();
    }
    // A full field restarts on the next digit instead of rejecting it: with 3 slots holding 1, 2,
    // 3, typing 4 leaves only 4.
    if (this.length == this.digits.length) {
      this.clear();
    }
    // Shifts slots 0..length-1 up by one and puts the new digit in slot 0; writing slot length is
    // in range because the full case was cleared above.
    for (int i = this.length; i >= 0; i--) {
      if (i == 0) {
        this.digits[i] = newDigit;
      } else {
        this.digits[i] = this.digits[i - 1];
      }
    }
    ++this.length;
  }
  
  /**
   * Removes the newest digit, in slot 0, by shifting the older ones down, then refills slots from
   * length onward with the placeholder; on an empty field this only resets every slot.
   */
  private void deleteDigit() {
    if (this.length > 0) {
      --this.length;
    }
    for (int i = 0; i < this.digits.length; i++) {
      if (i >= this.length) {
        this.digits[i] = this.placeholder;
      } else {
        this.digits[i] = this.digits[i + 1];
      }
    }
  }
  
  /**
   * Slot i is weighted by 10^i because slot 0 holds the newest, lowest digit; typing 4 then 2
   * stores {'2','4'} and gives 2 + 4*10 = 42.
   */
  final int getValue() {
    int factor = 1;
    int value = 0;
    for (int i = 0; i < this.digits.length; i++) {
      if (i >= this.length) {
        value += 0;
      } else {
        value += factor * Character.digit(this.digits[i], 10);
      }
      factor *= 10;
    }
    return value;
  }
  
  /**
   * Returns the buffer itself, newest digit first, with unused slots holding placeholders.
   */
  final char[] getDigits() {
    return this.digits;
  }
  
  final void paint(final Graphics graphics) {
    graphics.setColor(this.color);
    graphics.setFont(this.font);
    int left = this.left;
    final int baseline = this.top;
    String text;
    if ((text = this.label) == null) {
      text = "_";
    }
    final int digitAdvance = this.font.charWidth('0') + 2;
    // At each '_' in the label, all slots are drawn from highest to lowest, so unused placeholders
    // come first on the left and the digits then read in typed order.
    for (int i = 0; i < text.length(); i++) {
      final char ch;
      if ((ch = text.charAt(i)) == '_') {
        // Adds a 2-pixel gap when the digits follow label text.
        if (left != this.left) {
          left += 2;
        }
        for (int j = this.digits.length - 1; j >= 0; j--) {
          char digit;
          if (j >= this.length) {
            digit = this.placeholder;
          } else {
            digit = this.digits[j];
          }
          // Anchor 36 is Graphics.BOTTOM | LEFT, so the stored top is used as the bottom edge of
          // the characters.
          graphics.drawChar(digit, left, baseline, 36);
          left += digitAdvance;
        }
      } else {
        graphics.drawChar(ch, left, baseline, 36);
        left += this.font.charWidth(ch);
      }
    }
  }
  
  final boolean isFull() {
    if (this.length == this.digits.length) {
      return true;
    }
    return false;
  }
}
