/*
 * Exercises the lift view the way a program driving it would. Test threads call moveLift,
 * openDoors, closeDoors and createPassenger, and drive each passenger through begin, enterLift,
 * exitLift and end. The tests then read the private lift state and passenger views through
 * reflection. Most tests use fastView, whose clock runs at an infinite rate so moves finish at
 * once; the first test pauses the clock instead. Threads from start swallow their exceptions, so
 * interrupting them is how a test ends them. The last tests check when sleeping, over-long
 * blocking and waiting are flagged.
 */
package lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lift.model.LiftState;
import lift.view.passenger.PassengerView;

import util.ThreadUtil;

class LiftViewTest {

	@Test
	void movingTheLiftFollowsTheClock() throws Exception {
		final LiftView view = new LiftView(3, 2);
		final LiftState lift = lift(view);
		// A rate of zero freezes simulated time, so moveLift blocks inside the mover thread while
		// the cage stays put.
		lift.clock.setRate(0);
		final Thread mover = start(() -> view.moveLift(0, 2));
		// Gives the mover 300 ms of real time in which a running clock would have moved the cage
		// away from floor 0.
		pause(300);
		assertEquals(lift.floorY(0), lift.getY(), "a paused clock stops the cage");
		// An infinite rate releases the blocked move, which must then end exactly at floor 2 and
		// leave the cage unstuck.
		lift.clock.setRate(Double.POSITIVE_INFINITY);
		mover.join();
		assertEquals(lift.floorY(2), lift.getY());
		assertFalse(lift.isStuckInFloorOrCeiling());
	}

	@Test
	void doorsOpenOnOneFloorAtATime() throws Exception {
		final LiftView view = fastView(3, 2);
		final LiftState lift = lift(view);
		// Opening floor 1 leaves the door extent at 0. Opening floor 2 right after moves the open
		// door there instead of keeping two open.
		view.openDoors(1);
		assertEquals(1, lift.doors.getCurrentlyOpenDoor());
		assertEquals(0, lift.doors.getExtent());
		view.openDoors(2);
		assertEquals(2, lift.doors.getCurrentlyOpenDoor());
		view.closeDoors();
		// The test expects -1 for "no open door" after closing, and the extent back at 26.
		assertEquals(-1, lift.doors.getCurrentlyOpenDoor());
		assertEquals(26, lift.doors.getExtent());
	}

	@Test
	void passengerRidesFromStartToDestination() throws Exception {
		final LiftView view = fastView(3, 2);
		final LiftState lift = lift(view);
		final Passenger p = view.createPassenger(1, 0);
		assertEquals(1, p.getStartFloor());
		assertEquals(0, p.getDestinationFloor());
		view.moveLift(0, 1);
		view.openDoors(1);
		p.begin();
		// p is the only passenger created, so it is the first entry of the copied collection.
		final PassengerView pv = passengers(view).get(0);
		// Before entering, the passenger is expected to stand at an x below 352.
		assertTrue(pv.getX() < 352, "waits in the entry corridor");
		p.enterLift();
		assertTrue(pv.isInLift());
		// Inside the cage no part of the passenger may reach left of LEFTMOST_LIFT_POSITION.
		assertFalse(pv.anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION));
		view.closeDoors();
		view.moveLift(1, 0);
		view.openDoors(0);
		p.exitLift();
		assertFalse(pv.isInLift());
		// After exiting, the passenger stands at the lift's exitX; end then removes its view from
		// the collection.
		assertEquals(lift.exitX, pv.getX());
		p.end();
		assertTrue(passengers(view).isEmpty());
	}

	@Test
	void debugCountsAreDrawnOnTheirFloors() throws Exception {
		final LiftView view = fastView(3, 2);
		final LiftState lift = lift(view);
		// The panel the scene is painted on, read through reflection like the lift state.
		final JPanel panel = field(view, "liftPanel");
		view.createPassenger(2, 0).begin(); // drawn too, away from the counts

		// Both sample areas must be free of dark pixels before showDebugInfo, so whatever dark
		// pixels appear later can only come from the counts.
		assertEquals(0, darkPixels(panel, lift, 26, lift.floorY(1)) + darkPixels(panel, lift, lift.exitX + 78, lift.floorY(0)));
		// The assertion messages tie entry 1 of the first array (3) to "TO ENTER" on floor 1 and
		// entry 0 of the second (1) to "TO EXIT" on floor 0.
		view.showDebugInfo(new int[] {0, 3, 0, 7}, new int[] {1, 0, 0});
		assertTrue(darkPixels(panel, lift, 26, lift.floorY(1)) > 20, "3 TO ENTER on floor 1");
		assertTrue(darkPixels(panel, lift, lift.exitX + 78, lift.floorY(0)) > 20, "1 TO EXIT on floor 0");
		// Floor 0's entry in the first array is 0, and the test expects nothing to be drawn at x
		// 26 there.
		assertEquals(0, darkPixels(panel, lift, 26, lift.floorY(0)));
	}

	@Test
	void invalidMoveSticksTheCageAndUpsetsItsPassengers() throws Exception {
		final LiftView view = fastView(3, 2);
		final LiftState lift = lift(view);
		final Passenger p = view.createPassenger(0, 1);
		p.begin();
		view.openDoors(0);
		p.enterLift();
		view.closeDoors();
		// Floor 3 does not exist with three floors, so the move is refused. The cage is still left
		// stuck, at a smaller y than floor 2, which the message calls the ceiling.
		assertThrows(IllegalArgumentException.class, () -> view.moveLift(0, 3));
		assertTrue(lift.isStuckInFloorOrCeiling());
		assertTrue(lift.getY() < lift.floorY(2), "in the ceiling");
		// The failure is expected to bring the infinite rate down to real time or slower.
		assertTrue(lift.clock.getRate() <= 1);
		// The grawlix is drawn onto a white image the size of the scene at the stuck cage's y; any
		// dark pixel shows that something was drawn.
		final BufferedImage image = new BufferedImage(lift.width, lift.height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, lift.width, lift.height);
		passengers(view).get(0).drawGrawlix(g, lift.getY());
		assertTrue(countDark(image, 0, 0, lift.width, lift.height) > 0, "the passenger yells");
		// Once stuck, even a valid move is refused and the cage stays in the ceiling.
		assertThrows(IllegalArgumentException.class, () -> view.moveLift(2, 1), "stuck for good");
		assertTrue(lift.getY() < lift.floorY(2));

		final LiftView other = fastView(3, 2);
		// A move below floor 0 on a fresh view sticks that cage into the floor, at a larger y than
		// floor 0.
		assertThrows(IllegalArgumentException.class, () -> other.moveLift(0, -1));
		assertTrue(lift(other).getY() > lift(other).floorY(0), "in the floor");
	}

	@Test
	void invalidArgumentsAreRefused() throws Exception {
		// A view with a single floor is refused.
		assertThrows(IllegalArgumentException.class, () -> new LiftView(1, 2));
		final LiftView view = fastView(3, 2);
		assertThrows(IllegalArgumentException.class, () -> view.openDoors(3));
		assertThrows(IllegalArgumentException.class, () -> view.openDoors(-1));
		assertThrows(IllegalArgumentException.class, () -> view.createPassenger(0, 3));
		assertThrows(IllegalArgumentException.class, () -> view.createPassenger(-1, 0));
		// With three floors, debug arrays of lengths 3 and 2 are refused, while lengths 4 and 3
		// are accepted in the debug test above.
		assertThrows(IllegalArgumentException.class, () -> view.showDebugInfo(new int[3], new int[2]));
	}

	@Test
	void surplusPassengersAreEjectedWhenTheDoorsClose() throws Exception {
		// Capacity 1 with two passengers entering: closing the doors keeps only the one deepest
		// inside and puts the other out.
		final LiftView view = fastView(3, 1);
		final Passenger a = view.createPassenger(0, 1), b = view.createPassenger(0, 2);
		a.begin();
		b.begin();
		view.openDoors(0);
		a.enterLift();
		b.enterLift();
		final PassengerView av = passengers(view).get(0), bv = passengers(view).get(1);
		view.closeDoors();
		assertTrue(av.isInLift(), "the deepest passenger stays");
		assertFalse(bv.isInLift());
	}

	@Test
	void passengerStickingOutOfTheCageMovesIn() throws Exception {
		final LiftView view = fastView(3, 1);
		final Passenger a = view.createPassenger(0, 1), b = view.createPassenger(0, 2);
		a.begin();
		b.begin();
		view.openDoors(0);
		a.enterLift();
		b.enterLift();
		final PassengerView bv = passengers(view).get(1);
		// With capacity 1 and a already aboard, b is still partly outside the cage after
		// enterLift.
		assertTrue(bv.anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION), "no room inside for b yet");
		a.exitLift();
		// A zero-length move after a has left is what lets b step fully inside.
		view.moveLift(0, 0);
		assertTrue(bv.isInLift());
		assertFalse(bv.anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION));
	}

	@Test
	void excessiveBlockingIsDetectedOnlyWhenTheLiftHoldsTheLock() throws Exception {
		final LiftView innocent = fastView(3, 2), guilty = fastView(3, 2);
		final Object lock = new Object();
		final CountDownLatch release = new CountDownLatch(1);
		final Thread other = start(() -> {
			synchronized (lock) {
				release.await();
			}
		});
		// WAITING means other has entered the synchronized block and parked on the latch, so the
		// lock is held before the passenger tries to take it.
		assertTrue(eventually(() -> other.getState() == Thread.State.WAITING));
		startBlockedPassenger(innocent, lock);
		innocent.moveLift(0, 1);
		assertFalse(lift(innocent).excessiveBlockingDetected(), "blocked by another thread than the lift's");
		release.countDown();
		other.join();

		// The test thread drives guilty's lift while holding the lock its passenger is blocked on,
		// which must be flagged.
		synchronized (lock) {
			startBlockedPassenger(guilty, lock);
			guilty.moveLift(0, 1);
		}
		assertTrue(lift(guilty).excessiveBlockingDetected());
	}

	/**
	 * Precondition: some thread already holds lock, otherwise the passenger thread just finishes.
	 * Returns once that thread is BLOCKED, so the caller's next moveLift sees a passenger mid-trip
	 * stuck on the monitor.
	 */
	private static void startBlockedPassenger(LiftView view, Object lock) {
		final Thread passenger = start(() -> {
			view.createPassenger(0, 1).begin();
			synchronized (lock) { }
		});
		assertTrue(eventually(() -> passenger.getState() == Thread.State.BLOCKED));
	}

	@Test
	void sleepingPassengerIsDetected() throws Exception {
		final LiftView view = fastView(3, 2);
		final Thread passenger = start(() -> {
			view.createPassenger(0, 1).begin();
			// A Thread.sleep after begin must be flagged as a sleeping passenger. This thread
			// never moves the lift, so the lift flag stays false.
			Thread.sleep(10_000);
		});
		assertTrue(eventually(() -> lift(view).sleepingPassengerDetected()));
		assertFalse(lift(view).sleepingLiftDetected());
		// The interrupt cuts the sleep short; start swallows the InterruptedException, so the
		// thread ends quietly.
		passenger.interrupt();
	}

	@Test
	void sleepingLiftIsDetected() throws Exception {
		final LiftView view = fastView(3, 2);
		final Thread liftThread = start(() -> {
			view.moveLift(0, 1);
			// The sleep comes after a lift move on this thread, so the lift flag is set and the
			// passenger flag is not.
			Thread.sleep(10_000);
		});
		assertTrue(eventually(() -> lift(view).sleepingLiftDetected()));
		assertFalse(lift(view).sleepingPassengerDetected());
		liftThread.interrupt();
	}

	@Test
	void waitingAndSleepingOutsideTheProgramsTripsAreNotDetected() throws Exception {
		final LiftView view = fastView(3, 2);
		final Object monitor = new Object();
		// Four threads that must not be flagged: one waits on a monitor during its trip, one
		// sleeps before its trip begins, one sleeps inside ThreadUtil, and one, the lift, waits on
		// a monitor after a move.
		final List<Thread> threads = List.of(
			start(() -> { // waits properly
				view.createPassenger(0, 1).begin();
				synchronized (monitor) {
					monitor.wait();
				}
			}),
			start(() -> { // sleeps before its trip begins
				Thread.sleep(10_000);
				view.createPassenger(0, 1).begin();
			}),
			start(() -> { // sleeps in the library
				view.createPassenger(0, 1).begin();
				ThreadUtil.sleepUninterruptibly(1000);
			}),
			start(() -> { // the lift, waiting properly
				view.moveLift(0, 1);
				synchronized (monitor) {
					monitor.wait();
				}
			}));
		// After 800 ms the 1000 ms library sleep is still in progress, so the flags are read while
		// every thread is idle in its own way.
		pause(800);
		final LiftState lift = lift(view);
		assertFalse(lift.sleepingPassengerDetected() || lift.sleepingLiftDetected() || lift.excessiveBlockingDetected());
		threads.forEach(Thread::interrupt);
	}

	// helpers

	private interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs action in a new, already started thread. Any exception ends the thread silently;
	 * usually that is the InterruptedException used to stop it.
	 */
	private static Thread start(Action action) {
		final Thread t = new Thread(() -> {
			try {
				action.run();
			} catch (Exception e) {
				// interrupted: done
			}
		});
		t.start();
		return t;
	}

	/** Waits without Thread.sleep, which would count as a sleeping lift for views this thread drove. */
	private static void pause(long millis) {
		// Converts milliseconds to nanoseconds; for example, 300 ms parks for 300_000_000 ns.
		LockSupport.parkNanos(millis*1_000_000);
	}

	private static boolean eventually(BooleanSupplier condition) {
		// Polls every 10 ms for up to 300 rounds, about 3 s. The final check lets a condition that
		// became true during the last pause still pass.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); ++i) {
			pause(10);
		}
		return condition.getAsBoolean();
	}

	private static LiftView fastView(int nbrFloors, int maxPassengers) {
		final LiftView view = new LiftView(nbrFloors, maxPassengers);
		// An infinite rate makes every simulated delay end at once, so moves and door actions
		// return without real waiting.
		lift(view).clock.setRate(Double.POSITIVE_INFINITY);
		return view;
	}

	private static LiftState lift(LiftView view) {
		return field(view, "lift");
	}

	private static List<PassengerView> passengers(LiftView view) {
		// Copies the private collection, so the list a test indexes stays fixed while the view
		// changes its own collection.
		return new ArrayList<>(LiftViewTest.<Collection<PassengerView>>field(view, "passengers"));
	}

	/**
	 * Reads a private LiftView field by name and casts it, unchecked, to the type the caller
	 * expects. A missing field fails the test with an AssertionError.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(LiftView view, String name) {
		try {
			final Field f = LiftView.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T)f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Paints the panel and counts dark pixels in a 100 x 71 area of the scene at x, y. */
	private static int darkPixels(JPanel panel, LiftState lift, int x, int y) throws Exception {
		final BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting runs on the event dispatch thread, and invokeAndWait returns only after it
		// finishes, so the image is complete before counting.
		SwingUtilities.invokeAndWait(() -> {
			final Graphics2D g = image.createGraphics();
			panel.paint(g);
			g.dispose();
		});
		// The scene is scaled uniformly to fit and centred horizontally. For example, a panel
		// twice the scene's width and equal height gives scale 1 and left = half the scene width.
		// Only x is shifted by left.
		final double scale = Math.min((double)panel.getWidth()/lift.width, (double)panel.getHeight()/lift.height);
		final double left = 0.5*(panel.getWidth()/scale - lift.width);
		return countDark(image, (x + left)*scale, y*scale, 100*scale, 71*scale);
	}

	private static int countDark(BufferedImage image, double x, double y, double w, double h) {
		int count = 0;
		for (int i = (int)x; i < x + w; ++i) {
			for (int j = (int)y; j < y + h; ++j) {
				final int rgb = image.getRGB(i, j);
				// A pixel is dark when its three channels sum below 200. For example, 0x404040
				// sums to 192 and counts, while 0x505050 sums to 240 and does not.
				if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 200) {
					++count;
				}
			}
		}
		return count;
	}
}
