package org.peltara.gui11;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Stack;

import org.peltara.math11.DecimalsException;
import org.peltara.math11.Formula;
import org.peltara.math11.FormulaTreeNode;
import org.peltara.math11.FormulaTreeWalker;
import org.peltara.math11.LongFraction;
import org.peltara.math11.SMath;

/**
 * Flattens a formula into text pieces, each with its own color, then draws them in one line,
 * centered in an offscreen image with the font shrunk to fit the width.
 */
public class FormulaDisplay extends Canvas implements FormulaTreeWalker {

  /**
   * Flag shared by all instances, set by the two-argument constructor.
   */
  static boolean slope = false;

  /**
   * Double buffered offscreen image.
   */
  private Image buffer;

  /**
   * Hashtable/Stack containing colors for individual nodes.
   */
  private Hashtable colors = new Hashtable();
  /**
   * Parallel to textStack: the color at each index belongs to the text piece at the same index.
   */
  private Stack colorStack = new Stack();

  /**
   * Font with which the formula is displayed.
   */
  private Font font = null;

  /**
   * The desired size of the displayed font.
   */
  private int fontSize = 10;

  /**
   * The formula.
   */
  private Formula formula;

  /**
   * Stack used to lay out formula elements.
   */
  private Stack textStack = new Stack();

  /**
   * If true then numerical constants are presented as fractions.
   */
  private boolean useFractions = false;

  /**
   * The x and y buffer spaces around the formula within the drawing area.
   */
  private int xbuf = 5;
  private int ybuf = 5;

  /**
   * Constructor.
   *
   * @param inputFormula       the formula
   */
  public FormulaDisplay(Formula inputFormula) {
    setFormula(inputFormula);
  }

  /**
   * Constructor.
   *
   * @param inputFormula       the formula
   * @param slps               value for the shared slope flag
   */
  public FormulaDisplay(Formula inputFormula, boolean slps) {
    setFormula(inputFormula);
    slope = slps;
  }

  /**
   * Returns the font set for formula display.
   */
  public Font getFormulaFont() {
    return font;
  }

  /**
   * Returns the x buffer.
   */
  public int getXBuffer() {
    return xbuf;
  }

  /**
   * Returns the y buffer.
   */
  public int getYBuffer() {
    return ybuf;
  }

  /**
   * Updates the display canvas.
   *
   * @param g       the Graphics object
   */
  public void paint(Graphics g) {
    // createImage returns null while the canvas is not displayable, so paint retries update on
    // later calls until an image exists. After that, paint only redraws the stored image.
    if (buffer == null)
      update();
    if (buffer != null)
      g.drawImage(buffer, 0, 0, this);
  }

  /**
   * Re-paints the display canvas.
   */
  public void repaint() {
    // Paints right away on the calling thread instead of scheduling a repaint.
    paint(getGraphics());
  }

  /**
   * Sets the x and y buffers (negative values become zero).
   *
   * @param inputX       the input x-buffer
   * @param inputY       the input y-buffer
   */
  public void setBuffers(int inputX, int inputY) {
    if (inputX < 0) {
      inputX = 0;
    }
    if (inputY < 0) {
      inputY = 0;
    }
    xbuf = inputX;
    ybuf = inputY;
  }

  /**
   * Sets the formula to be displayed.
   *
   * @param inputFormula       the input Formula object
   */
  public void setFormula(Formula inputFormula) {
    // A null formula becomes an empty one, so later calls always have a formula. Colors are
    // cleared because their ids belong to the old formula.
    if (inputFormula == null) {
      formula = new Formula();
    } else {
      formula = inputFormula;
    }
    resetNodeColors();
  }

  /**
   * Sets the font with which the formula is to be displayed.
   *
   * @param theFont       the input font
   */
  public void setFormulaFont(Font theFont) {
    font = theFont;
  }

  /**
   * Controls the name of the variable against which the displayed
   * formula is to be worked.
   *
   * @param theVariable       the name of the independent variable
   */
  public void setIndependentVariable(String theVariable) {
    formula.setIndepVariable(theVariable);
  }

  /**
   * Sets the color with which to display nodes by node id.
   *
   * @param color       the input color
   * @param id          the id of the input node
   */
  public void setNodeColor(Color color, int id) {
    Integer key = new Integer(id);
    // A later call with the same id replaces the earlier color.
    colors.put(key, color);
  }

  /**
   * Gets the color with which to display nodes by node id.
   *
   * @param id       the id of the node
   */
  public Color getNodeColor(int id) {
    Integer key = new Integer(id);
    Color color = (Color) colors.get(key);
    // Nodes without a color of their own are drawn in black.
    if (color == null) {
      return Color.black;
    }
    return (color);
  }

  /**
   * Clears colors of all nodes.
   */
  public void resetNodeColors() {
    colors.clear();
  }

  /**
   * Sets whether constants are presented as fractions.
   *
   * @param uf       the boolean
   */
  public void setUseFractions(boolean uf) {
    useFractions = uf;
  }

  /**
   * Updates the display canvas.
   */
  public void update() {
    if (formula == null) {
      return;
    }
    if (buffer == null || buffer.getWidth(null) != getWidth() || buffer.getHeight(null) != getHeight()) {
      // The image is sized to the canvas, and made again when the canvas has been resized.
      buffer = createImage(getWidth(), getHeight());
    }
    if (buffer == null) {
      return;
    }
    Graphics g = buffer.getGraphics();
    if (g == null) {
      return;
    }
    g.setFont(font);
    g.setColor(Color.white);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Both stacks are emptied together so text and colors stay index-aligned for the drawing loop.
    textStack.clear();
    colorStack.clear();
    String[] stgs = formula.formulaToStrings();
    int i;
    // Index i picks both the string and the node, and the color is looked up by i as well;
    // positions without a node add nothing.
    FormulaTreeNode drawnCall = null;
    for (i = stgs.length - 1; i >= 0; i--) {
      FormulaTreeNode node = formula.getNode(i);
      if (node == null) {
        continue;
      }
      // A call of two or more arguments holds no nodes for its parentheses and commas, so the
      // outermost such call is drawn whole by visitNode at its first node, and its other nodes,
      // whose ids follow in a run, are skipped.
      FormulaTreeNode call = null;
      for (FormulaTreeNode up = node; up != null; up = up.getParent()) {
        if ((up.getType() == FormulaTreeNode.BUILT_IN_FUNCTION ||
          up.getType() == FormulaTreeNode.CUSTOM_FUNCTION) && up.getNumChildren() > 1) {
          call = up;
        }
      }
      if (call != null) {
        if (call != drawnCall) {
          visitNode(call);
          drawnCall = call;
        }
      } else if (node.getType() == FormulaTreeNode.CONST) {
        // visitNode shows a constant as a fraction when useFractions is set.
        visitNode(node);
      } else if (!stgs[i].equals("[[*]]") && node.getType() != FormulaTreeNode.PAREN) {
        displayText(stgs[i], getNodeColor(i));
      } else {
        // Show an implicit multiplication between a number and a variable
        if (formula.getNode(i + 1).getType() == FormulaTreeNode.VAR &&
          formula.getNode(i - 1).getType() == FormulaTreeNode.CONST) {
          displayText("*", getNodeColor(i));
        }
      }
    }
    // The whole line is measured as one string to choose the font size before anything is drawn.
    String displayedFormula = "";
    for (i = 0; i < textStack.size(); i++) {
      displayedFormula = displayedFormula + textStack.get(i);
    }
    FontMetrics metrics = chooseFont(displayedFormula, g);
    int fwidth = metrics.stringWidth(displayedFormula) + 2 * xbuf;
    int fheight = metrics.getMaxAscent() + metrics.getMaxDescent() + 2 * ybuf;
    // Centers the padded box. Example: canvas 200 wide, text 100 wide, xbuf 5 gives fwidth 110 and
    // xval 5 + 45 = 50, so the text spans 50 to 150.
    int xval = xbuf + (getWidth() - fwidth) / 2;
    int yval = ybuf + metrics.getMaxAscent() + (getHeight() - fheight) / 2;
    // Each piece starts where the previous one ended, so the drawn line matches the measured
    // string.
    for (i = 0; i < textStack.size(); i++) {
      String stg = (String) textStack.get(i);
      Color color = (Color) colorStack.get(i);
      g.setColor(color);
      g.drawString(stg, xval, yval);
      xval += metrics.stringWidth(stg);
    }
    g.dispose();
  }

  /**
   * Visits the nodes of the Formula structure and displays an
   * appropriate description.
   */
  public void visitNode(FormulaTreeNode node) {
    // Pushes pieces in reading order, colored by node id. In the TIMES to UMINUS and FACT cases, a
    // child gets parentheses only if it has children of its own.
    int type = node.getType();
    Color color = getNodeColor(node.getId());
    switch (type) {
      case FormulaTreeNode.PLUS:
      case FormulaTreeNode.MINUS:
        node.visitChild(this, 0);
        displayText(node.toString(), color);
        node.visitChild(this, 1);
        break;
      case FormulaTreeNode.TIMES:
      case FormulaTreeNode.DIV:
      case FormulaTreeNode.POWER:
        if (node.getChild(0).getNumChildren() == 0) {
          node.visitChild(this, 0);
        } else {
          displayText("(", color);
          node.visitChild(this, 0);
          displayText(")", color);
        }
        displayText(node.toString(), color);
        if (node.getChild(1).getNumChildren() == 0) {
          node.visitChild(this, 1);
        } else {
          displayText("(", color);
          node.visitChild(this, 1);
          displayText(")", color);
        }
        break;
      case FormulaTreeNode.UMINUS:
        displayText(node.toString(), color);
        if (node.getChild(0).getNumChildren() == 0) {
          node.visitChild(this, 0);
        } else {
          displayText("(", color);
          node.visitChild(this, 0);
          displayText(")", color);
        }
        break;
      case FormulaTreeNode.CONST: {
        String numStg = node.toString();
        if (useFractions) {
          // If the text is not a number, or the fraction conversion throws DecimalsException, the
          // plain text is shown instead.
          Double val = new Double(1.0);
          boolean success = true;
          try {
            val = new Double(node.toString());
          } catch (NumberFormatException nfe) {
            success = false;
          }
          if (success) {
            try {
              LongFraction frac = SMath.convert_to_fraction(val, 0);
              numStg = frac.toString();
            } catch (DecimalsException de) {
            }
          }
        }
        displayText(numStg, color);
        break;
      }
      case FormulaTreeNode.VAR:
        displayText(node.toString(), color);
        break;
      case FormulaTreeNode.BUILT_IN_FUNCTION:
      case FormulaTreeNode.CUSTOM_FUNCTION:
        displayText(node.toString(), color);
        displayText("(", color);
        // Arguments are separated by commas, with none after the last one.
        for (int i = 0; i < node.getNumChildren(); i++) {
          node.visitChild(this, i);
          if (i < node.getNumChildren() - 1) {
            displayText(",", color);
          }
        }
        displayText(")", color);
        break;
      case FormulaTreeNode.FACT:
        if (node.getChild(0).getNumChildren() == 0) {
          node.visitChild(this, 0);
        } else {
          displayText("(", color);
          node.visitChild(this, 0);
          displayText(")", color);
        }
        displayText(node.toString(), color);
        break;
      case FormulaTreeNode.PAREN: {
        // The typed parentheses around child 1, unless the parent draws its own, as the TIMES to
        // UMINUS and FACT cases and a one-argument call do.
        FormulaTreeNode up = node.getParent();
        boolean own = up.getType() == FormulaTreeNode.PLUS || up.getType() == FormulaTreeNode.MINUS ||
          up.getType() == FormulaTreeNode.PAREN || up.getNumChildren() > 1 &&
          (up.getType() == FormulaTreeNode.BUILT_IN_FUNCTION || up.getType() == FormulaTreeNode.CUSTOM_FUNCTION);
        if (own) {
          displayText("(", color);
        }
        node.visitChild(this, 1);
        if (own) {
          displayText(")", color);
        }
        break;
      }
      case FormulaTreeNode.E:
        displayText(node.toString(), color);
        break;
      case FormulaTreeNode.PI:
        displayText(node.toString(), color);
        break;
      // An unknown type is shown as "???" instead of throwing.
      default:
        displayText("???", color);
    }
  }

  /**
   * Returns a font that will fit the formula in the available space
   * (i.e. its width is less than that of the drawing canvas).
   *
   * @param s       the current formula representation
   * @param g       the drawing Graphics object
   */
  private FontMetrics chooseFont(String s, Graphics g) {
    // Always starts over at 28-point bold serif, whatever font was set, and drops one point at a
    // time until the text is no wider than the canvas minus 2.
    fontSize = 28;
    g.setFont(new Font("Serif", Font.BOLD, fontSize));
    FontMetrics fm = g.getFontMetrics();
    while (fm.stringWidth(s) > getSize().width - 2) {
      Font font = g.getFont();
      g.setFont(new Font(font.getName(),
        font.getStyle(),
        font.getSize() - 1));
      fm = g.getFontMetrics();
    }
    return fm;
  }

  /**
   * Displays a given String.
   *
   * @param str       the input String
   * @param c         the color with which this String is to be displayed
   */
  private void displayText(String str, Color c) {
    // A null color becomes black, so a color is pushed for every text piece and the two stacks
    // stay the same length.
    if (c == null) {
      c = Color.black;
    }
    textStack.push(str);
    colorStack.push(c);
  }
}
