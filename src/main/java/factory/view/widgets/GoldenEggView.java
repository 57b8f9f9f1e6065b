package factory.view.widgets;

import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

/** A golden egg: tall, glinting, and to be left alone. */
public class GoldenEggView extends WidgetView {

    /** The glint pulses with this period in seconds. */
    private static final double GLINT_PERIOD = 1.5;

    /** An egg for the given simulation. */
    public GoldenEggView(Simulation<WidgetView> sim) {
        super(Widget.GOLDEN_EGG, 30, 50, 30, new Color(230, 180, 40));
    }

    @Override
    protected Shape shape(double w, double h) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(0, 0);
        // The control points sit wider near the base than near the top, so the egg is fattest
        // below its middle.
        p.curveTo(0.78 * w, 0, 0.52 * w, -h, 0, -h);
        // This mirrors the first curve about x = 0, back down to the base point.
        p.curveTo(-0.52 * w, -h, -0.78 * w, 0, 0, 0);
        p.closePath();
        return p;
    }

    /** A four-pointed glint on the upper left that grows and shrinks over time. */
    @Override
    protected void decorate(Graphics2D g, double w, double h, DynamicState dynamics) {
        // The radius swings between 1 and 4 once per GLINT_PERIOD, and is 2.5 at time 0.
        double r = 2.5 + 1.5 * Math.sin(2 * Math.PI * dynamics.time() / GLINT_PERIOD);
        // q, a quarter of r, sets how thin the star's arms are between its four points.
        double x = -0.18 * w, y = -0.68 * h, q = r / 4;
        Path2D.Double star = new Path2D.Double();
        star.moveTo(x, y - r);
        star.lineTo(x + q, y - q);
        star.lineTo(x + r, y);
        star.lineTo(x + q, y + q);
        star.lineTo(x, y + r);
        star.lineTo(x - q, y + q);
        star.lineTo(x - r, y);
        star.lineTo(x - q, y - q);
        star.closePath();
        g.setColor(Color.WHITE);
        g.fill(star);
    }
}
