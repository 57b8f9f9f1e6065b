package factory.view.widgets;

import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/** A blue marble: a ball, to be painted. */
public class BlueMarbleView extends WidgetView {

    /** A marble for the given simulation. */
    public BlueMarbleView(Simulation<WidgetView> sim) {
        // Fully pressed, this marble would be 18 high instead of 30.
        super(Widget.BLUE_MARBLE, 30, 30, 18, new Color(40, 90, 220));
    }

    @Override
    protected Shape shape(double w, double h) {
        // Standing on (0, 0): x runs from -w/2 to w/2 and y from -h up to 0.
        return new Ellipse2D.Double(-w / 2, -h, w, h);
    }
}
