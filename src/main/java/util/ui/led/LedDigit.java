package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/** A seven-segment digit; all segments are unlit while it is disabled. */
public class LedDigit extends LedElement {

    /**
     * In units of the height: a digit 0.5 wide, segments 0.1 thick, each shortened by GAP at both
     * ends so neighbours never touch.
     */
    private static final double WIDTH = 0.5, THICKNESS = 0.1, GAP = 0.012;
    /** Segments a-g (top, upper right, lower right, bottom, lower left, upper left, middle). */
    private static final Path2D[] SEGMENTS = {
        horizontal(THICKNESS / 2), vertical(WIDTH - THICKNESS / 2, THICKNESS / 2, 0.5),
        vertical(WIDTH - THICKNESS / 2, 0.5, 1 - THICKNESS / 2), horizontal(1 - THICKNESS / 2),
        vertical(THICKNESS / 2, 0.5, 1 - THICKNESS / 2), vertical(THICKNESS / 2, THICKNESS / 2, 0.5),
        horizontal(0.5)
    };
    /** The lit segments of each digit, bit i for segment i. */
    private static final int[] PATTERNS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

    private int digit;

    /** Shows the given digit. */
    public void setDigit(int digit) {
        // Keeps digit a valid index into PATTERNS.
        if (digit < 0 || digit > 9) {
            throw new IllegalArgumentException("not a digit: " + digit);
        }
        this.digit = digit;
        repaint();
    }

    @Override
    protected double width() {
        return WIDTH;
    }

    @Override
    protected void draw(Graphics2D g, Color lit, Color unlit) {
        for (int i = 0; i < SEGMENTS.length; i++) {
            // Digit 1 is 0x06, bits 1 and 2, so only the upper and lower right segments light.
            boolean on = isEnabled() && (PATTERNS[digit] & 1 << i) != 0;
            g.setColor(on ? lit : unlit);
            g.fill(SEGMENTS[i]);
        }
    }

    private static Path2D horizontal(double y) {
        // Runs between the vertical segments' centre lines, 0.05 to 0.45, less GAP: 0.062 to
        // 0.438.
        return hexagon(THICKNESS / 2 + GAP, y, WIDTH - THICKNESS / 2 - GAP, y);
    }

    private static Path2D vertical(double x, double y0, double y1) {
        return hexagon(x, y0 + GAP, x, y1 - GAP);
    }

    /** A segment with pointed ends from (x0, y0) to (x1, y1). */
    private static Path2D hexagon(double x0, double y0, double x1, double y1) {
        // Exact equality picks the direction: x0 == x1 is vertical (dx = h), y0 == y1 horizontal
        // (dy = h); both ends get 45° points h long, and the segment is 2h = THICKNESS thick.
        double h = THICKNESS / 2, dx = x0 == x1 ? h : 0, dy = y0 == y1 ? h : 0;
        Path2D path = new Path2D.Double();
        path.moveTo(x0, y0);
        path.lineTo(x0 + dy - dx, y0 + dx - dy);
        path.lineTo(x1 - dy - dx, y1 - dx - dy);
        path.lineTo(x1, y1);
        path.lineTo(x1 - dy + dx, y1 - dx + dy);
        path.lineTo(x0 + dy + dx, y0 + dx + dy);
        path.closePath();
        return path;
    }
}
