package clock.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import util.ui.led.LedElement;

/** A bell telling that the alarm is on; unlit while disabled, so its panel can blink it. */
public class AlarmIndicator extends LedElement {

	/**
	 * Unit-square coordinates. The bell spans x 0.1 to 0.9, matching width() 1.
	 */
	private static final Path2D BELL = new Path2D.Double();
	static {
		BELL.moveTo(0.1, 0.8);
		BELL.quadTo(0.25, 0.7, 0.25, 0.4);
		BELL.curveTo(0.25, 0.05, 0.75, 0.05, 0.75, 0.4);
		BELL.quadTo(0.75, 0.7, 0.9, 0.8);
		BELL.closePath();
		// Appended unconnected: the knob on top and the clapper below the rim are separate
		// subpaths.
		BELL.append(new Ellipse2D.Double(0.43, 0.02, 0.14, 0.14), false);
		BELL.append(new Ellipse2D.Double(0.4, 0.8, 0.2, 0.18), false);
	}

	@Override
	protected double width() {
		return 1;
	}

	@Override
	protected void draw(Graphics2D g, Color lit, Color unlit) {
		g.setColor(isEnabled() ? lit : unlit);
		g.fill(BELL);
	}
}
