package org.peltara.math11;

/**
 * Thrown when a decimal cannot be turned into a fraction, e.g. by SMath.convert_to_fraction when
 * it has too many decimal places.
 */
public class DecimalsException extends Exception {
    public DecimalsException(String message) {
        super(message);
    }
}
