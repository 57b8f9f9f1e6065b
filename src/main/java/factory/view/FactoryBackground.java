package factory.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import util.ui.CachedScalableImage;
import util.ui.RoundedGradientParams;

/**
 * The still parts of the 400x164 factory scene: the belt around its two wheels (centred at x = 0
 * and 400, y = 132), the press housing with its piston rod and the sprayer housing with its
 * nozzle.
 */
public class FactoryBackground extends CachedScalableImage {

    /** The bright middle of round tool parts. */
    public static final Color TOOL_METAL_BRIGHT = new Color(0xE4E8EC);
    /** The dark edge of round tool parts. */
    public static final Color TOOL_METAL_DARK = new Color(0x5A626C);
    /** The colour of the wheels' spokes. */
    public static final Color WHEEL_COLOR = new Color(0xB4B8BC);
    /** Shading across a piston rod. */
    public static final RoundedGradientParams PISTON_PARAMS =
            new RoundedGradientParams(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 3).mirrored();

    private static final Color BELT_COLOR = new Color(0x3A3C40);
    private static final Color FRAME_COLOR = new Color(0xD4D8DC);
    private static final Color WHEEL_FACE = new Color(0x55595E);
    private static final Color LAMP_SOCKET = new Color(0x2A2C30);

    /** A background to draw at any scale. */
    public FactoryBackground() {
        // Drawn in 400x164 scene units on white, matching Simulation's coordinates.
        super(400, 164, Color.WHITE);
    }

    @Override
    protected void render(Graphics2D g) {
        g.setColor(FRAME_COLOR);
        g.fill(new Rectangle2D.Double(0, 114, 400, 36));
        // A 4-unit ring: the outer rounded rectangle minus the inner one. Its top edge at y = 108
        // is the belt's top in Simulation, and it curves around the wheels at y = 132.
        Area belt = new Area(new RoundRectangle2D.Double(-24, 108, 448, 48, 48, 48));
        belt.subtract(new Area(new RoundRectangle2D.Double(-20, 112, 440, 40, 40, 40)));
        g.setColor(BELT_COLOR);
        g.fill(belt);
        for (int x : new int[] { 0, 400 }) {
            g.setColor(WHEEL_FACE);
            // The wheel face has radius 19 and the hub radius 4, both centred at (x, 132).
            g.fill(new Ellipse2D.Double(x - 19, 113, 38, 38));
            g.setColor(TOOL_METAL_DARK);
            g.fill(new Ellipse2D.Double(x - 4, 128, 8, 8));
        }

        // the press: housing, cylinder and the rod the moving piston slides out of
        housing(g, 98, 142, 30);
        g.setPaint(gradient(110, 130));
        // The cylinder spans 110 to 130 and the rod 117 to 123, both centred on x = 120.
        g.fill(new Rectangle2D.Double(110, 30, 20, 6));
        g.setPaint(gradient(117, 123));
        g.fill(new Rectangle2D.Double(117, 36, 6, 20));

        // the sprayer: housing, pipe and nozzle
        housing(g, 262, 298, 28);
        g.setPaint(gradient(277, 283));
        g.fill(new Rectangle2D.Double(277, 28, 6, 8));
        Path2D.Double nozzle = new Path2D.Double();
        nozzle.moveTo(274, 36);
        nozzle.lineTo(286, 36);
        nozzle.lineTo(283, 42);
        nozzle.lineTo(277, 42);
        nozzle.closePath();
        g.setPaint(gradient(274, 286));
        g.fill(nozzle);
    }

    /** A box from the top of the scene with a dark socket for the tool's indicator light. */
    private static void housing(Graphics2D g, double left, double right, double bottom) {
        g.setPaint(gradient(left, right));
        // Starting at y = -4 puts the top rounded corners outside the scene, so the housing looks
        // hung from the top edge.
        g.fill(new RoundRectangle2D.Double(left, -4, right - left, bottom + 4, 6, 6));
        double middle = (left + right) / 2;
        g.setColor(LAMP_SOCKET);
        g.fill(new Ellipse2D.Double(middle - 3, 5, 6, 6));
    }

    private static LinearGradientPaint gradient(double left, double right) {
        // The gradient spans each part's own width, so every part gets the same shading across it.
        return new LinearGradientPaint((float) left, 0f, (float) right, 0f,
                PISTON_PARAMS.fractions, PISTON_PARAMS.colors);
    }
}
