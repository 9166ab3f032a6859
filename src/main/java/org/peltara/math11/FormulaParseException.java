package org.peltara.math11;

/**
 * Raised when a formula does not parse. It carries the formula and the span of the bad token,
 * from start to end inclusive.
 */
public class FormulaParseException extends FormulaGenericException {
    private String formula;
    private int start;
    private int end;

    public FormulaParseException(String message, String formula, int start, int end) {
        super(message);
        this.formula = formula;
        this.start = start;
        this.end = end;
    }

    public String getFormula() {
        return formula;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
