package org.peltara.math11;

/**
 * Defines an interface for adding custom functions to the parser.
 *
 */
public abstract class FormulaFunction {
    /** The name of the function. */
    public String name = "<NONE>";
    /** The number of arguments for the function. */
    public int numArgs = 0;

    /**
     * Implemented in the functions subclass to perform the function that it requires.
     *
     * @param argList The input values of the function, int the shape of an array, and the size is usually numArgs large.
     * @return The result of the function.
     */
    public abstract double function(double[] argList);
}
