package lift;

/**
 * An example program driving a {@link LiftView}: each passenger rides on a thread of its own,
 * one thread runs the lift up and down, and this object's monitor coordinates them.
 */
public class LiftExample {

	private static final int NBR_FLOORS = 5, MAX_PASSENGERS = 4, NBR_PASSENGER_THREADS = 20;

	private final LiftView view;

	/** The floor where the lift is, and whether its doors are open there; guarded by this. */
	private int floor = 0;
	private boolean doorsOpen = false;

	/** Passengers in the cage, or walking into or out of it; and those walking. Guarded by this. */
	private int load = 0, walking = 0;

	/** Passengers waiting to enter and to exit, per floor; guarded by this. */
	private final int[] toEnter = new int[NBR_FLOORS], toExit = new int[NBR_FLOORS];

	private LiftExample(LiftView view) {
		this.view = view;
	}

	/** Runs passengers, one after the other on each of several threads, and the lift on this thread. */
	public static void main(String[] args) throws InterruptedException {
		final LiftView view = new LiftView(NBR_FLOORS, MAX_PASSENGERS);
		final LiftExample lift = new LiftExample(view);
		for (int i = 0; i < NBR_PASSENGER_THREADS; ++i) {
			// Each thread runs one passenger after the other; only an interrupt ends it.
			new Thread(() -> {
				try {
					while (true) {
						lift.travel(view.createPassenger());
					}
				} catch (InterruptedException e) {
					// ends this thread
				}
			}, "passenger " + i).start();
		}
		lift.runLift();
	}

	/** Takes a passenger through its whole trip. */
	private void travel(Passenger passenger) throws InterruptedException {
		passenger.begin();
		waitToEnter(passenger.getStartFloor());
		passenger.enterLift();
		entered(passenger.getDestinationFloor());
		waitToExit(passenger.getDestinationFloor());
		passenger.exitLift();
		exited();
		passenger.end();
	}

	/** Runs the lift up and down, opening and closing its doors at each floor. */
	private void runLift() throws InterruptedException {
		int here = 0, direction = 1;
		while (true) {
			// The view calls are made outside any lock, so passengers keep walking while the doors
			// and the lift move.
			view.openDoors(here);
			serve(here);
			view.closeDoors();
			// Reversing at the ends keeps here in 0..NBR_FLOORS-1. With 5 floors the lift visits
			// 0, 1, 2, 3, 4, 3, 2, ...
			if (here + direction < 0 || here + direction >= NBR_FLOORS) {
				direction = -direction;
			}
			view.moveLift(here, here + direction);
			here += direction;
		}
	}

	/** Lets passengers out and in at a floor where the doors have opened, until all who can are done. */
	private synchronized void serve(int here) throws InterruptedException {
		floor = here;
		doorsOpen = true;
		// Wakes the passengers waiting on this floor, both to enter and to exit.
		notifyAll();
		// The doors stay open while someone here has to get out, while anyone is still walking
		// through them, or while someone waits here and there is room.
		while (toExit[here] > 0 || walking > 0 || toEnter[here] > 0 && load < MAX_PASSENGERS) {
			wait();
		}
		doorsOpen = false;
	}

	private synchronized void waitToEnter(int from) throws InterruptedException {
		++toEnter[from];
		showCounts();
		// The place is counted in load at once, before the walk in, so two passengers never take
		// the same last place.
		while (!(doorsOpen && floor == from && load < MAX_PASSENGERS)) {
			wait();
		}
		--toEnter[from];
		++load;
		// A walker keeps serve from closing the doors until entered or exited counts the walker
		// off.
		++walking;
		showCounts();
	}

	private synchronized void entered(int to) {
		--walking;
		++toExit[to];
		showCounts();
		// Wakes serve, which may be waiting for walking to reach 0.
		notifyAll();
	}

	/**
	 * There is no capacity test: a passenger getting out is already counted in load.
	 */
	private synchronized void waitToExit(int to) throws InterruptedException {
		while (!(doorsOpen && floor == to)) {
			wait();
		}
		--toExit[to];
		++walking;
		showCounts();
	}

	private synchronized void exited() {
		--walking;
		--load;
		// Wakes serve and also entrants, for whom a place has just become free.
		notifyAll();
	}

	private void showCounts() {
		view.showDebugInfo(toEnter, toExit);
	}
}
