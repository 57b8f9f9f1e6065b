package lift;

/**
 * A passenger of a {@link LiftView}. A controlling program calls these methods, in this order,
 * from the passenger's own thread.
 */
public interface Passenger {

	/** Returns the floor where this passenger starts. */
	int getStartFloor();

	/** Returns the floor this passenger travels to. */
	int getDestinationFloor();

	/** Walks in to the start floor's entry corridor and waits there for the lift. */
	void begin();

	/** Walks from the entry corridor into the lift cage. */
	void enterLift();

	/** Walks out of the lift cage, up to the exit doors. */
	void exitLift();

	/** Walks away along the exit corridor and leaves the view. */
	void end();
}
