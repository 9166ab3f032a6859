/*
 * Parses the formula given as the first argument, or a default when there is none, and shows it in
 * a FormulaDisplay. Each action from the x field evaluates the formula at the typed value and
 * writes the result into a label under it. A parse error ends the program before any window is
 * built. An evaluation error or a number error is shown in the label instead.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.peltara.gui11.FormulaDisplay;
import org.peltara.gui11.NumInput;
import org.peltara.math11.Formula;
import org.peltara.math11.FormulaEvaluationException;
import org.peltara.math11.FormulaParseException;

/**
 * Shows the formula given as argument, and f(x) for the x typed (Enter or Tab).
 * Run: java -cp target/classes examples/FormulaExample.java "2x^2+sin(x)"
 */
public class FormulaExample {
    public static void main(String[] args) {
        Formula formula;
        try {
            formula = new Formula(args.length > 0 ? args[0] : "2x^2+sin(x)");
        } catch (FormulaParseException e) {
            // The start and end come from the exception, and they mark the bad token's characters,
            // both ends included.
            System.err.println(e.getMessage() + " (characters " + e.getStart() + " to " + e.getEnd() + ")");
            System.exit(1);
            // System.exit is an ordinary call to the compiler, so this return is what leaves
            // formula definitely assigned after the try, and so lets the listener below capture
            // it.
            return;
        }
        Frame frame = new Frame("f(x)");
        FormulaDisplay display = new FormulaDisplay(formula);
        display.setSize(400, 80);
        NumInput input = new NumInput("0", 10);
        Label result = new Label("Type x and press Enter");
        // NumInputTest shows that Tab as well as Enter fires this listener, so leaving the field
        // also recomputes the result.
        input.addActionListener(e -> {
            try {
                // getDouble is called twice, and each call rereads the field's text. A blank or
                // malformed entry throws NumberFormatException with one of NumInput's messages,
                // which is caught below.
                result.setText("f(" + input.getDouble() + ") = " + formula.evaluate(input.getDouble()));
            } catch (FormulaEvaluationException | NumberFormatException ex) {
                result.setText(ex.getMessage());
            }
        });
        Panel row = new Panel();
        row.add(new Label("x ="));
        row.add(input);
        // Frame's default layout is BorderLayout, so the formula sits on top, the input row in the
        // middle and the result at the bottom.
        frame.add(display, BorderLayout.NORTH);
        frame.add(row, BorderLayout.CENTER);
        frame.add(result, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }
}
