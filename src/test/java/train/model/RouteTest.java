/*
 * Tests Route segments built on a shared clock and segment map. A segment with a docked shuttle
 * loads it with the route's colour, undocks it, and holds the entering train until the shuttle
 * lifts off. An interrupted enter must leave the segment free for another route's train.
 */
package train.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import train.model.shuttle.ShuttleState;

import util.Location;
import util.SimulationClock;
import util.ui.FrameTimer;

class RouteTest {
	private final SimulationClock clock = new SimulationClock();
	/**
	 * Shared by every route a test builds, so routes built on the same locations meet in it.
	 */
	private final DockableSegment.SegmentMap<DockableSegment> map = new DockableSegment.SegmentMap<>();

	private Route route(Color color) {
		// Every route here uses the same three locations, and its segments are plain anonymous
		// DockableSegments built from a location.
		return new Route(Location.fromData("10,10 30,10 50,10"), color, clock, map, loc -> new DockableSegment(loc) {});
	}

	/** Starts a thread entering the segment; the reference gets what enter() throws, if anything. */
	private static Thread enter(Segment segment, AtomicReference<Throwable> end) {
		Thread t = new Thread(() -> {
			try {
				segment.enter();
			} catch (InterruptedException e) {
				end.set(e);
			}
		});
		t.start();
		return t;
	}

	/** A shuttle that has landed; the test lets it lift off. */
	private class Shuttle extends ShuttleState {
		/**
		 * Volatile because the train thread writes it inside load while the test thread polls it.
		 */
		volatile Color loadedWith;

		Shuttle() {
			super(new FrameTimer("test", () -> {}), clock, map);
			// Starts LANDED, the phase in which the test expects the entering train to load it.
			phase = ShuttlePhase.LANDED;
		}

		@Override
		public synchronized void load(Color color) throws InterruptedException {
			loadedWith = color;
			super.load(color);
		}

		synchronized void liftOff() {
			phase = ShuttlePhase.TAKEOFF;
			// notifyAll wakes every thread waiting on this shuttle's monitor so it can see the
			// TAKEOFF phase.
			notifyAll();
		}
	}

	@Test
	void dockedShuttleIsLoadedUntilItLiftsOff() throws Exception {
		clock.setRate(Double.POSITIVE_INFINITY);
		Segment segment = route(Color.RED).nextSegment();
		Shuttle shuttle = new Shuttle();
		segment.place.dock(shuttle);
		AtomicReference<Throwable> end = new AtomicReference<>();
		Thread train = enter(segment, end);
		// Polls every 20 ms for up to 250 rounds, about 5 s.
		for (int i = 0; i < 250 && shuttle.loadedWith == null; i++) {
			Thread.sleep(20);
		}
		assertEquals(Color.RED, shuttle.loadedWith);
		assertNull(segment.place.dockedShuttle());
		train.join(200);
		assertTrue(train.isAlive()); // waits for the shuttle
		shuttle.liftOff();
		train.join(2000);
		assertFalse(train.isAlive());
		assertNull(end.get());
	}

	@Test
	void interruptEndsEnterAndLeavesSegmentFree() throws Exception {
		clock.setRate(0); // paused: enter() waits until interrupted
		Route first = route(Color.RED);
		AtomicReference<Throwable> end = new AtomicReference<>();
		Thread train = enter(first.nextSegment(), end);
		// The 200 ms join only gives the thread time to start waiting; it is still inside enter
		// when interrupted.
		train.join(200);
		train.interrupt();
		train.join(2000);
		assertInstanceOf(InterruptedException.class, end.get());
		// another route's train may now enter the same segment without a collision
		clock.setRate(Double.POSITIVE_INFINITY);
		route(Color.BLUE).nextSegment().enter();
	}
}
