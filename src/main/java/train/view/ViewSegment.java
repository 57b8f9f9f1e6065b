package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import train.model.DockableSegment;
import train.model.ThreadManagedResource;

import util.Location;

/** A track segment at one location, drawn idle, occupied by a train, or outlined. */
class ViewSegment extends DockableSegment {
	private static final Color SLEEPER_COLOR = new Color(0xE2E0DD);
	private static final Color OUTLINE_COLOR = Color.DARK_GRAY;
	/** Size of a segment's glyph: the 20-pixel spacing of segments along a track. */
	private static final int SIZE = 20;

	/** The colour of the train on this segment, or null when it is free. */
	volatile Color trainColor;

	ViewSegment(Location loc) {
		super(loc);
	}

	/** Draws every segment as it looks without a train: a sleeper, with a ring at crossings. */
	static void drawAllIdle(DockableSegment.SegmentMap<ViewSegment> map, Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(SLEEPER_COLOR);
		g.setStroke(new BasicStroke(2));
		for (ViewSegment s : map) {
			// A 6-pixel dot is centred on the location, for example at (100,60) from (97,57).
			g.fillOval(s.loc.x() - 3, s.loc.y() - 3, 6, 6);
			if (s.isCrossing) {
				// A 14-pixel ring is centred the same way.
				g.drawOval(s.loc.x() - 7, s.loc.y() - 7, 14, 14);
			}
		}
	}

	/** Draws every occupied segment in its train's colour, with edges at least a pixel wide. */
	static void drawAllActive(DockableSegment.SegmentMap<ViewSegment> map, Graphics2D g, double scale) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The stroke is at least 1/scale units, so it stays one pixel after scaling; at scale 0.25
		// it is 4 units.
		g.setStroke(new BasicStroke((float) Math.max(1.5, 1 / scale)));
		for (ViewSegment s : map) {
			// The colour is read once because train threads change it while this paints.
			Color color = s.trainColor;
			if (color != null) {
				// This moves the origin to the glyph box's corner, for example (90,50) for a
				// location at (100,60). The next translate moves it back.
				g.translate(s.loc.x() - SIZE / 2, s.loc.y() - SIZE / 2);
				glyph(g, color);
				g.translate(SIZE / 2 - s.loc.x(), SIZE / 2 - s.loc.y());
			}
		}
	}

	/** Outlines the segments of the route offered for interruption; nothing for null. */
	static void drawStatusOutline(DockableSegment.SegmentMap<ViewSegment> map, ThreadManagedResource route, Graphics2D g) {
		if (route instanceof ViewRoute) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(OUTLINE_COLOR);
			g.setStroke(new BasicStroke(4));
			for (ViewSegment s : ((ViewRoute) route).segments) {
				// The ring lies 2 pixels outside the 20-pixel glyph box on every side, 24 pixels
				// across.
				g.drawOval(s.loc.x() - SIZE / 2 - 2, s.loc.y() - SIZE / 2 - 2, SIZE + 4, SIZE + 4);
			}
		}
	}

	/** Draws one segment's glyph in a 20 by 20 box at the origin; null is a terminated route. */
	static void render(Graphics2D g, Color color) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(1.5f));
		glyph(g, color);
	}

	private static void glyph(Graphics2D g, Color color) {
		// With no colour only the gray outline is drawn, without a fill.
		if (color == null) {
			g.setColor(Color.GRAY);
		} else {
			g.setColor(color);
			// The fill is inset 1 pixel, so the 1.5-pixel outline stays inside the 20-pixel box.
			g.fillOval(1, 1, SIZE - 2, SIZE - 2);
			g.setColor(color.darker());
		}
		g.drawOval(1, 1, SIZE - 2, SIZE - 2);
	}
}
