package factory.view.widgets;

import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import util.ui.ColorUtil;

/**
 * A widget on the belt: its kind, where it is and what has been done to it. A pressed widget is
 * drawn flattened, a painted one in {@link #PAINT_COLOR}, a damaged one smeared.
 */
public abstract class WidgetView {

    /** The colour of the sprayer's paint. */
    public static final Color PAINT_COLOR = new Color(220, 40, 50);

    private static final double BELT_Y = 108;
    private static final Color SHADOW = new Color(0, 0, 0, 50);
    /** How far a damaged widget's top is smeared to the left, per unit of its height. */
    private static final double DAMAGE_SHEAR = 0.4;

    /** The kind of widget. */
    public final Widget kind;
    /** The x coordinate of the widget's centre on the belt. */
    public volatile double position;

    private final double width, height, flatHeight;
    private final Color color;
    private volatile double pressed, painted;
    private volatile boolean damaged;

    /**
     * A widget of the given size and colour. Fully pressed, it is flatHeight high and wider, so
     * that its area stays about the same.
     */
    protected WidgetView(Widget kind, double width, double height, double flatHeight, Color color) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.flatHeight = flatHeight;
        this.color = color;
    }

    /** Sets how much the widget has been pressed and painted, each from 0 (not) to 1 (fully). */
    public void setState(double pressed, double painted) {
        this.pressed = pressed;
        this.painted = painted;
    }

    /** How much the widget has been pressed, from 0 to 1. */
    public double pressed() {
        return pressed;
    }

    /** How much the widget has been painted, from 0 to 1. */
    public double painted() {
        return painted;
    }

    /** Marks the widget as damaged, as by pressing it while it moves. */
    public void damage() {
        damaged = true;
    }

    /**
     * Tells whether the widget passes: not damaged and given exactly its treatment (a marble fully
     * painted, a blob fully pressed, an egg neither).
     */
    public boolean isOk() {
        // The switch has no default, so every Widget constant needs a case here or this stops
        // compiling.
        return !damaged && switch (kind) {
            // The checks are exact: any pressing at all fails a marble, and painting must reach 1.
            case BLUE_MARBLE -> pressed == 0 && painted >= 1;
            case GREEN_BLOB -> pressed >= 1 && painted == 0;
            case GOLDEN_EGG -> pressed == 0 && painted == 0;
        };
    }

    /**
     * Draws the widget standing on the belt at its position, or, for an icon, at x = 0 without a
     * shadow. Scale is the number of pixels per unit; quality adds shading.
     */
    public void draw(Graphics2D g, DynamicState dynamics, double scale, boolean quality, boolean icon) {
        // The height falls linearly with pressed. A green blob fully pressed is 30 high and 34 *
        // sqrt(40 / 30) ≈ 39.3 wide, about 1178 units of area instead of 1360.
        double h = height - (height - flatHeight) * pressed;
        double w = width * Math.sqrt(height / h);
        // The translate and shear are left on g, so the caller must restore its transform after
        // this.
        g.translate(icon ? 0 : position, BELT_Y);
        if (!icon) {
            g.setColor(SHADOW);
            // The shadow is drawn before the shear, so it stays flat under a leaning widget.
            g.fill(new Ellipse2D.Double(-w / 2 - 2, -1.5, w + 4, 3));
        }
        // A shear moves x by the factor times y, and y is negative above the belt. A positive
        // factor leans the top left while the base stays put.
        g.shear(-dynamics.sway() + (damaged ? DAMAGE_SHEAR : 0), 0);
        Color c = ColorUtil.interpolateColor(painted, color, PAINT_COLOR);
        Shape shape = shape(w, h);
        if (quality) {
            // The highlight is centred up and to the left, with a radius of 0.8 of the larger
            // side.
            g.setPaint(new RadialGradientPaint((float) (-0.2 * w), (float) (-0.7 * h),
                    (float) (0.8 * Math.max(w, h)), new float[] { 0f, 0.3f, 1f },
                    new Color[] { ColorUtil.interpolateColor(0.6, c, Color.WHITE), c, c.darker() }));
        } else {
            g.setColor(c);
        }
        g.fill(shape);
        // A width of 1 / scale keeps the outline one pixel wide at any zoom.
        g.setStroke(new BasicStroke((float) (1 / scale)));
        g.setColor(c.darker().darker());
        g.draw(shape);
        if (quality) {
            decorate(g, w, h, dynamics);
        }
    }

    /** The outline of a widget w wide and h high, standing on (0, 0). */
    protected abstract Shape shape(double w, double h);

    /** Draws details over the shaded widget; nothing by default. */
    protected void decorate(Graphics2D g, double w, double h, DynamicState dynamics) { }
}
