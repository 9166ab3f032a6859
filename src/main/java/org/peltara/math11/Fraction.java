package org.peltara.math11;

/**
 * A fraction of ints. All of the logic is LongFraction's.
 */
public class Fraction extends LongFraction {
    public Fraction(int n, int d) {
        super(n, d);
    }

    public Fraction(String s) throws NumberFormatException {
        super(s);
    }
}
