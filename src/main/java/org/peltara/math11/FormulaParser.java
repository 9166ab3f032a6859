/*
 * Parses a formula string into a list of FormulaTreeNode objects in postfix order and hands that
 * list to a FormulaEvaluator, which builds the tree. parseFormula resets eqnStack, then doParse
 * reads the first token and starts the recursive descent. Each grammar method calls getNextToken
 * to move on and appends its node only after its operands. A is sums, B is products and implied
 * multiplication, C is unary minus, D is powers, E is factorials and F is operands. The lexer and
 * the parser share the current token, its type, value, flag and function index, and the input
 * position, all held in fields. The recorded token text and positions supply the spans carried by
 * FormulaParseException.
 */
package org.peltara.math11;

import java.io.Serializable;
import java.util.Vector;

//Recursive-descent parser that turns a formula string into a list of FormulaTreeNode objects in postfix order.
class FormulaParser implements Serializable {

    private static final long serialVersionUID = 7212283179010298879L;

    //Token constants
    private static final int TOKEN_INVALID = -2;
    /**
     * Marks the end of input and the starting state; doParse requires it after the top-level
     * expression, and F reports it as an unexpected end.
     */
    private static final int TOKEN_NONE = -1;
    private static final int TOKEN_PLUS = 0;        //   +
    private static final int TOKEN_MINUS = 1;       //   -
    private static final int TOKEN_TIMES = 2;       //   *
    private static final int TOKEN_DIV = 3;         //   /
    private static final int TOKEN_LPAREN = 4;      //   (
    private static final int TOKEN_RPAREN = 5;      //   )
    private static final int TOKEN_COMMA = 6;       //   ,
    private static final int TOKEN_CARET = 7;       //   ^ or **
    private static final int TOKEN_BANG = 8;        //   !
    private static final int TOKEN_NUM = 9;         //   number
    private static final int TOKEN_VAR = 10;        //   variable name
    private static final int TOKEN_BFUNC = 11;      //   built-in function
    private static final int TOKEN_CFUNC = 12;      //   custom function

    /**
     * PI and E sit outside the 0 to 12 range; Bp treats both like variables for implied
     * multiplication.
     */
    private static final int TOKEN_PI = 100;        //   PI
    private static final int TOKEN_E = 101;         //   E

    /**
     * Built-in names, which the lexer matches without regard to case; a name's index becomes
     * funcID and is copied onto the function node, so reordering this array changes the IDs the
     * nodes carry. Each entry pairs by index with numArgs, so both arrays must keep the same
     * length and order.
     */
    private static final String[] funcs = {
        "sin", "cos", "tan", "sinh", "cosh", "tanh", "exp", "log", "sqrt", "floor", "ceil", "fac",
        "numinteg", "ln", "saw", "step", "diff", "sign", "square", "ppo", "round", "asin", "acos", "atan",
        "abs", "integ", "sec", "csc", "cot"
    };
    /**
     * The exact argument count for each entry of funcs; only numinteg (index 12) takes five, and
     * BF rejects both fewer and more arguments.
     */
    private static final int[] numArgs = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * Searched in order after the built-ins, so a custom function that shares a built-in's name is
     * never lexed as custom, and of two entries with the same name only the first is found.
     */
    private FormulaFunction[] customFuncs = new FormulaFunction[0];

    /**
     * Current-token state, written by getNextToken and read by the parser methods; each call
     * overwrites it, so any value needed after the next call is copied first (see F and BF).
     */
    private int tokenType = TOKEN_NONE;
    private String token = "";
    /**
     * The text last passed to setRealToken; F stores it on the nodes it creates, and for a number
     * it holds the digits read, without any flag character.
     */
    private String realToken = "";
    /**
     * The input characters; estrPos is the next unread index, and oldEstrPos is where the current
     * token's scan began, before any whitespace was skipped.
     */
    private char[] estr;
    private int estrPos = 0;
    private int oldEstrPos = 0;
    /**
     * Index into funcs or customFuncs, depending on tokenType, of the last function name lexed.
     */
    private int funcID = 0;
    private double tokenVal = 0;
    /**
     * True when the current token was preceded by the flag character; cleared at the start of
     * every getNextToken call.
     */
    private boolean isFlagged = false;
    /**
     * Output nodes in postfix order; "1-2*3" yields 1, 2, 3, TIMES, MINUS, because each method
     * appends its operator after its operands.
     */
    private Vector eqnStack;
    private int internalPrecision;

    /**
     * Off by default; when on, a flagChar directly before a number or variable sets isFlagged for
     * that token.
     */
    private boolean enableFlagging = false;
    private char flagChar = '_';

    //Single-letter variables configurability
    private boolean singleLetterVars = true;

    //Text and positions of every token read, used for detailed error messages
    private Vector tokenStack = new Vector(20);
    /**
     * Kept in step with tokenStack: the start index and the exclusive end index of each recorded
     * token, read by throwError.
     */
    private Vector startPosStack = new Vector(20);
    private Vector endPosStack = new Vector(20);

    //Constants for standard error messages:
    private static final String MSG_RIGHT_PAREN_EXPECTED = "Right parenthesis expected.";
    private static final String MSG_TRAILING = "There are extra characters in this formula.  You probably included an invalid character.";
    private static final String MSG_LEFT_PAREN_EXPECTED = "Left parenthesis expected after function name.";
    private static final String MSG_UNEXPECTED_END = "Unexpected end of equation";

    //constructors
    FormulaParser() {
        // Starts from the library-wide default precision.
        internalPrecision = Formula.DEFAULT_INTERNAL_PRECISION;
    }

    FormulaParser(int internalPrecision) {
        this.internalPrecision = internalPrecision;
    }

    //main method
    FormulaEvaluator parseFormula(String str, FormulaEvaluator evaluator) throws FormulaParseException {
        // A fresh list for each call, so nodes from an earlier parse never reach the evaluator; if
        // doParse throws, buildTree is skipped and the exception propagates.
        eqnStack = new Vector();
        doParse(str);
        evaluator.buildTree(eqnStack);
        return evaluator;
    }

    //accessor methods
    void setInternalPrecision(int precision) {
        this.internalPrecision = precision;
    }

    /**
     * getNextToken reads this on each token, so the change applies from the next token lexed.
     */
    void setEnableFlagging(boolean enableFlagging) {
        this.enableFlagging = enableFlagging;
    }

    /**
     * Checked only at the start of a token, after whitespace.
     */
    void setFlagChar(char flagChar) {
        this.flagChar = flagChar;
    }

    boolean getEnableFlagging() {
        return this.enableFlagging;
    }

    char getFlagChar() {
        return this.flagChar;
    }

    //custom functions
    void addCustomFunction(FormulaFunction form) {
        // Copies into an array one slot longer; duplicates are not checked, so if a name is added
        // twice only the first registration is matched.
        FormulaFunction[] newCustomFuncs = new FormulaFunction[customFuncs.length + 1];
        for (int i = 0; i < customFuncs.length; i++) {
            newCustomFuncs[i] = customFuncs[i];
        }
        newCustomFuncs[customFuncs.length] = form;
        customFuncs = newCustomFuncs;
    }

    /**
     * Matches by reference (==), not by equals; if form is absent, the array stays unchanged.
     */
    void removeCustomFunction(FormulaFunction form) {
        boolean remTest = false;
        for (int i = 0; i < customFuncs.length; i++) {
            if (customFuncs[i] == form) {
                for (int j = i; j < customFuncs.length - 1; j++) {
                    customFuncs[j] = customFuncs[j + 1];
                }
                remTest = true;
            }
        }

        // A one-element array that matched becomes empty; otherwise the array is cut by one,
        // dropping the last slot that the shift left duplicated.
        if (customFuncs.length == 1 && remTest == true) {
            customFuncs = new FormulaFunction[0];
        } else if (remTest) {
            FormulaFunction[] newCustomFuncs = new FormulaFunction[customFuncs.length - 1];
            for (int i = 0; i < newCustomFuncs.length; i++) {
                newCustomFuncs[i] = customFuncs[i];
            }
            customFuncs = newCustomFuncs;
        }
    }

    void removeAllCustomFunctions() {
        // Takes effect from the next identifier lexed.
        customFuncs = new FormulaFunction[0];
    }

    //LEXER
    private void initLexer(String str) {
        // Resets the position and the recorded tokens, so error spans refer only to this string.
        estr = str.toCharArray();
        estrPos = 0;
        oldEstrPos = estrPos;
        token = "";
        tokenType = TOKEN_NONE;
        tokenStack.clear();
        startPosStack.clear();
        endPosStack.clear();
    }

    /**
     * The start is oldEstrPos, which comes before any skipped whitespace, so in "  x" the token x
     * is recorded from 0 to 1.
     */
    private void setRealToken() {
        realToken = token;
        startPosStack.add(new Integer(oldEstrPos));
        endPosStack.add(new Integer(oldEstrPos + token.length()));
        tokenStack.add(token);
    }

    //Variable text (and whitespace) read just before a '(' - used to report an unknown function name
    private String accumWeHaveVar = "";

    /**
     * Tries, in order: end of input, flag character, number (digits, optional fraction, optional
     * exponent), identifier, then single characters. Every usable token goes through setRealToken
     * so its span can be reported. Unknown characters in the final switch are not recorded, so an
     * error then points at the previous token.
     */
    private void getNextToken() {
        int sawNum = 0;
        String numText = "";
        isFlagged = false;

        //Skip whitespace
        oldEstrPos = estrPos;
        while (estrPos < estr.length && Character.isWhitespace(estr[estrPos])) {
            accumWeHaveVar += " ";
            estrPos++;
        }
        // Running out of input is the normal end that doParse expects after the top-level
        // expression.
        if (estrPos >= estr.length) {
            tokenType = TOKEN_NONE;
            setRealToken();
            accumWeHaveVar = "";
            return;
        }

        if (this.enableFlagging && estr[estrPos] == flagChar) {
            //The flag character is skipped, but isFlagged is set so the following value gets flagged.
            estrPos++;
            // A flag character at the very end has nothing to flag, so it is invalid.
            if (estrPos >= estr.length) {
                tokenType = TOKEN_INVALID;
                token = "<INVALID>";
                setRealToken();
                accumWeHaveVar = "";
                return;
            }
            isFlagged = true;
        }

        // A number may also begin with '.', so ".5" skips this block and lexes as 0.5.
        if (Character.isDigit(estr[estrPos])) {
            //Isolate the integer portion of the number
            while (estrPos < estr.length && Character.isDigit(estr[estrPos])) {
                numText += Character.toString(estr[estrPos]);
                estrPos++;
            }
            sawNum = 1;
        }
        if (estrPos < estr.length && estr[estrPos] == '.') {
            //We have the decimal point (.) next
            estrPos++;
            //There cannot be a decimal point (.) by itself. It must be followed by a digit.
            if (estrPos >= estr.length || !Character.isDigit(estr[estrPos])) {
                // For "3." this returns TOKEN_NONE; for "3.x" the 'x' is recorded as an invalid
                // token. In both cases F reports an unexpected end.
                tokenType = (estrPos >= estr.length ? TOKEN_NONE : TOKEN_INVALID);
                token = (estrPos >= estr.length ? "<NIL0>" : Character.toString(estr[estrPos]));
                setRealToken();
                accumWeHaveVar = "";
                return;
            }

            numText += ".";
            while (estrPos < estr.length && Character.isDigit(estr[estrPos])) {
                numText += Character.toString(estr[estrPos]);
                estrPos++;
            }
            sawNum = 1;
        }

        //Handle the scientific notation format: a number followed by 'e' and an exponent.
        //An 'e' that starts a function name, or has nothing after it, is not part of the number.
        if (estrPos < estr.length && (estr[estrPos] == 'e' || estr[estrPos] == 'E') && sawNum == 1) {
            // revertToE marks the case where the 'e' is handed back to the next token instead of
            // being read as an exponent marker.
            boolean revertToE = false;
            estrPos++;
            // For "1.5e-3" a '-' follows, so this block is skipped and the exponent is read
            // further down.
            if ((estrPos >= estr.length) || (estr[estrPos] != '-' && !Character.isDigit(estr[estrPos]))) {
                //Neither a minus sign nor a digit follows the 'e'
                int ePos = estrPos - 1;  //position of the 'e'
                boolean isFunc = false;

                //Check to see if this is a function name.
                StringBuffer strAccum = new StringBuffer();
                strAccum.append('e');
                // Collects the whole run of letters after the 'e' to test it against the built-in
                // names, such as exp.
                while (estrPos < estr.length && Character.isLetter(estr[estrPos])) {
                    strAccum.append(estr[estrPos++]);
                }

                String funcComp = strAccum.toString().toLowerCase();
                int fi = 0;
                while (fi < funcs.length) {
                    if (funcs[fi].equals(funcComp)) {
                        numText = numText.substring(0, numText.length() - 1);
                        estrPos = ePos;
                        sawNum = 1;
                        isFunc = true;
                        break;
                    }
                    fi++;
                }
                // For example, "2e+1" lexes as 2, then the constant e, then '+' and 1.
                if (strAccum.length() == 1) {
                    //No letters follow the 'e': keep the number and continue parsing at the 'e'.
                    estrPos = ePos;
                    isFunc = true;
                    sawNum = 1;
                    // On the next call the 'e' lexes as the constant E, and Bp multiplies it in,
                    // so "2e+1" yields 2, E, TIMES, 1, PLUS.
                    revertToE = true;
                }
                if (!isFunc) {
                    // Letters that do not form a built-in name make the token invalid at the
                    // character after them; "2ex+1" reports '+', and a run that reaches the end
                    // gives TOKEN_NONE.
                    tokenType = (estrPos >= estr.length ? TOKEN_NONE : TOKEN_INVALID);
                    token = (estrPos >= estr.length ? "<NIL1>" : Character.toString(estr[estrPos]));
                    setRealToken();
                    accumWeHaveVar = "";
                    return;
                }
            }

            if (!revertToE) {
                numText += "e";
                boolean isPos = true;
                if (estr[estrPos] == '-') {
                    numText += "-";
                    estrPos++;
                    isPos = false;
                }
                if ((estrPos >= estr.length) || (!Character.isDigit(estr[estrPos]))) {
                    //No exponent digits: this is only valid if a function name follows.
                    boolean isFunc = false;
                    if (isPos) {
                        //Isolate the function name
                        StringBuffer strAccum = new StringBuffer();
                        int ePos = estrPos - 1;
                        while (estrPos < estr.length && Character.isLetter(estr[estrPos])) {
                            strAccum.append(estr[estrPos++]);
                        }

                        //Search the list of functions for the current function name.
                        String funcComp = strAccum.toString().toLowerCase();
                        for (int fi = 0; fi < funcs.length; fi++) {
                            if (funcs[fi].equals(funcComp)) {
                                numText = numText.substring(0, numText.length() - 1);
                                estrPos = ePos;
                                sawNum = 1;
                                isFunc = true;
                                break;
                            }
                        }
                    }
                    if (!isFunc) {
                        tokenType = (estrPos >= estr.length ? TOKEN_NONE : TOKEN_INVALID);
                        token = (estrPos >= estr.length ? "<NIL2>" : Character.toString(estr[estrPos]));
                        setRealToken();
                        accumWeHaveVar = "";
                        return;
                    }
                }
                // Reads the exponent digits, so "1.5e-3" leaves numText as "1.5e-3".
                while (estrPos < estr.length && Character.isDigit(estr[estrPos])) {
                    numText += Character.toString(estr[estrPos]);
                    estrPos++;
                }
            }
        }

        //if we have seen a numeral sequence,  and possibly one . followed by more numerals
        if (sawNum == 1) {
            if (numText.compareTo("" + flagChar) == 0) {
                //A single flag character by itself is an error
                tokenType = TOKEN_INVALID;
                accumWeHaveVar = "";
                return;
            }

            //to cut off flag
            if (numText.charAt(0) == flagChar) {
                numText = numText.substring(1);
            }

            //Split the number into mantissa and exponent
            int expLoc = numText.indexOf("e");
            if (expLoc == -1) {
                expLoc = numText.indexOf("E");
            }
            if (expLoc != -1) {
                double frac;
                int exp = 0;
                String expStr = numText.substring(expLoc + 1);
                String numDigits = numText.substring(0, expLoc);
                try {
                    // An exponent too large for an int, such as "1e99999999999", throws here and
                    // makes the token invalid without recording it.
                    exp = Integer.parseInt(expStr);
                } catch (NumberFormatException nfe) {
                    tokenType = TOKEN_INVALID;
                    accumWeHaveVar = "";
                    return;
                }
                frac = Double.parseDouble(numDigits);
                if (exp != 0) {
                    frac = frac * Math.pow(10, exp);
                }
                tokenVal = frac;
            } else //we don't have to deal with exponents
            {
                // With no exponent the text parses directly; "12.50" gives 12.5.
                tokenVal = Double.parseDouble(numText);
            }
            tokenType = TOKEN_NUM;
            // token keeps the text as written, and F places it on the number node through
            // realToken.
            token = numText;
            setRealToken();
            accumWeHaveVar = "";
            return;
        }

        // An identifier is a letter followed by letters or digits; the whole run is checked
        // against PI, the built-ins and the custom functions before any single-letter split.
        if (estrPos < estr.length && Character.isLetter(estr[estrPos])) {
            token = Character.toString(estr[estrPos++]);
            // tokenLoc is just after the first letter; lexing resumes there if the name is cut
            // down to one letter.
            int tokenLoc = estrPos;

            //We may have found PI, a built-in function, a custom function, or a variable name.
            //Let's see what it is, and set tokenType accordingly.
            while (estrPos < estr.length && (Character.isLetter(estr[estrPos]) || Character.isDigit(estr[estrPos]))) {
                token += Character.toString(estr[estrPos++]);
            }
            // Any case matches, so "pi" and "Pi" both give Math.PI.
            if (token.compareToIgnoreCase("PI") == 0) {
                tokenType = TOKEN_PI;
                tokenVal = Math.PI;
                setRealToken();
                accumWeHaveVar = "";
                return;
            }
            int fi = 0;
            while (fi < funcs.length) {
                if (funcs[fi].compareToIgnoreCase(token) == 0) {
                    tokenType = TOKEN_BFUNC;
                    funcID = fi;
                    setRealToken();
                    accumWeHaveVar = "";
                    return;
                }
                fi++;
            }
            int ci = 0;
            while (ci < customFuncs.length) {
                if (customFuncs[ci].name.compareToIgnoreCase(token) == 0) {
                    tokenType = TOKEN_CFUNC;
                    funcID = ci;
                    setRealToken();
                    accumWeHaveVar = "";
                    return;
                }
                ci++;
            }
            //We have a variable, because it's not a function.
            tokenType = TOKEN_VAR;
            // An unknown name is cut to its first letter and the rest is lexed again: "sinx" is no
            // function, so it lexes as s, i, n, x, which Bp multiplies, and "xy" becomes x times
            // y.
            if (singleLetterVars && (token.length() > 1)) {
                estrPos = tokenLoc;
                token = token.substring(0, 1);
            }
            // Checked after the cut, so with single-letter variables "ex" gives the constant E
            // followed by x; without them, "ex" stays a variable.
            if (token.compareToIgnoreCase("e") == 0) {
                tokenType = TOKEN_E;
                setRealToken();
                accumWeHaveVar = "";
                return;
            }
            // Only variable text builds up here, so Bp can name "ab" as the unknown function in
            // "ab(2)".
            accumWeHaveVar += token;
            setRealToken();
            return;
        }

        //Try to match a single-character token
        if (estrPos < estr.length) {
            switch (estr[estrPos]) {
                case '!':
                    token = "!";
                    tokenType = TOKEN_BANG;
                    break;
                case '(':
                    token = "(";
                    tokenType = TOKEN_LPAREN;
                    break;
                case ')':
                    token = ")";
                    tokenType = TOKEN_RPAREN;
                    break;
                case '+':
                    token = "+";
                    tokenType = TOKEN_PLUS;
                    break;
                case '-':
                    token = "-";
                    tokenType = TOKEN_MINUS;
                    break;
                case '/':
                    token = "/";
                    tokenType = TOKEN_DIV;
                    break;
                case '*':
                    //"**" is another way of writing "^"
                    estrPos++;
                    // Looks one character ahead; for a lone '*' the position steps back, so the
                    // estrPos++ below moves past one or two characters as needed.
                    if (estrPos < estr.length && estr[estrPos] == '*') {
                        token = "**";
                        tokenType = TOKEN_CARET;
                        break;
                    } else {
                        estrPos--;
                        token = "*";
                        tokenType = TOKEN_TIMES;
                        break;
                    }
                case ',':
                    token = ",";
                    tokenType = TOKEN_COMMA;
                    break;
                case '^':
                    token = "^";
                    tokenType = TOKEN_CARET;
                    break;
                default:
                    token = Character.toString(estr[estrPos]);
                    // Returns without setRealToken, so throwError reports the span of the previous
                    // token.
                    tokenType = TOKEN_INVALID;
                    accumWeHaveVar = "";
                    return;
            }

            setRealToken();
            estrPos++;
            // A '(' keeps accumWeHaveVar, so Bp can report the variable text before it as an
            // unknown function.
            if (tokenType != TOKEN_LPAREN) {
                accumWeHaveVar = "";
            }
            return;
        }
        token = "<ERROR2>";
        tokenType = TOKEN_NONE;
        setRealToken();
        accumWeHaveVar = "";
    }

    /**
     * Reports at the most recently recorded token.
     */
    private void throwError(String desc) throws FormulaParseException {
        throwError(desc, tokenStack.size() - 1);
    }

    /**
     * tokenNum is clamped into the recorded range, and with nothing recorded the span is 0 to 0.
     * The end passed on is inclusive: a token "sin" recorded from 4 to 7 is reported as 4 to 6.
     */
    private void throwError(String desc, int tokenNum) throws FormulaParseException {
        if (tokenNum < 0) {
            tokenNum = 0;
        }
        if (tokenNum >= tokenStack.size()) {
            tokenNum = tokenStack.size() - 1;
        }
        if (tokenStack.size() == 0) {
            throw new FormulaParseException(desc, new String(estr), 0, 0);
        }

        throw new FormulaParseException(
                desc, new String(estr), ((Integer) startPosStack.get(tokenNum)).intValue(),
                (((Integer) endPosStack.get(tokenNum)).intValue() - 1));
    }

    /**
     * The first token is read before S, so every parser method can rely on tokenType holding the
     * next unconsumed token. Anything other than TOKEN_NONE after S is leftover input: with
     * single-letter variables, "x2" leaves the number 2 unconsumed because Bp has no case for a
     * number.
     */
    private void doParse(String str) throws FormulaParseException {
        initLexer(str);
        getNextToken();

        S();
        if (tokenType != TOKEN_NONE) {
            throwError(MSG_TRAILING);
        }
    }

    /**
     * The start symbol, which is a single sum expression.
     */
    private void S() throws FormulaParseException {
        A();
    }

    //Sums and differences
    private void A() throws FormulaParseException {
        // Left-associative: "1-2-3" yields 1, 2, MINUS, 3, MINUS, because Ap appends each operator
        // before it recurses for the next one.
        B();
        Ap();
    }

    private void Ap() throws FormulaParseException {
        //PLUS
        if (tokenType == TOKEN_PLUS) {
            String plusToken = token;
            getNextToken();
            B();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.PLUS, plusToken));
            Ap();
        } //MINUS
        else if (tokenType == TOKEN_MINUS) {
            String minusToken = token;
            getNextToken();
            B();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.MINUS, minusToken));
            Ap();
        }
    }

    //Products, quotients and implied multiplication
    private void B() throws FormulaParseException {
        // True only when the term starts with a variable, so Bp can tell "x(2)", which is rejected
        // as an unknown function x, from "2(3)", which is implied multiplication.
        boolean isMonomial = false;
        String tempOldtoken = token;
        if (tokenType == TOKEN_VAR) {
            isMonomial = true;
        }
        C();
        Bp(isMonomial, tempOldtoken);
    }

    /**
     * Each case parses one operand, appends TIMES or DIV, then recurses, so "8/2/2" yields 8, 2,
     * DIV, 2, DIV. Implied-multiplication nodes carry the text "[[*]]" because no operator was
     * written.
     */
    private void Bp(boolean isMultPred, String oldtoken) throws FormulaParseException {
        if (tokenType == TOKEN_TIMES) {
            String timesToken = token;
            getNextToken();
            C();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.TIMES, timesToken));
            // After an explicit '*' or '/' the flag is false, so "x*y(2)" multiplies y by (2),
            // while "x(2)" is an error.
            Bp(false, oldtoken);
        } else if (tokenType == TOKEN_DIV) {
            String divToken = token;
            getNextToken();
            C();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.DIV, divToken));
            Bp(false, oldtoken);
        } else if (tokenType == TOKEN_LPAREN) {
            if (isMultPred) {
                //Variables followed by '(' - report the accumulated name as an unknown function
                int startPos = oldEstrPos + token.length() - accumWeHaveVar.length() - 1;
                int endPos = oldEstrPos + token.length() - 2;
                throw new FormulaParseException(msgInvalidFunction(accumWeHaveVar), new String(estr), startPos, endPos);
            } else {
                C();
                eqnStack.add(new FormulaTreeNode(FormulaTreeNode.TIMES, "[[*]]"));
                Bp(false, oldtoken);
            }
        } else if ((tokenType == TOKEN_VAR) || (tokenType == TOKEN_PI) || (tokenType == TOKEN_E)) {
            // A variable, PI or E directly after a factor multiplies it, and true is passed on so
            // that a following '(' is treated as an unknown function call.
            D();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.TIMES, "[[*]]"));
            Bp(true, oldtoken);
        } else if (tokenType == TOKEN_BFUNC || tokenType == TOKEN_CFUNC) {
            // A function name directly after a factor, as in "2sin(x)", multiplies by the result
            // of the call.
            D();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.TIMES, "[[*]]"));
            Bp(false, oldtoken);
        }
    }

    //Unary minus
    private void C() throws FormulaParseException {
        // Unary minus binds more loosely than '^': "-x^2" yields x, 2, POWER, UMINUS. Repeated
        // signs nest, so "--3" yields 3, UMINUS, UMINUS.
        if (tokenType == TOKEN_MINUS) {
            String minusToken = token;
            getNextToken();
            C();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.UMINUS, minusToken));
        } else {
            D();
        }
    }

    //Exponents
    private void D() throws FormulaParseException {
        E();
        Dp();
    }

    /**
     * The right operand goes through C and then D, which takes in any further '^', so powers are
     * right-associative: "2^3^2" yields 2, 3, 2, POWER, POWER. Passing through C also allows a
     * signed exponent such as "2^-1".
     */
    private void Dp() throws FormulaParseException {
        if (tokenType == TOKEN_CARET) {
            String caretToken = token;
            getNextToken();
            C();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.POWER, caretToken));
            Dp();
        }
    }

    //Factorials
    private void E() throws FormulaParseException {
        F();
        Ep();
    }

    /**
     * Applies to the operand just parsed and binds more tightly than '^'; "3!!" yields 3, FACT,
     * FACT.
     */
    private void Ep() throws FormulaParseException {
        if (tokenType == TOKEN_BANG) {
            String bangToken = token;
            getNextToken();
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.FACT, bangToken));
            Ep();
        }
    }

    //Numbers, variables, constants, function calls and parenthesized expressions
    private void F() throws FormulaParseException {
        switch (tokenType) {
            case TOKEN_BFUNC:
                //The case for built in functions such as cos()  and  sin()
                FormulaTreeNode funcNode = new FormulaTreeNode(funcs[funcID], FormulaTreeNode.BUILT_IN_FUNCTION, token);
                // funcID is copied now, because a nested call inside the arguments overwrites it.
                funcNode.funcID = funcID;
                getNextToken();
                // The node is appended after BF, so its arguments come first: "sin(x)" yields
                // LPAREN, x, RPAREN, PAREN, sin.
                BF(funcNode.realString);
                eqnStack.add(funcNode);
                break;
            case TOKEN_CFUNC:
                //The case for custom functions
                FormulaTreeNode customNode = new FormulaTreeNode(token, customFuncs[funcID], token);
                getNextToken();
                CF(customNode.realString);
                eqnStack.add(customNode);
                break;
            case TOKEN_NUM:
                //The case for numbers
                if (isFlagged) {
                    eqnStack.add(new FormulaTreeNode(tokenVal, true, realToken));
                } else {
                    eqnStack.add(new FormulaTreeNode(tokenVal, false, realToken));
                }
                getNextToken();
                break;
            case TOKEN_PI:
                //The case for PI
                eqnStack.add(new FormulaTreeNode("PI", FormulaTreeNode.PI, realToken));
                getNextToken();
                break;
            case TOKEN_E:
                //The case for e
                eqnStack.add(new FormulaTreeNode("E", FormulaTreeNode.E, realToken));
                getNextToken();
                break;
            case TOKEN_VAR:
                //The case for variables
                eqnStack.add(new FormulaTreeNode(token, realToken, isFlagged));
                getNextToken();
                break;
            case TOKEN_LPAREN:
                //The case for Left parenthesis (
                eqnStack.add(new FormulaTreeNode(FormulaTreeNode.LPAREN, realToken));
                getNextToken();
                A();
                if (tokenType != TOKEN_RPAREN)
                {
                    throwError(MSG_RIGHT_PAREN_EXPECTED);
                }
                eqnStack.add(new FormulaTreeNode(FormulaTreeNode.RPAREN, realToken));
                eqnStack.add(new FormulaTreeNode(FormulaTreeNode.PAREN, realToken));
                getNextToken();
                break;
            default:
                // Both an invalid token and end of input are reported as an unexpected end; any
                // other token that cannot start an operand, such as ')' or '*', is named along
                // with its type code.
                if (tokenType == TOKEN_INVALID || tokenType == TOKEN_NONE) {
                    throwError(MSG_UNEXPECTED_END);
                } else {
                    throwError(msgInvalidToken(token, tokenType), tokenStack.size() - 1);
                }
        } // for F's switch statement
    } // for F()

    private void BF(String name) throws FormulaParseException {
        // id is a local copy because parsing an argument can lex other function names and change
        // funcID.
        int i, id = funcID;
        //Argument list of a built-in function: '(' followed by numArgs comma-separated expressions and ')'
        if (tokenType != TOKEN_LPAREN) {
            throwError(MSG_LEFT_PAREN_EXPECTED);
        }
        // Only a single argument is wrapped in "(", ")" and "()" nodes; the function node takes
        // the arguments of a longer list as its children directly.
        if (numArgs[id] == 1)
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.LPAREN, realToken));
        getNextToken();
        A();
        // Each further argument must follow a comma; for numinteg's five arguments this loop runs
        // four times.
        for (i = 1; i < numArgs[id]; ++i) {
            //Loop to check for comma-separated arguments to the function
            if (tokenType != TOKEN_COMMA) {
                throwError(msgFuncArgs(name, numArgs[id]));
            }
            getNextToken();
            A();
        }
        // Too many arguments show up as a comma where ')' is expected and get the argument-count
        // message; any other token gets the right-parenthesis message.
        if (tokenType != TOKEN_RPAREN) {
            if (tokenType == TOKEN_COMMA) {
                throwError(msgFuncArgs(name, numArgs[id]));
            }
            throwError(MSG_RIGHT_PAREN_EXPECTED);
        }
        // Closes the markers only in the one-argument case, matching the LPAREN added before.
        if (numArgs[id] == 1) {
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.RPAREN, realToken));
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.PAREN, realToken));
        }
        getNextToken();
    }

    private void CF(String name) throws FormulaParseException {
        // Follows the same argument rules as BF, with the count taken from the custom function's
        // numArgs.
        int i, id = funcID;
        //Argument list of a custom function, using the function's own numArgs
        if (tokenType != TOKEN_LPAREN) {
            throwError(MSG_LEFT_PAREN_EXPECTED);
        }

        // A one-argument custom call is wrapped in the same LPAREN, RPAREN and PAREN markers as a
        // parenthesized expression.
        if (customFuncs[id].numArgs == 1)
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.LPAREN, realToken));
        getNextToken();
        A();

        for (i = 1; i < customFuncs[id].numArgs; ++i) {
            //Loop to check for comma-separated arguments to the function
            if (tokenType != TOKEN_COMMA) {
                throwError(msgFuncArgs(name, customFuncs[id].numArgs));
            }
            getNextToken();
            A();
        }
        if (tokenType != TOKEN_RPAREN) {
            if (tokenType == TOKEN_COMMA) {
                throwError(msgFuncArgs(name, customFuncs[id].numArgs));
            }
            throwError(MSG_RIGHT_PAREN_EXPECTED);
        }

        if (customFuncs[id].numArgs == 1) {
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.RPAREN, realToken));
            eqnStack.add(new FormulaTreeNode(FormulaTreeNode.PAREN, realToken));
        }
        getNextToken();
    }

    /**
     * Prints the settings that shape lexing to standard output, one line each; no parse state is
     * printed.
     */
    void dumpState() {
        String names = "";
        for (int i = 0; i < customFuncs.length; i++) {
            names += " " + customFuncs[i].name;
        }
        System.out.println("Flagging: " + enableFlagging + ", flag character: " + flagChar);
        System.out.println("Single-letter variables: " + singleLetterVars);
        System.out.println("Custom functions:" + names);
    }

    boolean isSingleLetterVars() {
        return singleLetterVars;
    }

    /**
     * getNextToken reads this for each identifier, so the change applies from the next identifier
     * lexed.
     */
    void setSingleLetterVars(boolean singleLetterVars) {
        this.singleLetterVars = singleLetterVars;
    }

    private String msgInvalidToken(String text, int tokenType) {
        // Includes the numeric token type, as in "Invalid token ')' (5).".
        return "Invalid token '" + text + "' (" + tokenType + ").";
    }

    private String msgFuncArgs(String name, int numArgs) {
        // Uses the singular only for 0 or 1, so numinteg gives "takes 5 parameters.".
        if (numArgs == 0 || numArgs == 1) {
            return "Function '" + name + "' takes " + numArgs + " parameter.";
        } else {
            return "Function '" + name + "' takes " + numArgs + " parameters.";
        }
    }

    private String msgInvalidFunction(String name) {
        // Used by Bp with the variable text gathered before a '('.
        return "Function '" + name + "' is not a known function.";
    }
}
