package lift.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The spots where passengers stand, in a floor's entry corridor or in the lift cage.
 * When every spot is taken, passengers share the least crowded ones.
 */
public class Parking {

	/** The x coordinates of the spots, most wanted first. */
	private final int[] spots;

	/** Whether a new passenger gets a random free spot rather than the most wanted one. */
	private final boolean random;

	/** The index of each parked passenger's spot. */
	private final Map<PassengerState, Integer> parked = new HashMap<>();

	/** Creates a parking with the given spots, most wanted first. */
	public Parking(boolean random, int... spots) {
		this.random = random;
		this.spots = spots;
	}

	/** Gives p a free spot (its old one, if any, is released) and returns the spot's x. */
	public synchronized int allocate(PassengerState p) {
		final List<Integer> free = freeSpots(p);
		// Either a random one of the least crowded spots, or the most wanted of them.
		final int spot = free.get(random ? ThreadLocalRandom.current().nextInt(free.size()) : 0);
		parked.put(p, spot);
		return spots[spot];
	}

	/**
	 * Moves p to the first free spot at or after x in the given order of spot x coordinates,
	 * or to the last one before x if there is none after it; p's own spot counts as free.
	 * @return the x of p's new spot
	 */
	public synchronized int reallocate(PassengerState p, int x, Comparator<Integer> order) {
		final List<Integer> free = freeSpots(p);
		free.sort(Comparator.comparing(i -> spots[i], order));
		// With naturalOrder and x = 386, the free cage spot 390 comes before 414. With no spot at
		// or past x, the last one in the order, the nearest before x, is taken.
		final int chosen = free.stream().filter(i -> order.compare(spots[i], x) >= 0).findFirst().orElse(free.get(free.size() - 1));
		parked.put(p, chosen);
		return spots[chosen];
	}

	/** Frees p's spot, if it has one. */
	public synchronized void release(PassengerState p) {
		parked.remove(p);
	}

	/** Returns true if p has a spot here and stands on it at x. */
	public synchronized boolean currentlyParkedAt(PassengerState p, double x) {
		final Integer spot = parked.get(p);
		// Standing within half a unit of the spot counts as standing on it.
		return spot != null && Math.abs(spots[spot] - x) < 0.5;
	}

	/** Releases p and returns the indices of the least crowded spots, most wanted first. */
	private List<Integer> freeSpots(PassengerState p) {
		// p's own spot is released first, so it counts as free for p.
		parked.remove(p);
		final int[] count = new int[spots.length];
		parked.values().forEach(i -> ++count[i]);
		// When every spot is taken, least is above 0 and passengers share spots. An empty spots
		// array gives min() no value, and getAsInt throws.
		final int least = IntStream.of(count).min().getAsInt();
		return IntStream.range(0, spots.length).filter(i -> count[i] == least).boxed().collect(Collectors.toList());
	}
}
