package org.peltara.gui11;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.peltara.math11.DecimalsException;
import org.peltara.math11.Fraction;
import org.peltara.math11.LongFraction;
import org.peltara.math11.SMath;
import org.peltara.util11.StrLib;

/**
 * NumInput is a text field used to input numbers.
 */
public class NumInput extends TextField implements KeyListener, FocusListener {

  private static int DELKEY = 127;
  private static int BSKEY = 8;

  //Types that can be inputted
  public static int INTEGER = 1;
  public static int POSINTEGER = 2;
  public static int NEGINTEGER = 3;
  public static int DOUBLE = 4;
  public static int POSDOUBLE = 5;
  public static int NEGDOUBLE = 6;
  public static int FRACTION = 7;
  public static int MIXED_NUMBER = 8;

  /**
   * Used as the ActionEvent id fired when Tab is pressed.
   */
  public static int INPUT_EVENT = -100;

  private NumInput next; //next in the list of fields

  // Previous in the list of fields
  private NumInput prev;

  // Type of fields
  private int type;

  // Error messages
  public static String NUMEMPTY = "You cannot have any blank values.";
  public static String NUMDECIMAL = "There cannot be decimal points for integer values.";
  public static String NUMFRAC = "Cannot convert decimal to a fraction";

  /**
   * Simple constructor for the NumInput.
   */
  public NumInput(String v, int cols, int type, NumInput n) {
    // All other constructors end up here, where the field registers itself for its own key and
    // focus events.
    super(v, cols);
    this.addFocusListener(this);
    this.type = type;
    next = n;
    this.addKeyListener(this);
    // Tab and Shift+Tab must reach keyPressed rather than the default focus traversal.
    this.setFocusTraversalKeysEnabled(false);
  }

  /**
   * Simple constructor for the NumInput.
   */
  public NumInput(String v, int cols, int t) {
    this(v, cols, t, null);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput.
   */
  public NumInput(int cols, int type, NumInput n) {
    this("", cols, type, n);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput.
   */
  public NumInput(int cols, int type) {
    this("", cols, type, null);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput of type DOUBLE.
   */
  public NumInput(String v, int cols, NumInput n) {
    this(v, cols, DOUBLE, n);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput of type DOUBLE.
   */
  public NumInput(String v, int cols) {
    this(v, cols, DOUBLE, null);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput of type DOUBLE.
   */
  public NumInput(String v, NumInput n) {
    // The column count is the length of the initial text.
    this(v, v.length(), DOUBLE, n);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput of type DOUBLE.
   */
  public NumInput(int cols, NumInput n) {
    this("", cols, DOUBLE, n);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput of type DOUBLE.
   */
  public NumInput(String v) {
    this(v, v.length(), DOUBLE, null);
    this.addFocusListener(this);
  }

  /**
   * Simple constructor for the NumInput of type DOUBLE.
   */
  public NumInput(int cols) {
    this("", cols, DOUBLE, null);
    this.addFocusListener(this);
  }

  /**
   * Sets the next NumInput.
   */
  public void setNext(NumInput n) {
    next = n;
  }

  /**
   * Sets the previous NumInput.
   */
  public void setPrev(NumInput p) {
    prev = p;
  }

  /**
   * Sets the type of the NumInput.
   */
  public void setType(int t) {
    type = t;
  }

  /**
   * Gets the type of the NumInput.
   */
  public int getType() {

    // Return the type of the NumInput.

    return type;
  }

  /**
   * Gets the double from the NumInput.
   */
  public double getDouble() throws NumberFormatException {
    // Strip spaces from the input
    setText(StrLib.stripSpaces(getText()));
    // The stripped text is written back into the field. Empty input throws with NUMEMPTY; any
    // other text that is not a valid double fails in the parse below.
    if (getText().length() == 0) {
      throw new NumberFormatException(NUMEMPTY);
    }

    return (new Double(getText())).doubleValue();

  }

  /**
   * Gets the int from the NumInput.
   */
  public int getInt() throws NumberFormatException {
    // Strip spaces from the input
    this.setText(StrLib.stripSpaces(this.getText()));
    String str = StrLib.stripSpaces(this.getText());
    str.trim();

    // Takes care of the leading + sign
    if (str.length() > 0 && str.charAt(0) == '+') {
      str = str.substring(1);
    }

    // Any decimal point is rejected with NUMDECIMAL before parsing.
    if (str.indexOf('.') != -1) {
      throw new NumberFormatException(NUMDECIMAL);
    }

    return (new Integer(getText())).intValue();

  }

  /**
   * Gets the int from the NumInput with NO error-checking (filtering).
   */
  public int getIntNoFilter() throws NumberFormatException {
    // Strip spaces from the input
    this.setText(StrLib.stripSpaces(this.getText()));
    String str = StrLib.stripSpaces(this.getText());
    str.trim();

    // Takes care of the leading + sign
    if (str.length() > 0 && str.charAt(0) == '+') {
      str = str.substring(1);
    }

    // The text is written back without a leading '+' before parsing; a decimal point here fails
    // only through the Integer parse.
    this.setText(str);

    return (new Integer(getText())).intValue();

  }

  /**
   * Gets the Fraction from the NumInput.
   */
  public Fraction getFraction() throws NumberFormatException {
    // Strip spaces from the input
    this.setText(StrLib.stripSpaces(this.getText()));
    String str = StrLib.stripSpaces(this.getText());
    str.trim();

    // If the NumInput does not have a slash, then convert the double
    // to a fraction.
    if (str.indexOf('/') == -1) {

      double value;
      // Without a slash, the text is read as a decimal and converted; a failed conversion becomes
      // NUMFRAC.
      try {
        value = (new Double(str)).doubleValue();
      } catch (NumberFormatException ex) {
        throw ex;
      }

      LongFraction temp = new LongFraction(0, 0);
      try {
        temp = SMath.convert_to_fraction(value, 0);
      }
      catch (DecimalsException ex) {
        throw new NumberFormatException(NUMFRAC);
      }

      // The long parts are narrowed to int, so values outside int range wrap.
      return new Fraction((int) (temp.returnNumerator()), (int) (temp.returnDenominator()));
    }

    // Return the fraction itself.
    return new Fraction(str);
  }

  /**
   * Moves the caret to the end of the text when the focus
   * is lost on the field.
   */
  public void focusLost(FocusEvent evt) {

    try {
      // Any exception from moving the caret is ignored.
      setCaretPosition(getText().length());
    }
    catch (Exception e) {
      return;
    }

  }

  /**
   * Selects the inputted text when the focus is gained on the field.
   */
  public void focusGained(FocusEvent evt) {

    // Selecting all lets new typing replace the old value.
    selectAll();

  }

  /**
   * The keyPressed event will handle the special cases for the TAB
   * and Enter keys.
   */
  public void keyPressed(KeyEvent ke) {
    // Check if the Tab key or Return has been pressed.
    if (ke.getKeyCode() == KeyEvent.VK_TAB || ke.getKeyCode() == KeyEvent.VK_ENTER) {

      // Fire an input action event on Tab.
      if (ke.getKeyCode() == KeyEvent.VK_TAB) {
        // Action listeners get an event with id INPUT_EVENT. Enter fires nothing here.
        processActionEvent(new ActionEvent(this, INPUT_EVENT, ""));
      }

      // With Shift held, move focus to the previous field,
      // or to the next one if there is no previous field.
      if (ke.isShiftDown()) {
        if (prev != null) {
          prev.requestFocus();
        } else if (next != null) {
          next.requestFocus();
        }
      } else if (next != null) {
        // Without Shift, focus moves to the next field.
        next.requestFocus();
      }
    }
  }

  public void keyReleased(KeyEvent ke) {
  }

  public void keyTyped(KeyEvent ke) {
  }

}
