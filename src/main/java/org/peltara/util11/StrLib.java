package org.peltara.util11;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * String helpers for reading and writing numbers.
 */
public class StrLib {

    /**
     * The text without its spaces, e.g. " 1 2 " gives "12".
     */
    public static String stripSpaces(String s) {
        return s.replace(" ", "");
    }

    /**
     * Index of the exponent's 'e' or 'E' in a number's text, or -1 if there is none.
     */
    public static int getEIndex(String s) {
        int i = s.indexOf('e');
        return i != -1 ? i : s.indexOf('E');
    }

    /**
     * A number's text without scientific notation, e.g. "1.0E10" gives "10000000000".
     */
    public static String convertToNonSciNotation(String s) {
        return new BigDecimal(s).toPlainString();
    }

    /**
     * True for a whole or decimal number ("3", "-3", "1.5"), a fraction ("3/4", "-3/4", "1.5/2")
     * or a mixed number ("1 2/3").
     */
    public static boolean isLegalFraction(String s) {
        String num = "(\\d+(\\.\\d+)?|\\.\\d+)";
        return s.matches("-?((\\d+\\s+)?" + num + "/" + num + "|" + num + ")");
    }

    /**
     * The power of ten of the last decimal digit of x, e.g. 0.25 gives -2 and 0 gives 0.
     */
    public static int getPrecision(double x) {
        return -Math.max(0, new BigDecimal(Double.toString(x)).stripTrailingZeros().scale());
    }

    /**
     * The text of x rounded to 10^precision, e.g. round3(2.0 / 3, -3) gives "0.667" and
     * round3(3.0, 0) gives "3".
     */
    public static String round3(double x, int precision) {
        return new BigDecimal(Double.toString(x)).setScale(-precision, RoundingMode.HALF_UP).toPlainString();
    }
}
