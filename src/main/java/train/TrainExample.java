package train;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import train.model.Route;
import train.model.Segment;
import train.view.TrainView;

/**
 * Runs a train of three segments on each of the 20 routes, one thread per route. A train
 * enters its next segment only once no other train is there.
 */
public class TrainExample {
	/**
	 * A train holds this many segments while it runs, and one more between entering a new head and
	 * freeing its tail.
	 */
	private static final int TRAIN_LENGTH = 3;

	public static void main(String[] args) {
		TrainView view = new TrainView();
		Tracks tracks = new Tracks();
		for (int i = 1; i <= 20; i++) {
			Route route = view.loadRoute();
			new Thread(() -> runTrain(route, tracks), "Route " + i).start();
		}
	}

	/** Moves a train along its route until the thread is interrupted, which takes the train off. */
	private static void runTrain(Route route, Tracks tracks) {
		Deque<Segment> train = new ArrayDeque<>();
		try {
			while (true) {
				Segment next = route.nextSegment();
				// The claim comes before entering, so no other train can be on the segment;
				// entering an unclaimed segment can end in a collision Error.
				tracks.claim(next);
				// The segment is added before enter(), so if enter() is interrupted, the catch
				// below still frees this claim.
				train.addLast(next);
				// No Tracks monitor is held here, because claim() has already returned.
				next.enter();
				if (train.size() > TRAIN_LENGTH) {
					leave(train.removeFirst(), tracks);
				}
			}
		} catch (InterruptedException e) {
			// The user interrupted this route (shift+click on its label): clear the track and end.
			train.forEach(segment -> leave(segment, tracks));
		}
	}

	private static void leave(Segment segment, Tracks tracks) {
		// The segment is exited before it is released; the other order lets a waiting train enter
		// while this route still occupies it, which is a collision.
		segment.exit();
		tracks.release(segment);
	}

	/** The segments claimed by trains; crossing segments of different routes are equal. */
	private static class Tracks {
		private final Set<Segment> busy = new HashSet<>();

		/** Waits until no train has claimed the segment, then claims it. */
		synchronized void claim(Segment segment) throws InterruptedException {
			// notifyAll wakes every waiter and only one can claim first, so each waiter checks
			// again.
			while (busy.contains(segment)) {
				wait();
			}
			busy.add(segment);
		}

		synchronized void release(Segment segment) {
			busy.remove(segment);
			notifyAll();
		}
	}
}
