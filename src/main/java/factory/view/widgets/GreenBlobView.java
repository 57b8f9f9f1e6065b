package factory.view.widgets;

import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;

/** A green blob: a gumdrop, to be pressed flat. */
public class GreenBlobView extends WidgetView {

    /** A blob for the given simulation. */
    public GreenBlobView(Simulation<WidgetView> sim) {
        // Fully pressed, this blob is 30 high instead of 40.
        super(Widget.GREEN_BLOB, 34, 40, 30, new Color(60, 180, 70));
    }

    @Override
    protected Shape shape(double w, double h) {
        Path2D.Double p = new Path2D.Double();
        // The base runs along y = 0 from -w/2 to w/2; the closePath draws it. The first control
        // points lie outside the base, so the sides bulge before rounding over the top.
        p.moveTo(-w / 2, 0);
        p.curveTo(-0.55 * w, -0.7 * h, -0.3 * w, -h, 0, -h);
        p.curveTo(0.3 * w, -h, 0.55 * w, -0.7 * h, w / 2, 0);
        p.closePath();
        return p;
    }
}
