package lift.view.backdrops;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import lift.model.LiftState;

/**
 * The lift cage, drawn at the shaft's x with its top {@link LiftState#FLOOR_DEPTH} +
 * {@link LiftState#SLAB_THICKNESS} above the cage's y: roof, back wall and floor. Its sides are
 * the shaft walls with their doors.
 */
public class LiftCageBackdrop extends Backdrop {

	/** The cage's y within the image. */
	private static final int TOP = LiftState.FLOOR_DEPTH + LiftState.SLAB_THICKNESS;

	private final int shaftWidth;

	/** Creates a cage as wide as the shaft. */
	public LiftCageBackdrop(int shaftWidth) {
		// The height, 34 + 105 = 139, ends with the floor's slab edge: back edge at 105, front
		// edge at 131, slab down to 139.
		super(352, shaftWidth, TOP + LiftState.FLOOR_SPACING);
		this.shaftWidth = shaftWidth;
	}

	@Override
	protected void render(Graphics2D g) {
		final int d = LiftState.FLOOR_DEPTH;
		// The back wall runs from the roof's back edge at y = 8 down to the floor's back edge at
		// 105.
		fillAndOutline(g, new Rectangle2D.Double(0, TOP - d, shaftWidth - d, d + LiftState.ROOM_HEIGHT), Color.WHITE);
		drawSurface(g, 0, shaftWidth - d, TOP + LiftState.ROOM_HEIGHT);
		// The roof's slab edge ends at y = 34, which is TOP, the cage's y.
		drawSurface(g, 0, shaftWidth - d, 0);
	}
}
