package lift.view.backdrops;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import lift.model.LiftState;

import util.ui.CachedScalableImage;

/**
 * A still part of the scene, at a fixed x, drawn from a cached bitmap. Floors are seen
 * obliquely from above: the back edge of a floor surface lies {@link LiftState#FLOOR_DEPTH}
 * higher and further left than its front edge, under which the slab edge shows.
 */
public abstract class Backdrop extends CachedScalableImage {

	/** The colour of the edges of floors, also used for the accent lines over the shaft. */
	public static final Color FLOOR_EDGE_COLOR = new Color(0.45f, 0.45f, 0.5f);

	/** The stroke of those edges and accent lines. */
	public static final Stroke ACCENT_LINE_STROKE = new BasicStroke(1.0f);

	private final int x;

	/** Creates a backdrop of the given size, to be drawn at x. */
	protected Backdrop(int x, int width, int height) {
		super(width, height);
		this.x = x;
	}

	/** Draws the backdrop at its x and the given y, rendered for the given scale. */
	public void draw(Graphics2D g, double scale, double y) {
		// The x is fixed and the y is given per call, because the cage backdrop moves with the
		// lift.
		draw(g, x, y, scale);
	}

	/**
	 * Draws a horizontal surface (a floor or a roof) with its back edge at y from x0 to x1, and
	 * its slab edge below the front edge.
	 */
	protected static void drawSurface(Graphics2D g, double x0, double x1, double y) {
		final double d = LiftState.FLOOR_DEPTH;
		// This is an anonymous Path2D.Double whose initializer traces the surface.
		fillAndOutline(g, new Path2D.Double() {{
			moveTo(x0, y);
			lineTo(x1, y);
			// The front edge lies FLOOR_DEPTH (26) lower and further right than the back edge.
			lineTo(x1 + d, y + d);
			lineTo(x0 + d, y + d);
			closePath();
		}}, Color.LIGHT_GRAY);
		// The slab edge hangs below the front edge, as wide as the surface and 8 thick.
		fillAndOutline(g, new Rectangle2D.Double(x0 + d, y + d, x1 - x0, LiftState.SLAB_THICKNESS), Color.GRAY);
	}

	/** Fills a shape in the given colour and outlines it as a floor edge. */
	protected static void fillAndOutline(Graphics2D g, Shape shape, Color color) {
		g.setColor(color);
		g.fill(shape);
		g.setColor(FLOOR_EDGE_COLOR);
		g.setStroke(ACCENT_LINE_STROKE);
		g.draw(shape);
	}
}
