/*
 * Draws a colon as two squares, each a tenth of the height on a side, centred at 0.3 and 0.7 of
 * the height, and lit only while enabled.
 */
package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** A colon between digits; unlit while it is disabled. */
public class LedColon extends LedElement {

    private static final double SIZE = 0.1;

    @Override
    protected double width() {
        return SIZE;
    }

    @Override
    protected void draw(Graphics2D g, Color lit, Color unlit) {
        g.setColor(isEnabled() ? lit : unlit);
        g.fill(new Rectangle2D.Double(0, 0.3 - SIZE / 2, SIZE, SIZE));
        g.fill(new Rectangle2D.Double(0, 0.7 - SIZE / 2, SIZE, SIZE));
    }
}
