/*
 * Renders WashExample's garments for 120 time values 500 apart and counts near-white pixels on
 * each side of x 290. Each side must show more than two distinct counts, so sparkles both appear
 * and change from frame to frame.
 */
package wash.simulation.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WashExampleTest {

    /** Counts the white sparkle pixels left and right of the gap between the garments. */
    private static int[] sparklePixels(BufferedImage image) {
        int[] counts = new int[2];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The mask keeps each channel's high nibble, so a pixel counts only if every
                // channel is at least 0xF0. For example, 0xF5F8FF counts, while 0xEFFFFF does not,
                // since its red channel masks to 0xE0.
                if ((image.getRGB(x, y) & 0xF0F0F0) == 0xF0F0F0) {
                    counts[x < 290 ? 0 : 1]++;
                }
            }
        }
        return counts;
    }

    @Test
    void sparklesComeAndGoOnBothGarments() {
        WashExample example = new WashExample();
        BufferedImage image = new BufferedImage(572, 305, BufferedImage.TYPE_INT_RGB);
        Set<Integer> shirt = new HashSet<>(), socks = new HashSet<>();
        for (long t = 1_000_000; t < 1_060_000; t += 500) {
            Graphics2D g = image.createGraphics();
            g.setColor(WashExample.BACKGROUND);
            // Repainting the background each frame keeps sparkles from earlier frames out of the
            // counts.
            g.fillRect(0, 0, 572, 305);
            example.paintGarments(g, t, 16);
            g.dispose();
            int[] counts = sparklePixels(image);
            shirt.add(counts[0]);
            socks.add(counts[1]);
        }
        // sparkles appear (some frame has white pixels) and vanish again (the counts vary)
        assertTrue(shirt.size() > 2 && socks.size() > 2, shirt + " " + socks);
    }
}
