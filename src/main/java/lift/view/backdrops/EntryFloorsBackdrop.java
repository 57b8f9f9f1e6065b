package lift.view.backdrops;

import java.awt.Graphics2D;

import lift.model.LiftState;

/** The floors of the entry corridors, left of the shaft, up to the front edge of its wall. */
public class EntryFloorsBackdrop extends Backdrop {

	private final int nbrFloors;

	/** Creates the entry floors of a lift with the given number of floors. */
	public EntryFloorsBackdrop(int nbrFloors) {
		// The image is 352 + 26 wide, because the front edges of the surfaces end 26 right of the
		// shaft's x.
		super(0, 352 + LiftState.FLOOR_DEPTH, nbrFloors*LiftState.FLOOR_SPACING - LiftState.SLAB_THICKNESS);
		this.nbrFloors = nbrFloors;
	}

	@Override
	protected void render(Graphics2D g) {
		// The index counts floors from the top here, unlike floorY; every floor is drawn the same,
		// so this makes no difference.
		for (int floor = 0; floor < nbrFloors; ++floor) {
			// the back edge starts left of the image, so that its front edge starts at 0
			drawSurface(g, -LiftState.FLOOR_DEPTH, 352, floor*LiftState.FLOOR_SPACING + LiftState.ROOM_HEIGHT);
		}
	}
}
