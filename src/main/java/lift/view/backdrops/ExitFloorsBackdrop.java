package lift.view.backdrops;

import java.awt.Graphics2D;

import lift.model.LiftState;

/** The floors of the exit corridors, from the back edge of the shaft's exit wall to the right end. */
public class ExitFloorsBackdrop extends Backdrop {

	private final int nbrFloors;

	/** Creates the exit floors of a lift with the given number of floors, to be drawn at x. */
	public ExitFloorsBackdrop(int x, int nbrFloors) {
		super(x, LiftState.FLOOR_DEPTH + LiftState.EXIT_CORRIDOR_LENGTH, nbrFloors*LiftState.FLOOR_SPACING - LiftState.SLAB_THICKNESS);
		this.nbrFloors = nbrFloors;
	}

	@Override
	protected void render(Graphics2D g) {
		for (int floor = 0; floor < nbrFloors; ++floor) {
			// The back edges start at 0, so the front edges start at 26, and the surfaces need the
			// full 26 + 240 width.
			drawSurface(g, 0, LiftState.FLOOR_DEPTH + LiftState.EXIT_CORRIDOR_LENGTH, floor*LiftState.FLOOR_SPACING + LiftState.ROOM_HEIGHT);
		}
	}
}
