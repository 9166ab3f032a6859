/*
 * Tests Formula from parsing to evaluation. It covers parse errors and the span of the bad token,
 * parser options and flagging, variables and the main variable, evaluation errors, every built-in
 * function and operator, and range, list and calculus helpers. It also covers custom functions,
 * inspecting the parse tree by node id, printed dumps, and transformations such as
 * evaluateVariables, foldUnaryMinus and optimisation.
 */
package org.peltara.math11;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class FormulaTest {

    private static final double EPS = 1e-9;

    /**
     * op 0 gives the larger of the first two arguments, and any other op multiplies the first
     * argument by op. name and numArgs are set on the anonymous instance after it is built.
     */
    private static FormulaFunction function(String name, int numArgs, final int op) {
        FormulaFunction f = new FormulaFunction() {
            public double function(double[] v) {
                return op == 0 ? Math.max(v[0], v[1]) : op * v[0];
            }
        };
        f.name = name;
        f.numArgs = numArgs;
        return f;
    }

    /**
     * fail always throws, so the closing return only satisfies the compiler.
     */
    private static FormulaParseException parseError(Formula f, String formula) {
        try {
            f.setFormula(formula);
        } catch (FormulaParseException e) {
            return e;
        }
        fail(formula + " parsed");
        return null;
    }

    private static void assertEvaluationError(Formula f, double x, String message) {
        try {
            f.evaluate(x);
            fail(f + " evaluated at " + x);
        } catch (FormulaEvaluationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void parsesWithOptionsAndReportsTheBadToken() throws Exception {
        Formula f = new Formula();
        // The reported span is 5 to 5, which is the comma in "sin(1,2)" where the extra argument
        // starts. For "3+f(x)" it is 2, the 'f'.
        FormulaParseException e = parseError(f, "sin(1,2)");
        assertEquals("Function 'sin' takes 1 parameter.", e.getMessage());
        assertEquals("sin(1,2)", e.getFormula());
        assertEquals(5, e.getStart());
        assertEquals(5, e.getEnd());
        e = parseError(f, "3+f(x)");
        assertEquals("Function 'f' is not a known function.", e.getMessage());
        assertEquals(2, e.getStart());
        assertEquals(2, e.getEnd());
        assertEquals("Right parenthesis expected.", parseError(f, "(1+2").getMessage());
        assertEquals("Left parenthesis expected after function name.", parseError(f, "sin 2").getMessage());
        // In "2exp", exp is read as a function name after an implied product, so it needs its own
        // parenthesis.
        assertEquals("Left parenthesis expected after function name.", parseError(f, "2exp").getMessage());

        // With single-letter variables on by default, "xy" is two variables. Turned off, it is one
        // variable named xy.
        f.setFormula("xy");
        assertEquals(2, f.getVarList().length);
        f.setSingleLetterVars(false);
        f.setFormula("xy");
        assertEquals(1, f.getVarList().length);
        assertTrue(f.variableExists("xy"));

        // The true turns flagging on with '_' as the flag character. Node 0 is the last token, the
        // 3, so "_3" flags it. A different flag character marks the same node, and the flag does
        // not change the value 5.
        f = new Formula("2+_3", true);
        assertTrue(f.getNode(0).isFlagged());
        f.setFlagChar('#');
        f.setFormula("2+#3");
        assertTrue(f.getNode(0).isFlagged());
        assertEquals(5.0, f.evaluate(), EPS);
    }

    @Test
    public void evaluatesWithTheMainAndNamedVariables() throws Exception {
        Formula f = new Formula("2x+1");
        assertEquals(7.0, f.evaluate(3), EPS);
        assertEquals(7.0, f.valueAt(3), EPS);
        // The second argument names t as the main variable. evaluate() with no argument uses the
        // stored values, so 2*4 + 5 = 13.
        f = new Formula("a*t+b", "t");
        f.setVariable("a", 2);
        f.setVariable("b", 5);
        f.setVariable("t", 4);
        assertEquals(13.0, f.evaluate(), EPS);
        assertEquals(2.0, f.getVariable("a"), EPS);
        // Once a is the main variable, evaluate(4) sets a to 4 while t keeps 4, giving 4*4 + 5 =
        // 21.
        f.setIndepVariable("a");
        assertEquals(4.0 * 4 + 5, f.evaluate(4), EPS);
        assertFalse(f.variableExists("q"));
    }

    @Test
    public void evaluationErrorsRaiseTheirMessages() throws Exception {
        assertEvaluationError(new Formula("1/x"), 0, Formula.DIVIDE_BY_ZERO);
        assertEvaluationError(new Formula("sqrt(x)"), -1, Formula.NEGATIVE_SQUARE_ROOT);
        assertEvaluationError(new Formula("log(x)"), 0, Formula.NEGATIVE_LOG);
        assertEvaluationError(new Formula("fac(x)"), -1, Formula.NEGATIVE_FACTORIAL);
        assertEvaluationError(new Formula("(-1)!"), 0, Formula.NEGATIVE_FACTORIAL);
        // valueAt2 returns NaN where evaluate throws.
        assertTrue(Double.isNaN(new Formula("1/x").valueAt2(0)));
        try {
            // A Formula built with no text has no tree to evaluate.
            new Formula().evaluate();
            fail();
        } catch (FormulaEvaluationException e) {
            assertEquals(Formula.MISSING_TREE, e.getMessage());
        }
    }

    @Test
    public void builtInFunctionsAndOperators() throws Exception {
        // Each row holds a formula, an x and the expected value. Rows of note: -2^2 is -4, so
        // minus binds looser than ^. 2^3^2 is 512, so ^ groups to the right. Odd roots of -8 stay
        // real. 2e is 2 times Math.E while 2e3 is 2000. 2.5! follows the Gamma route. SIN is
        // accepted in capitals. The numinteg row expects 0.3328335, not 1/3.
        Object[][] cases = {
            {"2x-3*x/4", 2.0, 2.5}, {"-2^2", 0.0, -4.0}, {"2^3^2", 0.0, 512.0}, {"2(3)", 0.0, 6.0},
            {"(-8)^(1/3)", 0.0, -2.0}, {"(-8)^(2/3)", 0.0, 4.0}, {"x^(1/3)", -8.0, -2.0},
            {"x^0.5", 9.0, 3.0}, {"x**2", 3.0, 9.0}, {"2PI", 0.0, 2 * Math.PI},
            {"3!", 0.0, 6.0}, {"x!", 4.0, 24.0}, {"(x+1)!", 2.0, 6.0}, {"2.5!", 0.0, 3.323350970447843},
            {"fac(0.5)", 0.0, 0.886226925452758}, {"fac(5)", 0.0, 120.0},
            {"e^x", 1.0, Math.E}, {"2e", 0.0, 2 * Math.E}, {"2e3", 0.0, 2000.0}, {"exp(x)", 1.0, Math.E},
            {"SIN(x)", 0.0, 0.0}, {"cos(x)+tan(x)", 0.0, 1.0}, {"sec(x)", 0.0, 1.0},
            {"csc(x)", Math.PI / 2, 1.0}, {"cot(x)", Math.PI / 4, 1.0},
            {"sinh(x)+cosh(x)-tanh(x)", 0.0, 1.0}, {"asin(x)+acos(x)+atan(x)", 0.0, Math.PI / 2},
            {"ln(x)+log(x)", Math.E, 1 + Math.log10(Math.E)}, {"floor(x)+ceil(x)", 1.5, 3.0},
            {"saw(x)", -1.25, 0.75}, {"step(x)+sign(x)", -2.0, -1.0}, {"square(x)", 1.0, 1.0},
            {"ppo(x)", -3.0, 0.0}, {"round(x)+abs(x)", -2.6, -0.4}, {"diff(x^2)", 3.0, 6.0},
            {"integ(2x)", 1.0, 1.0}, {"numinteg(t^2, t, 0, x, 0.001)", 1.0, 0.3328335}
        };
        for (Object[] c : cases) {
            assertEquals((String) c[0], (Double) c[2], new Formula((String) c[0]).evaluate((Double) c[1]), 1e-5);
        }
        // toString keeps the ! form and the capitals exactly as typed.
        assertEquals("3!", new Formula("3!").toString());
        assertEquals("(x+1)!", new Formula("(x+1)!").toString());
        assertEquals("SIN(x)", new Formula("SIN(x)").toString());
    }

    @Test
    public void evaluatesOverRangesAndLists() throws Exception {
        Formula f = new Formula("1/x");
        // Range -1 to 1 by 0.5 samples -1, -0.5, 0, 0.5 and 1, so it gives -1, -2, NaN, 2 and 1.
        // Both ends are included, and the "2" variants put NaN where the plain ones throw.
        assertArrayEquals(new double[] {-1, -2, Double.NaN, 2, 1}, f.evaluateRange2(-1, 1, 0.5), EPS);
        assertArrayEquals(new double[] {1, Double.NaN}, f.evaluateList2(new double[] {1, 0}), EPS);
        try {
            f.evaluateRange(-1, 1, 0.5);
            fail();
        } catch (FormulaEvaluationException e) {
            assertEquals(Formula.DIVIDE_BY_ZERO, e.getMessage());
        }
        try {
            f.evaluateList(new double[] {1, 0});
            fail();
        } catch (FormulaEvaluationException e) {
            assertEquals(Formula.DIVIDE_BY_ZERO, e.getMessage());
        }
        assertArrayEquals(new double[] {0.5, 0.25}, f.evaluateList(new double[] {2, 4}), EPS);
        assertArrayEquals(new double[] {1, 0.5}, f.evaluateRange(1, 2, 1), EPS);
    }

    @Test
    public void integratesAndDifferentiates() throws Exception {
        Formula f = new Formula("x^2");
        // 0.328350 is the left Riemann sum: the sum of (i/100)^2 * 0.01 for i from 0 to 99 is
        // 328350/10^6. The numinteg value 0.3328335 follows the same way with step 0.001.
        assertEquals(0.328350, f.integrate(0, 1, 0.01), 1e-6);
        // The expected values match a forward difference, where ((3+h)^2 - 9)/h = 6 + h. The
        // default h gives 6.0001 and h = 0.5 gives 6.5.
        assertEquals(6.0001, f.derivative(3), 1e-6);
        assertEquals(6.5, f.derivative(3, 0.5), EPS);
    }

    @Test
    public void customFunctionsOfAnyArgumentCount() throws Exception {
        FormulaFunction dbl = function("dbl", 1, 2);
        Formula f = new Formula();
        f.addCustomFunctions(new FormulaFunction[] {dbl, function("tri", 1, 3), function("max", 2, 0)});
        // Custom functions nest in either order: tri(dbl(1)) = dbl(tri(1)) = 6.
        f.setFormula("tri(dbl(x))");
        assertEquals(6.0, f.evaluate(1), EPS);
        assertEquals("tri(dbl(x))", f.toString());
        f.setFormula("dbl(tri(x))");
        assertEquals(6.0, f.evaluate(1), EPS);
        f.setFormula("max(x, 3)");
        assertEquals(3.0, f.evaluate(1), EPS);
        assertEquals(5.0, f.evaluate(5), EPS);
        // The integral of 2t from 0 to 1 is about 1, and max(1, 0) is 1, hence 1 + sin(1) within
        // 0.001.
        f.setFormula("numinteg(dbl(t), t, 0, x, 0.001)+sin(max(x, 0))");
        assertEquals(1 + Math.sin(1), f.evaluate(1), 0.001);
        assertEquals("Function 'max' takes 2 parameters.", parseError(f, "max(x)").getMessage());

        // Removing dbl by its object leaves tri and max registered, which is why tri(x) still
        // parses until removeAllCustomFunctions.
        f.removeCustomFunction(dbl);
        assertEquals("Function 'dbl' is not a known function.", parseError(f, "dbl(x)").getMessage());
        f.setFormula("tri(x)");
        f.removeAllCustomFunctions();
        parseError(f, "tri(x)");
    }

    @Test
    public void inspectsAParsedFormula() throws Exception {
        Formula f = new Formula("2x+1");
        // Node ids run against reading order: 1 is 0, + is 1, x is 2, the implied * is 3, 2 is 4.
        assertEquals(Arrays.asList("1", "+", "x", "[[*]]", "2"), Arrays.asList(f.formulaToStrings()));
        // The node ids are those listed above, so the root + is node 1. The variable list holds id
        // 2, the x. The constant list holds 4 and 0, the 2 and the 1.
        assertEquals(5, f.getNumNodes());
        assertSame(f.getRootNode(), f.getNode(1));
        assertArrayEquals(new int[] {2}, f.getVarList());
        assertArrayEquals(new int[] {4, 0}, f.getConstList());
        assertEquals(Arrays.asList("x"), Arrays.asList(f.getSymbolTable()));
        assertTrue(f.isIndepVarUsed());

        f.setFormula("2+3");
        assertEquals(3, f.getNumNodes());
        assertEquals(3, f.formulaToStrings().length);
        // isIndepVarUsed turns false once no node is the main variable.
        assertFalse(f.isIndepVarUsed());

        f.setFormula("2^(x+1)");
        // isInExponent takes a node id: x lies inside the exponent, and the constant 2 is the
        // base.
        assertTrue(f.isInExponent(f.getVarList()[0]));
        assertFalse(f.isInExponent(f.getConstList()[0]));
        assertTrue(new Formula("(-2)^x").isNegativeBase());
        assertFalse(new Formula("2^x").isNegativeBase());
        // A decimal inside an exponent fraction, as in 1.5/3, is reported as invalid, and 3/2 is
        // not. The two-argument form tests one constant node against candidate text.
        f.setFormula("x^(1.5/3)");
        assertTrue(f.isInvalidFraction());
        f.setFormula("x^(3/2)");
        assertFalse(f.isInvalidFraction());
        assertTrue(f.isInvalidFraction(f.getConstList()[0], "1.5"));

        f.addCustomFunctions(new FormulaFunction[] {function("max", 2, 0)});
        f.setFormula("numinteg(t^2, t, 0, x, 0.001)+max(sin(x), (x-1)-x)");
        // toString drops the spaces typed after the commas, and keeps the call and its
        // parentheses.
        assertEquals("numinteg(t^2,t,0,x,0.001)+max(sin(x),(x-1)-x)", f.toString());
    }

    @Test
    public void printsTheTreeSymbolsAndState() throws Exception {
        FormulaFunction dbl = function("dbl", 1, 2);
        Formula f = new Formula();
        f.addCustomFunction(dbl);
        f.setFormula("dbl(PI*e)");
        f.setVariable("a", 2);
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failing print cannot
        // leave standard output redirected.
        System.setOut(new PrintStream(bytes, true));
        try {
            f.printTree(false);
            f.dumpSymbolTable();
            f.dumpState();
        } finally {
            System.setOut(out);
        }
        String text = bytes.toString();
        // PI and e print as named constants inside the call's parenthesis node.
        assertTrue(text, text.startsWith("(dbl (() ( (* PI E) )))"));
        assertTrue(text, text.contains("a=2.0"));
        assertTrue(text, text.contains("Flagging: false, flag character: _"));
        assertTrue(text, text.contains("Single-letter variables: true"));
        assertTrue(text, text.contains("Custom functions: dbl"));
        assertTrue(text, text.contains("Main variable: x"));
        // The output is also expected to contain a dump that tags each node with its id in
        // brackets.
        assertTrue(text, text.contains("(dbl[6] (()[1] ([5] (*[3] PI[4] E[2]) )[0]))"));
    }

    @Test
    public void transformsAFormula() throws Exception {
        Formula f = new Formula("a*x+b");
        // The third argument, 3, sets how many decimals a's value is written with when
        // evaluateVariables turns the variables into constants.
        f.setVariable("a", 2.0 / 3, 3);
        f.setVariable("b", 1.25);
        f.evaluateVariables();
        assertEquals("0.667*x+1.25", f.toString());
        // The text shows 0.667, but the value still uses exactly 2/3, and only x is left as a
        // variable.
        assertEquals(2.0 / 3 * 3 + 1.25, f.evaluate(3), EPS);
        assertArrayEquals(new int[] {2}, f.getVarList());

        f = new Formula("-2*x");
        // The minus is folded into the constant 2, which becomes a CONST child of the product, and
        // the text is unchanged.
        f.foldUnaryMinus(false);
        assertEquals(FormulaTreeNode.CONST, f.getRootNode().getChild(0).getType());
        assertEquals("-2*x", f.toString());
        assertEquals(-6.0, f.evaluate(3), EPS);
        f = new Formula("-2^x");
        // With true, the minus goes into the base of the power, so the root becomes POWER. At x =
        // 3 this gives (-2)^3 = -8.
        f.foldUnaryMinus(true);
        assertEquals(FormulaTreeNode.POWER, f.getRootNode().getType());
        assertEquals(-8.0, f.evaluate(3), EPS);

        f = new Formula("1/0+x");
        // Optimisation is on by default, and 1/0 then yields NaN instead of throwing. Turned off,
        // the division raises DIVIDE_BY_ZERO.
        assertTrue(f.getEnableOptimization());
        assertTrue(Double.isNaN(f.evaluate(1)));
        f.setEnableOptimization(false);
        assertEvaluationError(f, 1, Formula.DIVIDE_BY_ZERO);
    }
}
