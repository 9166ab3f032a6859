/*
 * Checks that LineGraphData keeps a series of points together with its drawing style, and how
 * setData treats arrays of unequal and equal length.
 */
package org.peltara.data;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class LineGraphDataTest {

    @Test
    public void holdsAPlottedSeries() {
        double[] x = {0, 1, 2, 3};
        double[] y = {0, 1, 4, 9};
        LineGraphData data = new LineGraphData(3, x, y);
        // The source array is changed after construction, yet the expected x values stay {0, 1,
        // 2}, so the constructor keeps a copy of the first n values.
        x[0] = 5;
        assertEquals(3, data.getNData());
        assertArrayEquals(new double[] {0, 1, 2}, data.getIndVariable(), 0);
        assertArrayEquals(new double[] {0, 1, 4}, data.getDepVariable(), 0);
        assertEquals(Color.red, data.getColor());
        assertTrue(data.isConnected());
        assertEquals(LineGraphData.DOT, data.getMarkerType());
        assertArrayEquals(new boolean[] {true, true, true}, data.getFilled());
        data.setFilled(false, 1);
        assertFalse(data.getFilled()[1]);

        // The arrays' lengths differ (1 and 2), and the test expects the point count to stay at 3,
        // so the call is ignored.
        data.setData(new double[] {1}, new double[] {1, 2});
        assertEquals(3, data.getNData());
        // With arrays of equal length, the count follows their length (4), and the same array
        // object is kept rather than copied.
        data.setData(x, y);
        assertEquals(4, data.getNData());
        assertSame(x, data.getIndVariable());

        // The getters show that the 4 here is returned as the dot size and the 2 as the line
        // width.
        data = new LineGraphData(2, x, y, Color.blue, 4, false, 2, new boolean[] {false, true}, LineGraphData.STAR);
        assertFalse(data.getFilled()[0]);
        assertEquals(LineGraphData.STAR, data.getMarkerType());
        assertEquals(2, data.getLineWidth());
        assertEquals(4, data.getDotSize());
    }
}
