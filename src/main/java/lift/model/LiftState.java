package lift.model;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import util.SimulationClock;
import util.ThreadUtil;

/**
 * The lift: its geometry, the cage, the doors, where passengers stand, and the supervision of
 * the threads of the program that drives it.
 * <p>
 * Floors are {@link #FLOOR_SPACING} apart, counted from the top. Each floor has a room
 * {@link #ROOM_HEIGHT} high from {@link #floorY(int)}, then a floor surface
 * {@link #FLOOR_DEPTH} deep (seen obliquely from above) and a slab edge {@link #SLAB_THICKNESS}
 * thick. The entry corridor lies left of the shaft, which starts at x = 352, and the exit
 * corridor right of it, from {@link #exitX}.
 */
public class LiftState {

	/** Geometry of a floor: vertical spacing, room, floor surface, slab edge. */
	public static final int FLOOR_SPACING = 105, ROOM_HEIGHT = 71, FLOOR_DEPTH = 26, SLAB_THICKNESS = 8;

	/** A passenger with any part left of this x is not fully inside the cage. */
	public static final int LEFTMOST_LIFT_POSITION = 378;

	/** The length of the exit corridor, right of the shaft. */
	public static final int EXIT_CORRIDOR_LENGTH = 240;

	/** The distance between neighbouring spots where passengers stand. */
	private static final int SPOT_SPACING = 24;

	/** How far the cage goes into the ceiling or floor on an invalid move. */
	private static final int STUCK_DEPTH = 20;

	/** Simulated milliseconds for the cage to move one unit, and for the doors. */
	private static final int LIFT_STEP_MILLIS = 10, DOOR_STEP_MILLIS = 30;

	/** Blocking is checked at most this often during a movement (it is always checked at its end). */
	private static final long BLOCKING_CHECK_NANOS = 50_000_000;

	/** Real milliseconds between two looks at the threads for sleeps. */
	private static final int SLEEP_CHECK_MILLIS = 100;

	public final int nbrFloors, maxPassengers;

	/** The width of the shaft, door strips included; it has room for maxPassengers. */
	public final int shaftWidth;

	/** The x where the shaft ends and the exit corridor begins. */
	public final int exitX;

	/** The size of the whole scene. */
	public final int width, height;

	public final SimulationClock clock = new SimulationClock();

	public final Doors doors = new Doors();

	/** The spots in each floor's entry corridor. */
	public final Parking[] entryParking;

	/** The spots in the cage, deepest first, and a few in the doorway for a surplus. */
	public final Parking cageParking;

	/** The cage's y, equal to floorY(f) when it is at floor f. */
	private volatile int y;

	private volatile boolean stuck;

	private final Set<Thread> passengerThreads = ConcurrentHashMap.newKeySet();

	/** The thread that last moved the lift or its doors. */
	private volatile Thread liftThread;

	private volatile boolean excessiveBlocking, sleepingPassenger, sleepingLift;

	private long lastBlockingCheck;

	/** Creates a lift with the cage at floor 0 and all doors closed. */
	public LiftState(int nbrFloors, int maxPassengers) {
		this.nbrFloors = nbrFloors;
		this.maxPassengers = maxPassengers;
		// With 4 passengers the shaft is 52 + 24 * 4 = 148 wide, so exitX = 500.
		shaftWidth = 52 + SPOT_SPACING*maxPassengers;
		exitX = 352 + shaftWidth;
		width = exitX + EXIT_CORRIDOR_LENGTH;
		// A floor takes 71 + 26 + 8 = 105. The scene ends 8 short, where the bottom floor's slab
		// edge would be.
		height = nbrFloors*FLOOR_SPACING - SLAB_THICKNESS;
		y = floorY(0);

		// Each floor has nine spots, every 24 leftwards from x = 330 down to 138; newcomers get a
		// random free one.
		entryParking = IntStream.range(0, nbrFloors)
			.mapToObj(f -> new Parking(true, IntStream.range(0, 9).map(i -> 330 - SPOT_SPACING*i).toArray()))
			.toArray(Parking[]::new);
		// the last three spots are left of the cage's inside
		cageParking = new Parking(false, IntStream.range(0, maxPassengers + 3).map(i -> 390 + SPOT_SPACING*(maxPassengers - 1 - i)).toArray());

		final Thread supervisor = new Thread(this::superviseSleeping, "lift supervisor");
		// As a daemon, the supervisor never keeps the program running by itself.
		supervisor.setDaemon(true);
		supervisor.start();
	}

	/** Returns the y where the given floor's room begins. */
	public int floorY(int floor) {
		// Floor 0 is at the bottom. With 5 floors, floorY(0) = 420 and floorY(4) = 0.
		return (nbrFloors - 1 - floor)*FLOOR_SPACING;
	}

	/** Returns the cage's y (see {@link #floorY(int)}). */
	public int getY() {
		return y;
	}

	/**
	 * Moves the cage to a floor, taking simulated time. The cage starts from where it is, which
	 * is floor {@code from} when the program keeps track of it. A target outside
	 * 0..nbrFloors-1 drives the cage into the floor or ceiling, where it sticks for good.
	 * @throws InterruptedException if interrupted while moving
	 */
	public void move(int from, int to) throws InterruptedException {
		// This lets the sleep supervisor know which thread to look at.
		liftThread = Thread.currentThread();
		if (!stuck) {
			final boolean valid = to >= 0 && to < nbrFloors;
			// With 5 floors, to = -1 aims at y = 440, 20 into the bottom floor, and to = 5 aims at
			// y = -20, into the ceiling.
			final int target = valid ? floorY(to) : to < 0 ? floorY(0) + STUCK_DEPTH : floorY(nbrFloors - 1) - STUCK_DEPTH;
			// The cage moves one unit per step, so going between two neighbouring floors takes 105
			// * 10 = 1050 simulated ms.
			while (y != target) {
				pause(LIFT_STEP_MILLIS);
				y += Integer.signum(target - y);
			}
			// Once stuck, later moves leave the cage where it is and only check for blocking.
			stuck = !valid;
		}
		checkBlocking(true);
	}

	/** Returns true once the cage has been driven into the floor or ceiling. */
	public boolean isStuckInFloorOrCeiling() {
		return stuck;
	}

	/** @throws IllegalArgumentException if floor is not in 0..nbrFloors-1 */
	public void requireValidFloor(int floor) {
		if (floor < 0 || floor >= nbrFloors) {
			throw new IllegalArgumentException("invalid floor " + floor + " (must be in range 0.." + (nbrFloors - 1) + ")");
		}
	}

	/** Supervises the calling thread as a passenger's, from now on. */
	public void registerPassengerThread() {
		passengerThreads.add(Thread.currentThread());
	}

	/** Ends the supervision of the calling thread as a passenger's. */
	public void unregisterPassengerThread() {
		passengerThreads.remove(Thread.currentThread());
	}

	/** Returns true once a passenger thread was found blocked by a thread moving the lift or its doors. */
	public boolean excessiveBlockingDetected() {
		return excessiveBlocking;
	}

	/** Returns true once a passenger thread was found sleeping in the program's code. */
	public boolean sleepingPassengerDetected() {
		return sleepingPassenger;
	}

	/** Returns true once the lift thread was found sleeping in the program's code. */
	public boolean sleepingLiftDetected() {
		return sleepingLift;
	}

	/** The lift doors: one pair (entry and exit) per floor, open on at most one floor. */
	public class Doors {

		/** The door width, which is also the extent of a closed door. */
		private static final int DOOR_WIDTH = 26;

		private volatile int openDoor = -1;

		private volatile float extent = DOOR_WIDTH;

		/** Returns the floor whose doors are (partly) open, or -1 if all are closed. */
		public int getCurrentlyOpenDoor() {
			return openDoor;
		}

		/** Returns how much of the open floor's door width is covered: 26 closed, 0 fully open. */
		public float getExtent() {
			return extent;
		}

		/**
		 * Opens the doors on a floor, closing those of another floor first; takes simulated time.
		 * @throws InterruptedException if interrupted meanwhile
		 */
		public void openOnFloor(int floor) throws InterruptedException {
			// Doors already on this floor are only slid open, without closing first.
			if (openDoor != floor) {
				close();
				// This is set after close(), so a new floor's doors start from fully closed.
				openDoor = floor;
			}
			slide(0);
		}

		/**
		 * Closes the open doors, if any; takes simulated time.
		 * @throws InterruptedException if interrupted meanwhile
		 */
		public void close() throws InterruptedException {
			slide(DOOR_WIDTH);
			openDoor = -1;
		}

		private void slide(float target) throws InterruptedException {
			liftThread = Thread.currentThread();
			// extent only holds whole numbers from 0 to 26, so the exact comparison ends the loop.
			// A full slide takes 26 * 30 = 780 simulated ms.
			while (extent != target) {
				pause(DOOR_STEP_MILLIS);
				extent += Math.signum(target - extent);
			}
			checkBlocking(true);
		}
	}

	/** Waits simulated time while moving the lift or doors. */
	private void pause(int millis) throws InterruptedException {
		clock.delay(millis);
		// Thread.interrupted clears the flag as it reads it, so the interruption is reported once,
		// as this exception.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		checkBlocking(false);
	}

	/**
	 * Called by the thread moving the lift or its doors, holding no lock of this library:
	 * a passenger thread blocked on a monitor that this thread holds is blocked by the program.
	 */
	private void checkBlocking(boolean always) {
		final long now = System.nanoTime();
		// After the first detection nothing is checked again. Otherwise checks during a movement
		// come at most once per 50 real ms, and always is true at the end of each move or slide.
		if (excessiveBlocking || !always && now - lastBlockingCheck < BLOCKING_CHECK_NANOS) {
			return;
		}
		lastBlockingCheck = now;
		final Thread mover = Thread.currentThread();
		ThreadUtil.findBlockedThread(passengerThreads.stream().mapToLong(Thread::getId).toArray(), mover.getId()).ifPresent(info -> {
			excessiveBlocking = true;
			System.err.printf("** EXCESSIVE BLOCKING DETECTED: passenger thread \"%s\" is blocked on %s, which thread \"%s\""
				+ " holds while it moves the lift or its doors.%n   Release the lock before calling moveLift, openDoors"
				+ " or closeDoors, so that passengers can go on meanwhile.%n", info.getThreadName(), info.getLockName(), mover.getName());
		});
	}

	/** Runs on a daemon thread: looks at the passenger threads and the lift thread for sleeps. */
	private void superviseSleeping() {
		while (!(sleepingPassenger && sleepingLift)) {
			ThreadUtil.sleepUninterruptibly(SLEEP_CHECK_MILLIS);
			for (Thread t : passengerThreads) {
				// Every passenger thread is examined, but the message is printed only the first
				// time.
				final StackTraceElement caller = programSleepCaller(t);
				if (caller != null && !sleepingPassenger) {
					sleepingPassenger = true;
					System.err.printf("** SLEEPING PASSENGER DETECTED: passenger thread \"%s\" sleeps, called at%n   %s%n"
						+ "   A passenger should wait (wait(), or await() on a condition) until it is woken, not sleep.%n", t.getName(), caller);
				}
			}
			// liftThread is read once, so the null test and the later uses see the same thread.
			final Thread lift = liftThread;
			final StackTraceElement caller = lift == null ? null : programSleepCaller(lift);
			if (caller != null && !sleepingLift) {
				sleepingLift = true;
				System.err.printf("** SLEEPING LIFT DETECTED: lift thread \"%s\" sleeps, called at%n   %s%n"
					+ "   The lift should wait (wait(), or await() on a condition) for its passengers, not sleep.%n", lift.getName(), caller);
			}
		}
	}

	/**
	 * Returns the frame of the program's code that has put thread t into Thread.sleep, or null
	 * if t does not sleep or sleeps inside this library.
	 */
	private static StackTraceElement programSleepCaller(Thread t) {
		boolean sleeping = false;
		for (StackTraceElement frame : t.getStackTrace()) {
			final String c = frame.getClassName();
			// Frames are read from the top of the stack down. Thread.sleep is noticed among the
			// leading JDK frames, and the first frame outside the JDK decides.
			if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.")) {
				sleeping |= c.equals("java.lang.Thread") && frame.getMethodName().startsWith("sleep");
			} else {
				final boolean library = c.startsWith("util.") || c.startsWith("lift.model.") || c.startsWith("lift.view.")
					|| c.equals("lift.LiftView") || c.startsWith("lift.LiftView$");
				// Sleeps called from the library's own code, such as its clock, are not reported.
				return sleeping && !library ? frame : null;
			}
		}
		// A stack of JDK frames only, or an empty one, counts as no sleep in the program's code.
		return null;
	}
}
