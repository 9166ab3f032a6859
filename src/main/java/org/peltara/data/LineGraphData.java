package org.peltara.data;

import java.awt.Color;
import java.io.Serializable;

/**
 * Holds one series of x/y points plus how to draw it. Constructors copy the first num values of
 * each array, but the setters keep the arrays passed in.
 */
public class LineGraphData implements Serializable {
  private static final long serialVersionUID = -3620557402409035009L;
  public static final int DOT = 0;
  public static final int STAR = 1;
  public static final int X = 2;
  
  private int nData;
  private double[] depVariable;
  private double[] indVariable;
  private Color functionColor;
  private String colorName;
  /**
   * -1 is also the dot size every constructor passes when none is given.
   */
  private int dotSize = -1;
  private int markerType = DOT; // DOT, STAR or X
  private boolean connected = false;
  private int lineWidth = 1;
  private boolean [] filled;

  /**
   * One constructor of Class LineGraphData.  This constructor takes
   * the number of data points to be consider, the independent
   * variables, the dependent variable, and the color to draw the
   * line.
   */
  public LineGraphData(int num, double[] indep, double[] dep, Color color) {
    // Defaults: dot size -1, lines connected, width 1, DOT markers; filled stays null until
    // getFilled creates it.
    this(num, indep, dep, color, -1, true, 1, DOT);
  }

  /**
   * One constructor of Class LineGraphData.  This constructor takes
   * the number of data points to be consider, the independent
   * variables, the dependent variable, the color to draw the
   * line and the line weight.
   */
  public LineGraphData(int num, double[] indep, double[] dep, Color color, int thickness) {
    this(num, indep, dep, color, -1, true, thickness, DOT);
  }

  /**
   * One constructor of Class LineGraphData.  This constructor takes
   * the number of data points to be consider, the independent
   * variables, the dependent variable, the color to draw the
   * line, the size of the dot to be drawn, a boolean specifying whether
   * or not to draw lines, the weight of the line, and the marker type.
   * (The marker type can be one of DOT, STAR, and X.)
   */
  public LineGraphData(int num, double[] indep, double[] dep, Color color, int dotSize, boolean connected, int weight, int type) {
    // Both arrays must hold at least num values, or an ArrayIndexOutOfBoundsException is thrown;
    // extra values are dropped. A negative num fails on array creation.
    this.nData = num;
    depVariable = new double[num];
    indVariable = new double[num];
    for (int i = 0; i < num; i++) {
      depVariable[i] = dep[i];
      indVariable[i] = indep[i];
    }
    this.functionColor = color;
    this.dotSize = dotSize;
    this.connected = connected;
    this.lineWidth = weight;
    this.markerType = type;
  }

  /**
   * One constructor of Class LineGraphData.  This constructor takes
   * the number of data points to be consider, the independent
   * variables, the dependent variable, the color to draw the
   * line, the size of the dot to be drawn, a boolean specifying whether
   * or not to draw lines, the weight of the line, and which dots are
   * filled.  The marker type is DOT.
   */
  public LineGraphData(int num, double[] indep, double[] dep, Color color, int dotSize, boolean connected, int weight, boolean [] filled) {
    this(num, indep, dep, color, dotSize, connected, weight, filled, DOT);
  }

  /**
   * One constructor of Class LineGraphData.  This constructor takes
   * the number of data points to be consider, the independent
   * variables, the dependent variable, the color to draw the
   * line, the size of the dot to be drawn, a boolean specifying whether
   * or not to draw lines, the weight of the line, which dots are filled,
   * and the marker type.  (The marker type can be one of DOT, STAR, and X.)
   */
  public LineGraphData(int num, double[] indep, double[] dep, Color color,
      int dotSize, boolean connected, int weight, boolean [] filled, int type) {
    // Runs the copying constructor first, then keeps the given filled array itself rather than a
    // copy.
    this(num, indep, dep, color, dotSize, connected, weight, type);
    this.filled = filled;
  }

  /**
   * A constructor of Class LineGraphData.  This constructor takes
   * the number of data points to be consider, the independent
   * variables and the dependent variable, using the defaults of
   * the other constructors for everything else.
   */
  public LineGraphData(int num, double[] indep, double[] dep) {
    // Same defaults as the four-argument constructor, with red as the line color.
    this(num, indep, dep, Color.red, -1, true, 1, DOT);
  }

  /**
   * This method returns the number of data points being considered by the
   * Class LineGraphData.
   */
  public int getNData() { return nData; }

  /**
   * This method resets the independent and dependent variables that
   * are used by the class.  Both arrays must have the same dimension.
   */
  public void setData(double[] indVar, double[] depVar) {
    // Arrays of unequal length are reported on both output streams and ignored, leaving the old
    // data in place with no exception thrown.
    if (indVar.length != depVar.length) {
      final String s = "ERROR:  You attempted to set data with unequal number of domain and range values.";
      System.err.println(s);
      System.out.println(s);
      return;
    }

    nData = indVar.length;
    // Unlike the constructors, the arrays are kept as given, so later edits by the caller show up
    // in this series.
    this.indVariable = indVar;
    this.depVariable = depVar;
  }

  /**
   * This method returns the independent variable used by the class.
   */
  public double[] getIndVariable() { return indVariable; }

  /**
   * This method returns the dependent variable used by the class.
   */
  public double[] getDepVariable() { return depVariable; }

  /**
   * This method resets the independent variable that is used by
   * the class.  The new number of data being considered will be
   * set to the dimension of the given array.
   */
  public void setIndVariable(double[] indVar) {
    // Only the independent array sets nData; setDepVariable leaves it alone, so the two arrays can
    // end up with different lengths.
    indVariable = indVar;
    nData = indVariable.length;
  }

  /**
   * This method resets the dependent variable that is used by
   * the class.
   */
  public void setDepVariable(double[] dep) { depVariable = dep; }

  /**
   * This method returns the boolean indicating whether or not lines
   * will be connected between data points.
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * This method resets whether or not lines will be connected
   * between the individual data points.
   */
  public void setConnected(boolean b) {
    connected = b;
  }

  /**
   * This method returns the boolean array indicating whether a point
   * is to be taken as filled (true) or open (false).
   */
  public boolean[] getFilled() {
    // Created on first use, all true and sized to the current independent array, then kept; a
    // later data change does not resize it.
    if (filled == null) {
      filled = new boolean[indVariable.length];
      for (int i = 0; i < filled.length; i++) {
        filled[i] = true;
      }
    }
    return filled;
  }

  /**
   * This method sets the boolean for the value "filled" or "open".
   */
  public void setFilled(boolean bool, int n) {
    // The filled array must already exist, either passed to a constructor or created by getFilled,
    // and n must lie within it.
    filled[n] = bool;
  }

  /**
   * This method returns the color of the data description
   */
  public Color getColor() { return functionColor; }

  /**
   * This method sets the color of the data description
   */
  public void setColor(Color c) { functionColor = c; }

  /**
   * This method returns the name of the color used
   */
  public String getColorName() { return colorName; }

  /**
   * This method sets the name of the color used.
   */
  public void setColorName(String s) { colorName = s; }

  /**
   * This method returns the dot size.
   */
  public int getDotSize() { return dotSize; }

  /**
   * This method sets the size of the drawn dot.
   */
  public void setDotSize(int n) { dotSize = n; }

  /**
   * This method returns the line width over which the data description is
   * drawn.
   */
  public int getLineWidth() { return lineWidth; }

  /**
   * This method sets the line width over which the data description is drawn.
   */
  public void setLineWidth(int n) { lineWidth = n; }

  /**
   * This method returns the marker type of the drawn dot.
   */
  public int getMarkerType() { return markerType; }

  /**
   * This method sets the marker type of the drawn dot.
   */
  public void setMarkerType(int n) { markerType = n; }
}
