package org.peltara.math11;

/**
 * Base of the exceptions raised while parsing or evaluating a formula.
 */
public class FormulaGenericException extends Exception {
    public FormulaGenericException(String message) {
        super(message);
    }
}
