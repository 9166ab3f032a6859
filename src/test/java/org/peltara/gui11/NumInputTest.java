/*
 * Checks how NumInput reads text as a double, int or Fraction, and the exact NumberFormatException
 * messages for refused input. Using a real window and a Robot, it also checks that a field selects
 * its text on focus, that Tab fires an INPUT_EVENT action, and that the neighbours set with
 * setPrev and setNext steer Shift-Tab and Tab.
 */
package org.peltara.gui11;

import static org.junit.Assert.*;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.peltara.math11.Fraction;

public class NumInputTest {

    private Frame frame = new Frame();

    @After
    public void dispose() {
        frame.dispose();
    }

    /**
     * The test fails if the read succeeds. It passes only when a NumberFormatException carries
     * exactly the given message.
     */
    private static void assertRefused(NumInput field, String text, Runnable read, String message) {
        field.setText(text);
        try {
            read.run();
            fail(text + " was read");
        } catch (NumberFormatException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void readsNumbersWithItsMessages() {
        // Reading strips the spaces and writes the cleaned text back into the field, so " 1 2 "
        // gives 12.0 and leaves "12".
        NumInput field = new NumInput(" 1 2 ");
        assertEquals(12.0, field.getDouble(), 0);
        assertEquals("12", field.getText());
        // A leading plus sign is accepted and then dropped from the field's text.
        field.setText("+7");
        assertEquals(7, field.getInt());
        assertEquals(7, field.getIntNoFilter());
        assertEquals("7", field.getText());
        field.setText("0.25");
        // The decimal 0.25 comes back reduced, as 1/4.
        Fraction f = field.getFraction();
        assertEquals(1, f.returnNumerator());
        assertEquals(4, f.returnDenominator());
        field.setText("3 / 4");
        assertEquals("3/4", field.getFraction().toString());
        // Text made only of spaces counts as empty. A decimal is refused as an int. A decimal with
        // nine places is refused as a Fraction.
        assertRefused(field, " ", () -> field.getDouble(), NumInput.NUMEMPTY);
        assertRefused(field, "1.5", () -> field.getInt(), NumInput.NUMDECIMAL);
        assertRefused(field, "0.123456789", () -> field.getFraction(), NumInput.NUMFRAC);
    }

    /**
     * Polls up to 50 times, 100 ms apart, which is about 5 s. The final assertion turns a timeout
     * into a test failure.
     */
    private static void waitFor(Robot robot, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            robot.delay(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void selectsOnFocusAndHandlesTab() throws Exception {
        final NumInput first = new NumInput("1", 5);
        final NumInput second = new NumInput("23", 5);
        final NumInput third = new NumInput("4", 5);
        // Shift-Tab from the second field is expected to reach first, and Tab from third is
        // expected to go back to second rather than onward.
        second.setPrev(first);
        third.setNext(second);
        final List<ActionEvent> events = new ArrayList<ActionEvent>();
        second.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                events.add(e);
            }
        });
        frame.setLayout(new FlowLayout());
        frame.add(first);
        frame.add(second);
        frame.add(third);
        frame.pack();
        frame.setVisible(true);
        // Robot sends system-level key events, so the test needs a real display, and the frame
        // must be showing first.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        waitFor(robot, () -> frame.isShowing());
        second.requestFocus();
        waitFor(robot, () -> second.isFocusOwner());
        // Gaining focus is expected to select the field's whole text.
        waitFor(robot, () -> "23".equals(second.getSelectedText()));

        robot.keyPress(KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_TAB);
        waitFor(robot, () -> events.size() == 1);
        // Tab out of second must fire exactly one action, with NumInput's own event id.
        assertEquals(NumInput.INPUT_EVENT, events.get(0).getID());

        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        waitFor(robot, () -> first.isFocusOwner());

        third.requestFocus();
        waitFor(robot, () -> third.isFocusOwner());
        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        waitFor(robot, () -> second.isFocusOwner());

        // Tab from third lands on second because of setNext, not because of the frame's order.
        third.requestFocus();
        waitFor(robot, () -> third.isFocusOwner());
        robot.keyPress(KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_TAB);
        waitFor(robot, () -> second.isFocusOwner());
    }
}
