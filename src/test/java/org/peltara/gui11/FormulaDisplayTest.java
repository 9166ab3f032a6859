/*
 * Draws FormulaDisplay into off-screen images and judges the output by which pixel columns hold
 * ink. The tests cover centring, node colours, the punctuation of a function call, shrinking to
 * fit, and fraction display. Each test's frame is disposed afterwards.
 */
package org.peltara.gui11;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;
import org.peltara.math11.Formula;

public class FormulaDisplayTest {

    private Frame frame = new Frame();

    @After
    public void dispose() {
        frame.dispose();
    }

    /**
     * addNotify gives the frame and the display native peers without showing the window. paint is
     * then called directly on the image's Graphics.
     */
    private BufferedImage draw(FormulaDisplay display, int width) {
        frame.setLayout(null);
        frame.add(display);
        display.setBounds(0, 0, width, 60);
        frame.addNotify();
        BufferedImage image = new BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB);
        display.paint(image.getGraphics());
        return image;
    }

    private static FormulaDisplay display(String formula) throws Exception {
        return new FormulaDisplay(new Formula(formula));
    }

    /** Leftmost and rightmost columns that hold a pixel of the given colour, or any non-white one. */
    private static int[] inkColumns(BufferedImage image, Color color) {
        // The result stays {-1, -1} when no pixel matches. Columns are scanned left to right, so
        // the first hit fixes the left edge and the last hit the right edge.
        int[] columns = {-1, -1};
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Masking with 0xffffff drops the alpha byte, so only the colour is compared.
                int rgb = image.getRGB(x, y) & 0xffffff;
                if (color == null ? rgb != 0xffffff : rgb == (color.getRGB() & 0xffffff)) {
                    if (columns[0] == -1) {
                        columns[0] = x;
                    }
                    columns[1] = x;
                }
            }
        }
        return columns;
    }

    /**
     * Both images are expected to have the same size, because only a's bounds are walked.
     */
    private static boolean samePixels(BufferedImage a, BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void drawsCentredWithNodeColours() throws Exception {
        FormulaDisplay display = display("2x+1");
        // Node ids run against reading order, so in "2x+1" id 2 is the x.
        display.setNodeColor(Color.red, 2);    // x
        BufferedImage image = draw(display, 300);
        int[] ink = inkColumns(image, null);
        int[] red = inkColumns(image, Color.red);
        assertTrue(ink[0] > 20);
        // The width is 300, so 299 - ink[1] is the right margin. The left margin and the right
        // margin must agree within 4 pixels.
        assertEquals(ink[0], 299 - ink[1], 4);
        assertTrue(red[0] > ink[0] && red[1] < ink[1]);
        // Nodes that were never coloured report black.
        assertEquals(Color.black, display.getNodeColor(0));
    }

    @Test
    public void drawsTheCommasAndParenthesesOfACall() throws Exception {
        int[] ink = inkColumns(draw(display("numinteg(sin(t), t, 0, x, 0.001)"), 600), null);
        // The expected width is taken from the text with no spaces after the commas, in bold Serif
        // at 28 points, within 6 pixels.
        int width = frame.getFontMetrics(new Font("Serif", Font.BOLD, 28)).stringWidth("numinteg(sin(t),t,0,x,0.001)");
        assertEquals(width, ink[1] - ink[0], 6);
    }

    @Test
    public void shrinksTheFontToFit() throws Exception {
        // At 120 pixels wide, the test expects the ink to keep clear of both edge columns.
        int[] ink = inkColumns(draw(display("123456789+123456789+123456789"), 120), null);
        assertTrue(ink[0] > 0);
        assertTrue(ink[1] < 119);
    }

    @Test
    public void drawsConstantsAsFractions() throws Exception {
        FormulaDisplay decimals = display("0.25x+0.5");
        // With fractions turned on, 0.25 and 0.5 must draw pixel for pixel like 1/4 and 1/2 typed
        // directly. Without it, the last assertion expects the drawings to differ.
        decimals.setUseFractions(true);
        BufferedImage drawn = draw(decimals, 300);
        BufferedImage fractions = draw(display("1/4x+1/2"), 300);
        assertTrue(samePixels(fractions, drawn));
        assertFalse(samePixels(fractions, draw(display("0.25x+0.5"), 300)));
    }
}
