package train.model;

import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import train.model.shuttle.ShuttleState;

import util.Location;
import util.SimulationClock;

/** A closed track on which one train runs; it hands out its segments in travel order. */
public class Route extends ThreadManagedResource {

	/** Simulated milliseconds a train takes to enter a segment. */
	private static final long ENTER_MILLIS = 200;

	/**
	 * The route whose train occupies each shared track segment, guarded by itself. Keyed by
	 * identity, so segments of different views never mix.
	 */
	private static final Map<DockableSegment, Route> OCCUPANTS = new IdentityHashMap<>();

	/** The colour of this route's train. */
	public final Color color;
	private final SimulationClock clock;
	private final Segment[] segments;
	/**
	 * This is the index of the segment handed out next. It is atomic, so concurrent calls never
	 * hand out the same index twice.
	 */
	private final AtomicInteger next = new AtomicInteger();

	/**
	 * Creates a route through the given locations, sharing the map's segment at a location that
	 * another route already uses (a crossing).
	 */
	protected <S extends DockableSegment> Route(Location[] locations, Color color, SimulationClock clock,
			DockableSegment.SegmentMap<S> map, Function<Location, S> newSegment) {
		this.color = color;
		this.clock = clock;
		segments = new Segment[locations.length];
		for (int i = 0; i < locations.length; i++) {
			// The map's existing segment at a location replaces the new one, so crossing routes
			// share a single DockableSegment.
			segments[i] = new Segment(this, DockableSegment.putIfAbsent(map, newSegment.apply(locations[i])));
		}
	}

	/**
	 * Returns the next segment in travel order, starting over after the last one. The calling
	 * thread becomes the route's owner.
	 */
	public Segment nextSegment() {
		// Listeners run only when setOwnerThread returns true.
		if (setOwnerThread(Thread.currentThread())) {
			runStateChangeListeners();
		}
		markLive();
		// The index wraps around; with 5 segments it gives 0,1,2,3,4,0,… A route without locations
		// makes this throw ArithmeticException.
		return segments[next.getAndUpdate(i -> (i + 1) % segments.length)];
	}

	/** Moves this route's train onto the segment at place; see {@link Segment#enter()}. */
	void enter(DockableSegment place) throws InterruptedException {
		markLive();
		clock.delay(ENTER_MILLIS);
		// delay() ends early on an interrupt and leaves the flag set. Thread.interrupted() clears
		// the flag here and throws instead, so the train stops before it occupies the segment.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		checkIfOtherThreadsBlockedByCurrent("Thread " + Thread.currentThread().getName()
			+ " held a lock that other trains' threads waited for while its own train was moving."
			+ " Release locks before calling enter().");
		synchronized (OCCUPANTS) {
			// A segment this route already occupies is no collision.
			Route other = OCCUPANTS.putIfAbsent(place, this);
			if (other != null && other != this) {
				// This is an Error, not an InterruptedException, so the catch in the train loop
				// does not take it and the thread ends.
				throw new Error("Train collision at (" + place.loc.x() + "," + place.loc.y() + ")");
			}
			// trainMoved runs inside the lock, so what the view shows never falls behind the
			// occupancy.
			trainMoved(place, true);
		}
		// The shuttle is handled outside the occupancy lock.
		ShuttleState shuttle = place.dockedShuttle();
		if (shuttle != null) {
			place.unDock();
			shuttle.load(color);
		}
		markLive();
	}

	/** Frees the segment at place behind this route's train; see {@link Segment#exit()}. */
	void exit(DockableSegment place) {
		synchronized (OCCUPANTS) {
			// The segment is removed only while this route holds it; exiting a segment another
			// route occupies changes nothing.
			if (OCCUPANTS.remove(place, this)) {
				trainMoved(place, false);
			}
		}
		markLive();
	}

	/** Called, under the occupancy lock, when this route's train has entered or left place. */
	protected void trainMoved(DockableSegment place, boolean entered) {
	}
}
