package lift.model;

/**
 * Where a passenger is and what it is doing.
 */
public class PassengerState {

	/** The stages of a passenger's trip, in order. */
	public enum State {
		/**
		 * PassengerView compares these by declaration order to decide where a passenger's feet are
		 * drawn, so the order must stay as it is.
		 */
		WALKING_IN, WAITING_TO_ENTER, ENTERING, IN_LIFT, EXITING, EXITED, WALKING_OUT, DONE
	}

	/** The floors where the trip starts and ends. */
	protected final int startFloor, destinationFloor;

	/** The x coordinate of the passenger's feet. */
	protected volatile double x;

	protected volatile State state = State.WALKING_IN;

	/** Creates a passenger travelling between the given floors, standing at x. */
	protected PassengerState(int startFloor, int destinationFloor, double x) {
		this.startFloor = startFloor;
		this.destinationFloor = destinationFloor;
		this.x = x;
	}

	/** Returns the x coordinate of the passenger's feet. */
	public double getX() {
		return x;
	}

	/** Returns true while the passenger rides in the lift cage. */
	public boolean isInLift() {
		return state == State.IN_LIFT;
	}
}
