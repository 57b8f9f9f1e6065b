/*
 * Tracks segments by location and lets a shuttle be docked at a segment. Each SegmentMap holds at
 * most one segment per location. Registering a second segment at a location that is already taken
 * returns the existing segment and marks it as a crossing. Segments compare equal, and hash, by
 * location alone.
 */
package train.model;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import train.model.shuttle.ShuttleState;

import util.Location;

public class DockableSegment {

	protected final Location loc;

	protected volatile boolean isCrossing = false;

	/**
	 * Volatile, so a shuttle docked or undocked by one thread is seen by other threads that call
	 * dockedShuttle.
	 */
	private volatile ShuttleState dockedShuttle;

	protected DockableSegment(Location loc) {
		this.loc = loc;
	}

	/** Records the shuttle docked at this segment */
	public void dock(ShuttleState dockedShuttle) {
		this.dockedShuttle = dockedShuttle;
	}

	/** Clears the shuttle docked at this segment */
	public void unDock() {
		dockedShuttle = null;
	}

	/** Returns the shuttle docked at this segment, or null if there is none */
	public ShuttleState dockedShuttle() {
		return dockedShuttle;
	}

	/**
	 * ConcurrentHashMap.putIfAbsent makes the check and the insert one atomic step. If a segment
	 * already exists at the same location, the given segment is dropped, the existing one is
	 * returned, and that one is flagged as a crossing. Callers must therefore keep the returned
	 * object, not the one they passed in.
	 */
	protected static <S extends DockableSegment> S putIfAbsent(SegmentMap<S> map, S segment) {
		DockableSegment existing = map.segmentMap.putIfAbsent(segment.loc, segment);
		if (existing != null) {
			segment = (S) existing;
			segment.isCrossing = true;
		}
		return segment;
	}

	public static class SegmentMap<S extends DockableSegment> implements Iterable<S> {

		private final Map<Location, S> segmentMap = new ConcurrentHashMap<>();
		/**
		 * A live view of the map's values, so iteration sees later insertions and never throws
		 * ConcurrentModificationException.
		 */
		private final Iterable<S> segments = segmentMap.values();

		public S getExistingSegmentAt(Location location) {
			return segmentMap.get(location);
		}

		@Override
		public Iterator<S> iterator() {
			return segments.iterator();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Only the location is compared, which matches hashCode below.
		if (o instanceof DockableSegment && ((DockableSegment) o).loc.equals(loc)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return loc.hashCode();
	}
}
