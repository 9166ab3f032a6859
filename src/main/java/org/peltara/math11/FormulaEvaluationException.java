package org.peltara.math11;

/**
 * Raised when a formula cannot be evaluated, e.g. on a division by zero.
 */
public class FormulaEvaluationException extends FormulaGenericException {
    public FormulaEvaluationException(String message) {
        super(message);
    }
}
