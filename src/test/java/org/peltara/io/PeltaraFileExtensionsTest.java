/*
 * Pins the exact extension text and the description strings that PeltaraFileExtensions exposes.
 */
package org.peltara.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class PeltaraFileExtensionsTest {

    @Test
    public void extensionsAndTheirDescriptions() {
        // The assertions compare exact strings, so any change to spacing or wording in these
        // constants breaks the test.
        assertEquals("txt", PeltaraFileExtensions.TEXT_FILE_EXTENSION);
        assertEquals("Text file (txt)", PeltaraFileExtensions.TEXT_FILE_DESCRIPTION);
        assertEquals("Algebra Four Game (alg)", PeltaraFileExtensions.ALGAME_FILE_DESCRIPTION);
        assertEquals("Circle Graph Data (cir)", PeltaraFileExtensions.PIECHARTTOOL_FILE_DESCRIPTION);
        assertEquals("Histogram 2(hist2)", PeltaraFileExtensions.HISTOGRAM2_FILE_DESCRIPTION);
    }
}
