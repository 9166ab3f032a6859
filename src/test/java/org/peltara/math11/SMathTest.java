/*
 * Checks SMath's helper routines with JUnit 4: one test covers fraction arithmetic,
 * decimal-to-fraction conversion and its error messages, and parsing "a/b" strings; the other
 * covers integer helpers, trigonometry, string rounding and small numeric functions. The
 * assertions pin exact strings and values, so any formatting change in SMath fails here.
 */
package org.peltara.math11;

import static org.junit.Assert.*;

import org.junit.Test;

public class SMathTest {

    /**
     * Passes only if convert_to_fraction throws DecimalsException with exactly this message; a
     * normal return fails and reports the input.
     */
    private static void assertDecimalsError(double x, int r, String message) {
        try {
            SMath.convert_to_fraction(x, r);
            fail(x + " converted");
        } catch (DecimalsException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void fractionArithmeticAndConversion() throws Exception {
        LongFraction quarter = new LongFraction(1, 4);
        assertEquals("5/12", SMath.addFractions(quarter, new LongFraction(1, 6)).toString());
        // With false the sum is not reduced, so 1/8 + 1/8 stays 2/8.
        assertEquals("2/8", SMath.addFractions(new LongFraction(1, 8), new LongFraction(1, 8), false).toString());
        assertEquals("1/6", SMath.subtractFractions(new LongFraction(1, 2), new LongFraction(1, 3)).toString());
        assertEquals("1/2", SMath.multiplyFractions(new LongFraction(2, 3), new LongFraction(3, 4)).toString());
        assertEquals("2", SMath.divideFractions(new LongFraction(1, 2), quarter).toString());

        // The second argument is how many trailing digits repeat: with 1, 0.16 reads as 0.1666...
        // and gives 1/6, while with 0, 0.25 gives 1/4.
        assertEquals("1/6", SMath.convert_to_fraction(0.16, 1).toString());
        assertEquals("-1/6", SMath.convert_to_fraction(-0.16, 1).toString());
        assertEquals("1/6000", SMath.convert_to_fraction(0.00016, 1).toString());
        assertEquals("1/3", SMath.convert_to_fraction(0.3, 1).toString());
        assertEquals("1/4", SMath.convert_to_fraction(0.25, 0).toString());
        assertEquals("-5/4", SMath.convert_to_fraction(-1.25, 0).toString());
        assertEquals("10000000000", SMath.convert_to_fraction(1e10, 0).toString());
        assertEquals("3/200000", SMath.convert_to_fraction(1.5e-5, 0).toString());
        assertDecimalsError(0.123456789, 0, "No more than 8 decimal places allowed.");
        // 0.5 has one decimal place, so two repeating digits cannot be taken from it.
        assertDecimalsError(0.5, 2, "Too Few Decimal Places.  Try Again.");

        assertEquals(0.75, SMath.convertFractionToDecimal("3/4"), 0);
        // A second slash, a non-numeric part or a missing slash each yield NaN instead of
        // throwing.
        assertTrue(SMath.convertFractionToDecimal("1/2/3").isNaN());
        assertTrue(SMath.convertFractionToDecimal("a/2").isNaN());
        assertTrue(SMath.convertFractionToDecimal("3").isNaN());
    }

    @Test
    public void mathHelpers() {
        assertEquals(6, SMath.gcd(12, 18));
        assertEquals(1, SMath.gcd(0, 5));
        assertEquals(6, SMath.gcdLong(-12, 18));
        assertEquals(12, SMath.lcm(4, 6));
        assertEquals(12, SMath.lcmLong(4, 6));
        assertEquals(120, SMath.factorial(5));
        assertEquals(1, SMath.factorial(0));
        assertEquals(120, SMath.fact(5));
        assertEquals(10, SMath.combinatoric(5, 2));
        assertEquals(0.5, SMath.dsin(30), 1e-12);
        assertEquals(0.5, SMath.dcos(60), 1e-12);
        assertEquals(0.5, SMath.sin(Math.PI / 6, false), 1e-12);
        // The digit count is the number of places after the point, and 1234567.0 switches to
        // e-notation.
        assertEquals("1.23e6", SMath.round(1234567.0, 2));
        assertEquals("2.500", SMath.round(2.5, 3));
        assertEquals("0.67", SMath.round(2.0 / 3, 2));
        // Float noise is removed, so 0.1 + 0.2 becomes exactly 0.3; 1/3 is cut to five decimals.
        assertEquals(0.3, SMath.eliminateRoundoff(0.1 + 0.2), 0);
        assertEquals(0.33333, SMath.eliminateRoundoff(1.0 / 3), 0);
        assertEquals(1.25, SMath.eliminateRoundoff(1.25, -2), 0);
        assertEquals(-1.0, SMath.sign(-2), 0);
        // A value as small as 1e-12 counts as zero for sign.
        assertEquals(0.0, SMath.sign(1e-12), 0);
        assertEquals(0.0, SMath.stepf(0), 0);
        assertEquals(1.0, SMath.stepf(0.1), 0);
        assertEquals(0.0, SMath.ppo(-1), 0);
        // Negative inputs keep their sign: -2.75 splits off -0.75, and -2.5 truncates toward zero
        // to -2.
        assertEquals(-0.75, SMath.fractional(-2.75), 1e-12);
        assertEquals(-2, SMath.integral(-2.5));
        assertEquals(3.0, SMath.log10(1000), 1e-12);
        assertEquals(3.0, SMath.logb(8, 2), 1e-12);
        assertTrue(SMath.isMultipleOf(9, 3));
        assertFalse(SMath.isMultipleOf(10, 3));
        assertTrue(SMath.isMultipleOf(0, 0));
        assertTrue(SMath.isMultipleOfLong(9, 3));
        assertTrue(SMath.isDigit('7'));
        assertFalse(SMath.isDigit('a'));
    }
}
