package org.peltara.math11;

import java.io.Serializable;

/**
 * Public class and interface to parsing and evaluating formulas with a parser and a tree built of polish notation, and turned into an array.
 *
 */
public class Formula implements Serializable {
    /**
     * A fixed serial version lets instances serialized earlier still be read after compatible
     * edits. Changing it makes those streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7539970643469645124L;

    /**
     * DEBUG is a compile-time constant, so code guarded by it is left out of the compiled classes
     * while it is false.
     */
    public static final boolean DEBUG = false;

    //number of decimal digits in intermediate calculations
    public static final int DEFAULT_INTERNAL_PRECISION = 50;
    //standard rounded result for answers
    public static final int DEFAULT_RESULT_PRECISION = 16;

    /**
     * The message constants are public and final, so their text is copied into classes that use
     * them, and edits need those classes recompiled.
     */
    public static final String DIVIDE_BY_ZERO =
        "Your function divides by zero at one or more of the points in the domain.";

    public static final String IMAGINARY_RESULT =
        "The evaluation of your function is an imaginary result at one or more" +
        " points in the domain.";

    public static final String MISSING_TREE =
        "The formula cannot be evaluated, because the tree is missing.";

    public static final String NEGATIVE_FACTORIAL =
        "Your function attempts to evaluate a negative factorial, " +
        "an undefined value, at one or more points in the domain.";

    public static final String NEGATIVE_LOG =
        "Your function attempts to evaluate the log of 0 or a negative number," +
        " an undefined value, at one or more points in the domain.";

    public static final String NEGATIVE_SQUARE_ROOT =
        "Your function attempts to evaluate the square root of a negative number," +
        " an undefined value, at one or more points in the domain.";

    public static final String INFINITE_FUNCTION =
        "Your function evaluates to infinity at one or more points in the domain.";

    public static final String ACCEPTABLE_FUNCTION =
        "The function is defined within the given domain.";

    /**
     * The parser writes each parsed formula into the evaluator passed to it, so both must exist
     * before setFormula runs. Every constructor creates them first.
     */
    private FormulaParser parser;
    private FormulaEvaluator evaluator;

    /**
     * Constructor that declares the parser and evaluator, and sets the Main Variable to "x".
     *
     */
    public Formula() {
        parser = new FormulaParser();
        evaluator = new FormulaEvaluator();
        setMainVariable("x");
    }

    /**
     * Constructor that declares the parser and evaluator. Sets the formula and Main Variable and
     * catches FormulaParseException.
     *
     */
    public Formula(String formula, double newbase) {
        // Unlike the other formula constructors, this one does not throw. A parse error is printed
        // to standard output, and the setMainVariable call after setFormula is skipped.
        try {
            parser = new FormulaParser();
            evaluator = new FormulaEvaluator();
            setFormula(formula);
            setMainVariable("x");
        } catch (FormulaParseException fpe) {
            System.out.println("Error parsing formula: " + fpe.getMessage());
        }
    }

    /**
     * Constructor that declares the parser and evaluator. Sets the formula and Main Variable and
     * throws a FormulaParseException.
     *
     */
    public Formula(String formula) throws FormulaParseException {
        parser = new FormulaParser();
        evaluator = new FormulaEvaluator();
        setFormula(formula);
        setMainVariable("x");
    }

    /**
     * Constructor that declares the parser and evaluator. Sets the formula and Main Variable and
     * throws a FormulaParseException.
     *
     */
    public Formula(String formula, String mainVar) throws FormulaParseException {
        // this(formula) has already set "x"; this line replaces it with mainVar.
        this(formula);
        setMainVariable(mainVar);
    }

    /**
     * Constructor that declares the parser and evaluator. Allows Flagging. Sets the formula and Main Variable and
     * throws a FormulaParseException.
     *
     */
    public Formula(String formula, boolean enableFlags) throws FormulaParseException {
        parser = new FormulaParser();
        evaluator = new FormulaEvaluator();
        // Flagging has to be set before setFormula because parsing happens only there. Changing it
        // later through setEnableFlagging does not reparse the current formula.
        parser.setEnableFlagging(enableFlags);
        setFormula(formula);
        setMainVariable("x");
    }

    /**
     * Constructor that declares the parser and evaluator. Allows Flagging. Sets the formula and Main Variable and
     * throws a FormulaParseException.
     *
     */
    public Formula(String formula, String mainVar, boolean enableFlags) throws FormulaParseException {
        parser = new FormulaParser();
        evaluator = new FormulaEvaluator();
        parser.setEnableFlagging(enableFlags);
        setFormula(formula);
        setMainVariable(mainVar);
    }

    /**
     * Constructor that declares the parser and evaluator. Sets whether variables are one letter long. Sets the formula and
     * throws a FormulaParseException.
     *
     */
    public Formula(boolean singleLetterVars, String formula) throws FormulaParseException {
        // This constructor sets no main variable, unlike the ones that take a mainVar or a plain
        // formula string.
        parser = new FormulaParser();
        // As with flagging, the single-letter setting only affects parses that happen after it, so
        // it precedes setFormula.
        parser.setSingleLetterVars(singleLetterVars);
        evaluator = new FormulaEvaluator();
        setFormula(formula);
    }

    /**
     * Constructor that declares the parser and evaluator. Sets whether variables are one letter long. Sets the formula and Main Variable and
     * throws a FormulaParseException.
     *
     */
    public Formula(boolean singleLetterVars, String formula, String mainVar) throws FormulaParseException {
        parser = new FormulaParser();
        parser.setSingleLetterVars(singleLetterVars);
        evaluator = new FormulaEvaluator();
        setFormula(formula);
        setMainVariable(mainVar);
    }

    /**
     * Constructor that declares the parser and evaluator. It sets one letter variables and flagging. Sets the formula and Main Variable and
     * throws a FormulaParseException.
     *
     */
    public Formula(boolean singleLetterVars, String formula, String mainVar, boolean enableFlags)
            throws FormulaParseException {
        parser = new FormulaParser();
        parser.setSingleLetterVars(singleLetterVars);
        parser.setEnableFlagging(enableFlags);
        evaluator = new FormulaEvaluator();
        setFormula(formula);
        setMainVariable(mainVar);
    }

    /**
     * Constructor that declares the parser and evaluator. It loads the given FormulaTreeNode
     * and evaluates it, which may throw a FormulaEvaluationException.
     *
     */
    public Formula(FormulaTreeNode rootNode) throws FormulaEvaluationException {
        parser = new FormulaParser();
        evaluator = new FormulaEvaluator();

        // The given tree is loaded and evaluated at once, so an evaluation error is thrown from
        // the constructor. The parser is created, but nothing is parsed.
        evaluator.loadTree(rootNode);
        evaluator.evaluate();
    }

    /**
     * Sets the formula. Throws FormulaParseException.
     *
     */
    public void setFormula(String formula) throws FormulaParseException {
        // The parser hands its result to this object's evaluator. Custom functions, flagging and
        // the single-letter setting must be in place before this call to take effect on this
        // formula.
        parser.parseFormula(formula, evaluator);
    }

    /**
     * Turns flagging on or off.
     *
     */
    public void setEnableFlagging(boolean enable) {
        // Just as in the constructors, the formula already parsed is not reparsed.
        parser.setEnableFlagging(enable);
    }

    /**
     * Returns if flagging is on.
     *
     */
    public boolean getEnableFlagging() {
        return parser.getEnableFlagging();
    }

    /**
     * Turns optimizing the formula on or off.
     *
     */
    public void setEnableOptimization(boolean enable) {
        // Optimization is an evaluator setting, not a parser one, unlike flagging and
        // single-letter names.
        evaluator.setDoOpt(enable);
    }

    /**
     * Returns if the Optimzation is on or off.
     *
     */
    public boolean getEnableOptimization() {
        return evaluator.getDoOpt();
    }

    /**
     * Sets the symbol for flagging.
     *
     */
    public void setFlagChar(char sym) {
        parser.setFlagChar(sym);
    }

    /**
     * Returns the symbol for flagging that is currently used.
     *
     */
    public char getFlagChar() {
        return parser.getFlagChar();
    }

    /**
     * Adds a customFunction to the functions that can be used in the formula.
     *
     */
    public void addCustomFunction(FormulaFunction func) {
        // Custom functions go to the parser, so they only affect formulas parsed after this call.
        parser.addCustomFunction(func);
    }

    /**
     * Adds customFunctions to the functions that can be used in the formula.
     *
     */
    public void addCustomFunctions(FormulaFunction[] funcList) {
        // Functions are added in array order. A null array throws NullPointerException before any
        // function is added.
        for (int i = 0; i < funcList.length; i++) {
            parser.addCustomFunction(funcList[i]);
        }
    }

    /**
     * Removes a customFunction from the functions that can be used in the formula.
     *
     */
    public void removeCustomFunction(FormulaFunction function) {
        parser.removeCustomFunction(function);
    }

    /**
     * Removes all customFunctions from the functions that can be used in the formula.
     *
     */
    public void removeAllCustomFunctions() {
        parser.removeAllCustomFunctions();
    }

    /**
     * Sets the Main Variable.
     *
     */
    public void setMainVariable(String var) {
        evaluator.setMainVariable(var);
    }

    /**
     * Idendical to Set Main Variable.
     *
     */
    public void setIndepVariable(String var) {
        // This has the same effect as setMainVariable; both names set one value.
        setMainVariable(var);
    }

    /**
     * Gets the Main Variable.
     *
     */
    public String getMainVariable() {
        return evaluator.getMainVariable();
    }

    /**
     * Set the value of a non-main variable, such as \u201cscale\u201d: setVariable("scale", 7.3)
     * @param var The name of the variable you want to set, by string.
     * @param value The value to set the variable.
     */
    public void setVariable(String var, double value) {
        evaluator.setVariable(var, value);
    }

    /**
     *
     * @param var The name of the variable you want to set, by string.
     * @param value The value to set the variable.
     * @param index The location of the variable in the tree (number of nodes from the root).
     */
    public void setVariable(String var, double value, int index) {
        evaluator.setVariable(var, value, index);
    }

    /**
     * Returns the value of the variable by name.
     *
     */
    public double getVariable(String var) {
        return evaluator.getVariable(var);
    }

    /**
     * Returns if the requested variable is defined in the formula.
     *
     */
    public boolean variableExists(String var) {
        return evaluator.variableExists(var);
    }

    /**
     * Returns a list of Variable Identifers.
     *
     */
    public int[] getVarList() {
        return evaluator.getVarList();
    }

    /**
     * Gets the Symbol Table for the formula.
     *
     */
    public String[] getSymbolTable() {
        return evaluator.getSymbolTable();
    }

    /**
     * Returns a list of the Constant Identifers.
     *
     */
    public int[] getConstList() {
        return evaluator.getConstList();
    }

    /**
     * Returns if a number, denoted at the a certain index, is in an exponent.
     *
     */
    public boolean isInExponent(int index) throws FormulaGenericException {
        return evaluator.isInExponent(index);
    }

    /**
     * Evaluates the formula, with variables already set.
     *
     * @return The answer result. Not DEFAULT_RESULT_PRECISION connected.
     */
    public double evaluate() throws FormulaEvaluationException {
        return evaluator.evaluate();
    }

    /**
     * Evaluates the formula given x. Therefore variable Main Variable is sought and x substituted in that spot.
     *
     * @param x The value for the main variable for the equation.
     * @return The answer result. Not DEFAULT_RESULT_PRECISION connected.
     */
    public double evaluate(double x) throws FormulaEvaluationException {
        return evaluator.evaluateAt(x);
    }

    /**
     * Evaluates the formula given x and throws a FormulaEvaluationException. Therefore variable Main Variable is sought and x substituted in that spot.
     *
     * @param x The value for the main variable for the equation.
     * @return The answer result. Not DEFAULT_RESULT_PRECISION connected.
     */
    public double valueAt(double x) throws FormulaEvaluationException {
        return (evaluate(x));
    }

    /**
     * Evaluates the formula given x. Therefore variable Main Variable is sought and x substituted in that spot.
     * NOTE: Do not throw a exception, rather return NaN.
     *
     * @param x The value for the main variable for the equation.
     * @return The answer result. If Nan it shows an exception occurred. Not DEFAULT_RESULT_PRECISION connected.
     */
    public double valueAt2(double x) {
        try {
            // NaN stands for failure here. Test the result with Double.isNaN, since NaN compares
            // unequal to everything, itself included.
            return (valueAt(x));
        } catch (FormulaEvaluationException fee) {
            return Double.NaN;
        }
    }

    /**
     * Returns the expression's value at each of a range of values for the main variable
     *
     * @param start         The starting x
     * @param stop          The ending x
     * @param increment     The change at which x is incremented
     * @return              An array of the result of each evaluation. Not DEFAULT_RESULT_PRECISION connected.
     * @throws FormulaEvaluationException
     */
    public double[] evaluateRange(double start, double stop, double increment) throws FormulaEvaluationException {
        return evaluator.evaluateRange(start, stop, increment, true);
    }

    /**
     * Returns the expression's value at each of a range of values for the main variable.
     * NOTE: Does not throw an exception; an empty array is returned if one occurs.
     *
     * @param start         The starting x
     * @param stop          The ending x
     * @param increment     The change at which x is incremented
     * @return              An array of the result of each evaluation. Not DEFAULT_RESULT_PRECISION connected.
     */
    public double[] evaluateRange2(double start, double stop, double increment) {
        double[] resultArray = new double[0];
        try {
            // On failure the zero-length array created above is returned, so check the length
            // before indexing.
            resultArray = evaluator.evaluateRange(start, stop, increment, false);
        } catch (FormulaEvaluationException fee) {
        }
        return resultArray;
    }

    /**
     * Evaluates a list of x, but in the shape of an array.
     *
     * @param values The array of values to evaluate.
     * @return An array of results. Not DEFAULT_RESULT_PRECISION connected.
     * @throws FormulaEvaluationException
     */
    public double[] evaluateList(double[] values) throws FormulaEvaluationException {
        return evaluator.evaluateList(values, true);
    }

    /**
     * Evaluates a list of x, but in the shape of an array.
     * NOTE: Does not throw an exception; a one-element array is returned if one occurs.
     *
     * @param values The array of values to evaluate.
     * @return An array of results. Not DEFAULT_RESULT_PRECISION connected.
     */
    public double[] evaluateList2(double[] values) {
        double[] resultArray = new double[1];
        try {
            // On failure the one-element array created above is returned, and its only entry is
            // 0.0, Java's default for a new double array.
            resultArray = evaluator.evaluateList(values, false);
        } catch (FormulaEvaluationException fee) {
        }
        return resultArray;
    }

    /**
     * Integrates the graph of the function, given formula, a range, and a step size.
     *
     * @param xStart The x to start the graph.
     * @param xEnd The x to stop the graph.
     * @param stepSize The change at which x is increased each iteration.
     * @return A result of integrate. Not DEFAULT_RESULT_PRECISION connected.
     * @throws FormulaEvaluationException
     */
    public double integrate(double xStart, double xEnd, double stepSize) throws FormulaEvaluationException {
        return evaluator.integrate(xStart, xEnd, stepSize);
    }

    /**
     * Evaluates the variables, but does not return the evaluation. It is used mainly for intermediates.
     *
     */
    public void evaluateVariables() {
        evaluator.evaluateVariables();
    }

    /**
     * Prints the tree associated with the formula.
     * @param printInfix if formula should be printed in infix.
     */
    public void printTree(boolean printInfix) {
        evaluator.printTree(printInfix);
    }

    /**
     * Prints the table of symbols and their values.
     *
     */
    public void dumpSymbolTable() {
        evaluator.dumpSymbolTable();
    }

    /**
     * Returns the original formula string in an array of strings.
     *
     */
    public String[] formulaToStrings() {
        return evaluator.formulaToStrings();
    }

    /**
     * Returns the original formula as a String.
     *
     */
    public String toString() {
        return evaluator.toOriginalString();
    }

    /**
     * Returns the number of nodes in the tree.
     *
     */
    public int getNumNodes() {
        return evaluator.getNumNodes();
    }

    /**
     * Prints data about the current state of the formula.
     *
     */
    public void dumpState() {
        parser.dumpState();
        evaluator.dumpState();
    }

    /**
     * Returns the root node of the tree.
     *
     */
    public FormulaTreeNode getRootNode() {
        return evaluator.getRootNode();
    }

    /**
     * Returns the node of the specified index.
     *
     * @param index The index at which the node is.
     * @return The node of the specified index.
     */
    public FormulaTreeNode getNode(int index) {
        return evaluator.getNode(index);
    }

    /**
     * Returns the derivative of the function at x, approximated by a forward difference.
     *
     * @param x The point at which to take the derivative.
     * @param dx The step used for the difference.
     * @return The derivative of the function.
     */
    public double derivative(double x, double dx) throws FormulaEvaluationException {
        // This is a forward difference, with an error of order dx. For x^2 at x = 3 with dx =
        // 0.0001, (9.00060001 - 9) / 0.0001 = 6.0001, against an exact 6. A dx of 0 gives zero
        // over zero where the function is finite, which yields NaN in double arithmetic rather
        // than an exception.
        return (evaluate(x + dx) - evaluate(x)) / dx;
    }

    /**
     * Returns the derivative of the function at x, using a step of .0001.
     *
     * @return The derivative of the function.
     */
    public double derivative(double x) throws FormulaEvaluationException {
        // With this fixed step the forward difference is off by about half the second derivative
        // times 0.0001. For x^2 that error is 0.0001 at any x.
        return derivative(x, .0001);
    }

    /**
     * Turns on and off one-letter variable names.
     *
     */
    public void setSingleLetterVars(boolean TorF) {
        // Setting this after construction affects only the next setFormula; the current formula
        // stays as parsed.
        parser.setSingleLetterVars(TorF);
    }

    /**
     * Returns if the variables must be one letter.
     *
     */
    public boolean getSingleLetterVars() {
        return parser.isSingleLetterVars();
    }

    /**
     * Shows if the Independent Variable is used.
     *
     */
    public boolean isIndepVarUsed() {
        return evaluator.isIndepVarUsed();
    }

    /**
     * Shows if a negative base is used.
     *
     */
    public boolean isNegativeBase() {
        return evaluator.isNegativeBase();
    }

    /**
     * Fold unary minus.
     * @param folding true to fold, false to not fold
     */
    public void foldUnaryMinus(boolean folding) {
        evaluator.foldUnaryMinus(folding);
    }

    /**
     * Returns whether there is an invalid fraction in this expression.
     *
     * @return              boolean whether there is an invalid fraction in this expression
     */
    public boolean isInvalidFraction() {
        return evaluator.isInvalidFraction();
    }

    /**
     * Returns whether there is an invalid fraction at the given node.
     *
     * @param index         The index of the node
     * @param text          The string it is currently at
     * @return              Is there an invalid fraction?
     */
    public boolean isInvalidFraction(int index, String text) {
        return evaluator.isInvalidFraction(index, text);
    }

}
