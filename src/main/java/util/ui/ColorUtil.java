package util.ui;

import java.awt.Color;

/** Colour helpers. */
public class ColorUtil {

    /** A fully transparent colour. */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /** Returns the colour a fraction t of the way from a (t = 0) to b (t = 1), alpha included. */
    public static Color interpolateColor(double t, Color a, Color b) {
        return new Color(
            mix(t, a.getRed(), b.getRed()),
            mix(t, a.getGreen(), b.getGreen()),
            mix(t, a.getBlue(), b.getBlue()),
            mix(t, a.getAlpha(), b.getAlpha()));
    }

    /** Returns the given colour with zero alpha, for gradients that fade it out. */
    public static Color transparent(Color c) {
        // Only alpha changes; red, green and blue stay, so a gradient to this colour fades without
        // darkening.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
    }

    private static int mix(double t, int a, int b) {
        // The result is rounded; t=0.5 from 0 to 255 gives 128. A t outside 0 to 1 can leave 0 to
        // 255, which Color rejects.
        return (int) Math.round(a + t * (b - a));
    }
}
