/*
 * Checks that Location.fromData splits on any whitespace, reads negative coordinates, and returns
 * an empty array for empty input.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class LocationTest {

    @Test
    void fromDataReadsWhitespaceSeparatedPairs() {
        assertArrayEquals(new Location[] { new Location(150, 350), new Location(7, -2), new Location(0, 0) },
                          Location.fromData(" 150,350\n 7,-2\t0,0 "));
        assertArrayEquals(new Location[0], Location.fromData(""));
    }
}
