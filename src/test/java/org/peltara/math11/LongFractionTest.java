/*
 * Checks LongFraction and Fraction built from numbers and text, covering sign handling, mixed
 * numbers, decimals, reduction, addition and conversion between the two types. It also checks that
 * malformed text raises NumberFormatException.
 */
package org.peltara.math11;

import static org.junit.Assert.*;

import org.junit.Test;

public class LongFractionTest {

    @Test
    public void fractionsFromNumbersAndText() {
        // The sign moves to the numerator, and two negatives cancel.
        assertEquals("-3/4", new LongFraction(3, -4).toString());
        assertEquals("3/4", new LongFraction(-3, -4).toString());
        // Values beyond the int range survive, because the parts are longs.
        assertEquals("4000000000/4000000001", new LongFraction(4000000000L, 4000000001L).toString());
        assertEquals("3/4", new LongFraction("3/4").toString());
        assertEquals("-3/4", new LongFraction(" -3/4 ").toString());
        // The mixed number 1 2/3 becomes (1*3 + 2)/3 = 5/3.
        assertEquals("5/3", new LongFraction("1 2/3").toString());
        assertEquals("5", new LongFraction("5").toString());
        assertEquals("1/2", new LongFraction("1.5/2").toString());

        LongFraction decimal = new LongFraction("1.5");
        // Text with no slash is not treated as a fraction. returnStringDecimal pads to the asked
        // places, as in "1.50", and cuts to them, as in "0.33" for 1/3.
        assertFalse(decimal.isFraction());
        assertEquals(1.5, decimal.returnDecimal(), 0);
        assertEquals("1.50", decimal.returnStringDecimal(2));
        assertEquals(0.75, new LongFraction("3/4").returnDecimal(), 0);
        assertEquals("0.33", new LongFraction(1, 3).returnStringDecimal(2));

        LongFraction sum = new LongFraction(6, 8);
        sum.reduce();
        assertEquals("3/4", sum.toString());
        sum = new LongFraction(1, 2);
        sum.addFraction(new Fraction(1, 4));
        // Addition cross-multiplies without reducing: (1*4 + 1*2)/(2*4) = 6/8. Likewise, 0/1 + 2/3
        // gives (0*3 + 2*1)/3 = 2/3.
        assertEquals("6/8", sum.toString());
        sum = new LongFraction(0, 1);
        sum.addFraction(new Fraction("2/3"));
        assertEquals("2/3", sum.toString());

        // toFrac and toLongFrac convert between the two types and keep the sign on the numerator.
        Fraction f = LongFraction.toFrac(new LongFraction(-7, 3));
        assertEquals(-7, f.returnNumerator());
        assertEquals(3, f.returnDenominator());
        assertEquals("-7/3", LongFraction.toLongFrac(f).toString());
    }

    @Test
    public void badFractionTextIsRefused() {
        try {
            new LongFraction("abc");
            fail();
        } catch (NumberFormatException e) {
            assertEquals("The string abc does not represent a fraction.", e.getMessage());
        }
        // Each string must throw NumberFormatException. Among them, "1 2" has no slash after the
        // whole part, and "3/-4" has a minus in the denominator.
        String[] bad = {"1/2/3", "1/", "", "1 2", "3/-4"};
        for (String s : bad) {
            try {
                new Fraction(s);
                fail(s);
            } catch (NumberFormatException e) {
            }
        }
    }
}
