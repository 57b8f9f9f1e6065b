/*
 * Drives a single TrainView through ordered tests. Route threads call nextSegment, enter and exit
 * on loaded ViewRoutes, and the test reads labels and drawn colours back through SwingAccess.
 * Order matters because every test shares the view and the count of loaded routes. The collision
 * test relies on routes 2 and 3 crossing, the third test names its thread after route 4, and the
 * last loads up to 20 routes before expecting the 21st to fail.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import train.model.Segment;

import util.ui.SwingAccess;

/** One view for all tests: TrackPanel's failure handler belongs to the latest view. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrainViewTest {
	private static TrainView view;
	/**
	 * Counts the routes loaded through load(), so the last test knows how many more to add.
	 */
	private static int loaded = 0;

	interface Body {
		void run() throws Exception;
	}

	@BeforeAll
	static void open() {
		view = new TrainView();
	}

	private static ViewRoute load() {
		loaded++;
		return (ViewRoute) view.loadRoute();
	}

	/** Starts body in a thread of that name; the reference gets what it ends with, if anything. */
	private static Thread start(String name, AtomicReference<Throwable> end, Body body) {
		// Errors are recorded and then rethrown, so the thread still dies with them; other
		// throwables are only recorded.
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (Throwable e) {
				end.set(e);
				if (e instanceof Error) {
					throw (Error) e;
				}
			}
		}, name);
		t.start();
		return t;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 250 rounds, about 5 s, then fails the test if the condition
		// is still false.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Calls nextSegment until it hands out one equal to target. */
	private static Segment advance(ViewRoute route, Segment target) {
		// Precondition: target must lie on the route, or this loop never ends.
		Segment s;
		do {
			s = route.nextSegment();
		} while (!s.equals(target));
		return s;
	}

	@Test
	@Order(1)
	void trainRunsOnRoute() throws Exception {
		ViewRoute route = load();
		AtomicReference<Throwable> end = new AtomicReference<>();
		long start = System.nanoTime();
		start("Route 1", end, () -> {
			List<Segment> train = new ArrayList<>();
			// Holds at most three entered segments, exiting the oldest when a fourth is entered.
			// After five steps, indices 0 and 1 have been exited and 2 to 4 are held.
			for (int i = 0; i < 5; i++) {
				Segment s = route.nextSegment();
				s.enter();
				train.add(s);
				if (train.size() > 3) {
					train.remove(0).exit();
				}
			}
			// The route's label is expected to show the name of the thread running it.
			await(() -> "Route 1".equals(SwingAccess.getConfined(route.getLabel()::getText)));
		}).join();
		assertNull(end.get());
		// entering takes simulated time (at rate 1), so the rate slider governs trains
		assertTrue(System.nanoTime() - start > 500_000_000L);
		// the train of three is drawn on the third to fifth segments
		List<Color> drawn = route.segments.subList(0, 6).stream().map(s -> s.trainColor).toList();
		assertEquals(Arrays.asList(null, null, route.color, route.color, route.color, null), drawn);
	}

	@Test
	@Order(2)
	void collisionFailsTheEnteringRoute() throws Exception {
		ViewRoute crasher = load(), blocker = load(); // routes 2 and 3 cross
		List<Segment> lap = new ArrayList<>();
		// Takes as many segments as blocker has, one full lap of its route.
		for (int i = 0; i < blocker.segments.size(); i++) {
			lap.add(blocker.nextSegment());
		}
		// The first of crasher's segments that also lies on blocker's lap is where the two
		// collide.
		Segment crossing = crasher.nextSegment();
		while (!lap.contains(crossing)) {
			crossing = crasher.nextSegment();
		}
		Segment at = crossing;
		AtomicReference<Throwable> blockerEnd = new AtomicReference<>(), crasherEnd = new AtomicReference<>();
		// The threads run one after the other, so blocker already occupies the crossing when
		// crasher enters it.
		start("Blocker", blockerEnd, () -> advance(blocker, at).enter()).join();
		start("Crasher", crasherEnd, () -> advance(crasher, at).enter()).join();
		assertNull(blockerEnd.get());
		assertInstanceOf(Error.class, crasherEnd.get());
		// The error message must end with two comma-separated integers in parentheses.
		assertTrue(crasherEnd.get().getMessage().matches(".*\\(\\d+,\\d+\\)"), crasherEnd.get().getMessage());
		await(crasher::hasFailed);
		assertEquals(Color.RED, SwingAccess.getConfined(crasher.getLabel()::getBackground));
		assertFalse(blocker.hasFailed());
	}

	@Test
	@Order(3)
	void endedThreadMarksLabelTerminated() throws Exception {
		ViewRoute route = load();
		// The thread takes a single segment and ends normally; its label must then read
		// TERMINATED.
		start("Route 4", new AtomicReference<>(), route::nextSegment).join();
		await(() -> "TERMINATED".equals(SwingAccess.getConfined(route.getLabel()::getText)));
	}

	@Test
	@Order(4)
	void the21stRouteIsRefused() {
		// Loads however many routes the earlier tests left to reach 20.
		while (loaded < 20) {
			load();
		}
		assertThrows(IllegalStateException.class, view::loadRoute);
	}
}
