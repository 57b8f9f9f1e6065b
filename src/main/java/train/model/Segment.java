package train.model;

/**
 * A piece of a route's track, as handed out by {@link Route#nextSegment()}. Segments of
 * different routes at one location (a crossing) are equal.
 */
public class Segment {

	private final Route route;
	/** The track segment at this location, shared with any route crossing here. */
	final DockableSegment place;

	Segment(Route route, DockableSegment place) {
		this.route = route;
		this.place = place;
	}

	/**
	 * Moves the head of the route's train onto this segment, taking simulated time. A train
	 * of another route already here is a collision, which ends the calling thread with an Error.
	 * A shuttle docked here is loaded before this returns.
	 */
	public void enter() throws InterruptedException {
		route.enter(place);
	}

	/** Frees this segment behind the tail of the route's train. */
	public void exit() {
		route.exit(place);
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the shared place, not the route, so claims in a HashSet block
		// crossing routes too.
		return o instanceof Segment && ((Segment) o).place.equals(place);
	}

	@Override
	public int hashCode() {
		// This must agree with equals, so it hashes the place alone.
		return place.hashCode();
	}
}
