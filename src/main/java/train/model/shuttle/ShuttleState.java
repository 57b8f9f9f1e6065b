/*
 * Animates one shuttle that flies in, lands next to a train stop, waits for loading and flies out.
 * A Swing timer calls update every 16 ms, and each call moves the phase state machine one step:
 * ENTERING, LANDING, LANDED, TAKEOFF, ACCELERATING, EXITING, DISPERSE_SMOKETRAIL. After that,
 * restart returns the shuttle to INITIAL at a newly picked spaceport. On touchdown the shuttle
 * docks at the train stop's segment, and a train thread calling load waits on this object until
 * update moves the shuttle off LANDED. Movement is scaled by the simulation clock's rate. Smoke
 * clouds are created while flying and fade on each tick.
 */
package train.model.shuttle;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.Timer;

import train.model.DockableSegment;
import train.model.ThreadManagedResource;
import train.model.autogen.RouteData;

import util.RandomSet;
import util.SimulationClock;
import util.ui.FrameTimer;

public class ShuttleState {

	public static final int WIDTH = 80;
	public static final int HEIGHT = 120;
	public static final int FLAME_LENGTH = 25;
	/**
	 * Works out to -40.
	 */
	public static final int SHADOW_DX = -(WIDTH / 2);
	public static final int SHADOW_DY = 80;
	public static final int LANDING_LENGTH = 200;
	/**
	 * The first term is 80+25+40=145 and the second is 120+80=200, so hypot gives 247.03,
	 * truncated to 247. This margin lets the shuttle start and end fully off the map.
	 */
	public static final int DIAGONAL = (int) hypot(WIDTH + FLAME_LENGTH + abs(SHADOW_DX), HEIGHT + abs(SHADOW_DY));

	/**
	 * Any non-empty value of the property shortens the first entry delay from 30000 ms to 2000 ms.
	 */
	private static final boolean UI_TEST_MODE = System.getProperty("se.lth.cs.trains.uitest", "").length() > 0;
	private static final int SHUTTLE_ENTRY_DELAY = UI_TEST_MODE ? 2000 : 30000;
	private static final int SHUTTLE_UPDATE_PERIOD = 16;
	private static final int MAX_SIMULATION_RATE_FOR_SHUTTLES = 4;
	private static final double VELOCITY = 0.8; // 0.8 pixels per millisecond
	private static final double ACCELERATION = 0.0004; // 0.0004 pixels per millisecond squared
	private static final double LOADING_RATE = 0.0003;
	private static final double TURNING_RATE = Math.PI / 20000;
	private static final double TAKEOFF_RATE = 0.0004;
	private static final double SMOKE_DISPERSION_RATE = 7.0;
	private static final double SMOKE_DISPERSION_THRESHOLD = 110;
	/**
	 * 12.8 is VELOCITY times SHUTTLE_UPDATE_PERIOD, the distance covered in one tick at rate 1.
	 * Dividing it by tan(π/1250 ≈ 0.00251) gives a turn radius of about 5093 pixels.
	 */
	private static final double TURN_RADIUS = 12.8 / tan(TURNING_RATE * SHUTTLE_UPDATE_PERIOD);
	private static final double MINIMUM_VISIBLE_OPACITY = 5;

	private final FrameTimer frameTimer;
	private final SimulationClock clock;
	private final DockableSegment.SegmentMap<? extends DockableSegment> map;

	private final Timer shuttleTimer;

	protected ShuttlePhase phase = ShuttlePhase.INITIAL;
	protected TrainDockingPhase trainPhase = TrainDockingPhase.INITIAL;
	protected final List<SmokeCloud> smokeTrail = new ArrayList<>();

	/**
	 * These are screen coordinates, with y growing downward, so flying north subtracts from y.
	 */
	protected double x, y;
	private double v = 0;
	protected double direction = Math.PI / 2; // North

	/**
	 * Chosen in initialize; during takeoff the heading is blended from north toward this angle.
	 */
	private double exitDirection;

	// This shuttle entered (and thus exits from) this spaceport
	protected Spaceport spaceport;

	// The track segment at the spaceport's train stop
	protected DockableSegment trainStopSegment;

	protected double load = 0;
	protected Color color = null;
	private double entryTurn; // Turning rate while entering, positive or negative

	protected double altitude = 1; // 1 when flying, 0 when landed

	private double smokeDispersion = 0.0;
	/**
	 * A System.nanoTime stamp. It is reset when the shuttle leaves INITIAL, so the entry delay is
	 * not counted as flight time.
	 */
	private long lastUpdate;

	{
		// javax.swing.Timer fires on the event dispatch thread, so every update runs there.
		shuttleTimer = new Timer(SHUTTLE_UPDATE_PERIOD, this::update);
	}

	public ShuttleState(FrameTimer frameTimer, SimulationClock clock, DockableSegment.SegmentMap<? extends DockableSegment> map) {
		this.frameTimer = frameTimer;
		this.clock = clock;
		this.map = map;
		initialize();
		// The first tick comes after the entry delay; later ticks come every 16 ms.
		shuttleTimer.setInitialDelay(SHUTTLE_ENTRY_DELAY);
		shuttleTimer.start();
	}

	public boolean isVisible() {
		return phase != ShuttlePhase.INITIAL &&
			phase != ShuttlePhase.DISABLED &&
			frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM &&
			clock.getRate() <= MAX_SIMULATION_RATE_FOR_SHUTTLES;
	}

	private void update(ActionEvent event) {
		double rate = clock.getRate();

		// restart also restarts the timer, so the next attempt waits out the initial delay again.
		if (rate > MAX_SIMULATION_RATE_FOR_SHUTTLES) { // Too fast to show shuttles
			restart();
			return;
		}

		long nanoTime = System.nanoTime();
		double elapsed = (nanoTime - lastUpdate) * 1e-6; // In milliseconds
		lastUpdate = nanoTime;
		// With direction as the angle from east, cos gives the eastward step and sin the northward
		// step.
		double dxStep = rate * v * elapsed * cos(direction);
		double dyStep = rate * v * elapsed * sin(direction);

		switch (phase) {
			case INITIAL:
				// Entry waits until all managed resources are live; otherwise it retries after
				// another delay.
				if (rate > MAX_SIMULATION_RATE_FOR_SHUTTLES || frameTimer.currentQuality() == FrameTimer.Quality.MINIMUM || !ThreadManagedResource.allThreadsLive()) {
					restart();
					return;
				}
				// null when the chosen stop has no segment in the map, in which case the shuttle
				// picks again.
				trainStopSegment = map.getExistingSegmentAt(spaceport.trainStop());
				if (trainStopSegment == null) {
					restart();
					return;
				}
				lastUpdate = System.nanoTime();
				phase = ShuttlePhase.ENTERING;
				return;
			case ENTERING: // North
				x += dxStep;
				y -= dyStep; // North
				direction += rate * elapsed * entryTurn;
				// The turn stops once the heading reaches north from either side. The heading is
				// then clamped to exactly π/2.
				if ((entryTurn > 0 && direction >= (Math.PI / 2)) || (entryTurn < 0 && direction <= (Math.PI / 2))) {
					direction = Math.PI /2;
					phase = ShuttlePhase.LANDING;
				}
				// Leaving the top edge while still turning abandons this flight.
				if (y < -(DIAGONAL / 2)) {
					restart();
				}
				break;
			case LANDING: // North
				// The remaining distance to the landing site as a fraction of 200 pixels. For
				// example, 100 pixels left gives 0.5, so altitude is atan(5)/(π/2) ≈ 0.874 and v
				// becomes 0.8*0.95*0.5 = 0.38.
				double fractionLeft = Math.max(0, Math.min(1, (y - spaceport.landingSite().y()) / LANDING_LENGTH));
				// Descend and slow down as the landing site approaches
				altitude = ((Math.atan(fractionLeft * 10) / (Math.PI / 2)));
				direction = Math.PI / 2;
				// The 0.008 floor keeps the shuttle moving once fractionLeft reaches 0, so it
				// still reaches the site.
				v = Math.max(0.008, fractionLeft * VELOCITY * 0.95);
				dyStep = rate * v * elapsed;
				// Drifts sideways toward the site at 0.3 pixels per ms, clamped so it cannot
				// overshoot.
				if (x < spaceport.landingSite().x()) {
					x = Math.min(spaceport.landingSite().x(), x + rate * elapsed * 0.3);
				} else if (x > spaceport.landingSite().x()) {
					x = Math.max(spaceport.landingSite().x(), x - rate * elapsed * 0.3);
				}
				y -= dyStep;
				if (y <= spaceport.landingSite().y()) {
					// Touch down
					x = spaceport.landingSite().x();
					y = spaceport.landingSite().y();
					altitude = 0;
					v = 0;
					phase = ShuttlePhase.LANDED;
					// A train at the stop can now find this shuttle through
					// trainStopSegment.dockedShuttle().
					trainStopSegment.dock(this);
				}
				break;
			case LANDED:
				// Wait for a docked train to load the shuttle
				synchronized (this) {
					switch (trainPhase) {
						case DOCKED:
							// At rate 1, a full load takes about 1/0.0003 ≈ 3333 ms.
							load += rate * elapsed * LOADING_RATE;
							if (load < 1.0) {
								// Continue loading
								break;
							}
							// Falls through to LEFT, so a full load starts takeoff just as a
							// departing train does. With trainPhase INITIAL, the shuttle stays
							// landed.
							load = 1;
						case LEFT:
							// Loading finished or the train has left
							phase = ShuttlePhase.TAKEOFF;
							// Wakes the thread blocked in load.
							notifyAll();
					}
				}
				break;
			case TAKEOFF: // Although TAKEOFF, still has wheels on (or near) ground
				// At rate 1, altitude climbs from 0 to 1 in 2500 ms. The heading is blended so
				// that altitude 0.5 points halfway between north and exitDirection.
				altitude += rate * elapsed * TAKEOFF_RATE;
				direction = Math.PI / 2 + (exitDirection - Math.PI / 2) * altitude;
				if (altitude >= 1) {
					altitude = 1;
					phase = ShuttlePhase.ACCELERATING;
				}
				break;
			case ACCELERATING: // Flying (Pixels)
				x += dxStep;
				y -= dyStep;
				// v starts at 0 after touchdown, so it reaches VELOCITY after 0.8/0.0004 = 2000 ms
				// of elapsed time.
				v += elapsed * ACCELERATION;
				if (v >= VELOCITY) {
					v = VELOCITY;
					phase = ShuttlePhase.EXITING;
				}
				break;
			case EXITING: // Flying (Pixels)
				x += dxStep;
				y -= dyStep;
				// y must drop below -123 (DIAGONAL/2 with integer division) before the shuttle
				// counts as gone.
				if (y < -(DIAGONAL / 2)) {
					// The shuttle has left the map; wait for the smoke trail to disperse
					phase = ShuttlePhase.DISPERSE_SMOKETRAIL;
				}
				break;
			case DISPERSE_SMOKETRAIL:
				x += dxStep;
				y -= dyStep;
				if (smokeTrail.isEmpty()) {
					// All smoke clouds have finally disappeared
					restart();
				}
				break;
			default:
		}
		// The index advances only when nothing is removed, so no cloud is skipped after a removal.
		int smokeIndex = 0;
		while (smokeIndex < smokeTrail.size()) {
			if (!smokeTrail.get(smokeIndex).disperse(elapsed)) {
				smokeTrail.remove(smokeIndex);
			} else {
				smokeIndex++;
			}
		}
		if (phase == ShuttlePhase.ENTERING || phase == ShuttlePhase.TAKEOFF || phase == ShuttlePhase.ACCELERATING || phase == ShuttlePhase.EXITING) {
			// The accumulator gains 7 per ms at rate 1, and the threshold is 110, so a cloud
			// appears about every 15.7 ms. The while loop adds several clouds after a long gap.
			smokeDispersion += elapsed * rate * SMOKE_DISPERSION_RATE;
			while (smokeDispersion >= SMOKE_DISPERSION_THRESHOLD) {
				smokeTrail.add(new SmokeCloud());
				smokeDispersion -= SMOKE_DISPERSION_THRESHOLD;
			}
		}
	}

	/**
	 * Enter into loading phase, setting a load colour, and wait while the shuttle is landed.
	 */
	public synchronized void load(Color color) throws InterruptedException {
		// Setting DOCKED lets update start loading on its next LANDED tick.
		this.color = color;
		trainPhase = TrainDockingPhase.DOCKED;
		try {
			// Returns once update switches to TAKEOFF, or once restart reinitializes the phase.
			// Returns at once if the shuttle is not landed.
			while (phase == ShuttlePhase.LANDED) {
				wait();
			}
		} finally {
			// Runs even when interrupted, so a landed shuttle still takes off once the waiting
			// train is gone.
			trainPhase = TrainDockingPhase.LEFT;
		}
	}

	/**
	 * Restarting the timer delays the next update by the current initial delay.
	 */
	private void restart() {
		shuttleTimer.restart();
		smokeTrail.clear();
		initialize();
		// Wake up any waiting loaders
		synchronized (this) {
			// Waiting loaders see the phase is no longer LANDED and return.
			this.notifyAll();
		}
	}

	public void simulationRateChanged(double rate) {
		int delay = Integer.MAX_VALUE;
		if (rate > 0 && rate < Double.POSITIVE_INFINITY) {
			rate = Math.min(rate, 1);
			// For example, rate 0.5 with a random value of 0.2 gives 30000*1.2/0.5 = 72000 ms.
			// Rates of 1 or more give 30000 to 60000 ms, and a rate of 0 or infinity gives
			// Integer.MAX_VALUE.
			delay = (int) (SHUTTLE_ENTRY_DELAY * (1 + Math.random()) / rate);
		}
		shuttleTimer.setInitialDelay(delay);
		// Only a shuttle that is not flying, or an infinite rate, restarts at once; a shuttle in
		// flight finishes its trip.
		if (phase == ShuttlePhase.DISABLED || phase == ShuttlePhase.INITIAL || rate == Double.POSITIVE_INFINITY) {
			restart();
		}
	}

	private void initialize() {
		phase = ShuttlePhase.INITIAL;
		trainPhase = TrainDockingPhase.INITIAL;
		load = 0;
		color = null;
		altitude = 1;
		spaceport = Spaceport.pick();
		v = VELOCITY;
		// The vertical distance from the start point to the top of the landing strip. The start
		// point is DIAGONAL/2 below the bottom edge, since y ends up as MAP_HEIGHT + DIAGONAL/2.
		double dropOffset = RouteData.MAP_HEIGHT - (spaceport.landingSite().y() + LANDING_LENGTH) + DIAGONAL / 2;
		// The bank angle whose arc of radius TURN_RADIUS climbs exactly dropOffset before heading
		// north. xOffset is that arc's sideways travel, so the turn ends straight below the site.
		// asin is defined only for dropOffset up to TURN_RADIUS.
		double minBankedTurn = asin(dropOffset / TURN_RADIUS);
		double xOffset = TURN_RADIUS * (1 - cos(minBankedTurn));
		// A positive turn starts heading north-east from the west side of the site; the other
		// branch mirrors this from the east.
		if(ThreadLocalRandom.current().nextBoolean()) {
			xOffset = -xOffset;
			entryTurn = TURNING_RATE;
			direction = Math.PI / 2 - minBankedTurn;
		} else {
			entryTurn = -TURNING_RATE;
			direction = Math.PI / 2 + minBankedTurn;
		}
		// A random x between DIAGONAL and MAP_WIDTH - DIAGONAL. exitDirection then points from the
		// landing site to that x on the top edge, where y = 0.
		double exitDistance = DIAGONAL + (RouteData.MAP_WIDTH -2 * DIAGONAL) * Math.random();
		exitDirection = atan2(spaceport.landingSite().y(), exitDistance - spaceport.landingSite().x());
		x = spaceport.landingSite().x() + xOffset;
		y = spaceport.landingSite().y() + LANDING_LENGTH + dropOffset;
	}

	public enum ShuttlePhase {
		INITIAL,
		ENTERING,
		LANDING,
		LANDED,
		TAKEOFF,
		ACCELERATING,
		EXITING,
		DISPERSE_SMOKETRAIL,
		DISABLED
	}

	protected enum TrainDockingPhase {
		INITIAL,
		DOCKED,
		LEFT
	}

	/**
	 * Reads the shuttle's position, heading, phase and altitude only when the cloud is created.
	 */
	public class SmokeCloud {
		protected double radiusX = 1;
		protected double radiusY = 1;
		protected double opacity = 40 + Math.random() * 20;
		protected final int w;
		protected double x, y;

		public SmokeCloud() {
			double x, y;
			if (phase == ShuttlePhase.TAKEOFF) {
				Point2D point = takeoffSmokepoints.pick();
				x = point.getX();
				y = point.getY();
				// Smoke near the ground is denser: the factor is 0.9 at altitude 0 and 0.7 at
				// altitude 1.
				this.opacity *= 0.9 - 0.2 * altitude;
			} else {
				// Behind the shuttle
				x = -77;
				y = 0;
			}
			// Rotate for direction and offset with x,y
			this.x = ShuttleState.this.x + x * cos(direction) - y * sin(direction);
			this.y = ShuttleState.this.y - x * sin(direction) - y * cos(direction);
			// w ranges from 0 to 69, keeping the colour components within 178–247 and 186–255.
			w = ThreadLocalRandom.current().nextInt(70);
		}

		public boolean disperse(double elapsed) {
			// Fade and spread the cloud
			double fade = (elapsed * clock.getRate() * SMOKE_DISPERSION_RATE / 100);
			opacity -= fade;
			radiusX += fade * (Math.random() + 0.5);
			radiusY += fade * (Math.random() + 0.5);
			Random random = ThreadLocalRandom.current();
			x += random.nextGaussian() * 3 * clock.getRate();
			y += random.nextGaussian() * 3 * clock.getRate();
			// false means the cloud has faded out, and update then removes it.
			if (opacity > MINIMUM_VISIBLE_OPACITY) {
				return true;
			} else {
				return false;
			}
		}

		public Color getColor() {
			// Greyish white; w varies the brightness
			return new Color(w + 178 , w + 178, w + 186, (int) opacity);
		}

		public Shape getCloudShape() {
			return new Ellipse2D.Double(x - radiusX, y - radiusY, radiusX * 2, radiusY * 2);
		}
	}

	// Smoke offsets during takeoff, relative to the shuttle position before rotating with the shuttle direction
	private final RandomSet<Point2D> takeoffSmokepoints = new RandomSet<>(
		new Point2D.Double(SHADOW_DX, 0),
		new Point2D.Double(0, 16.080000000000002),
		new Point2D.Double(0, -16.080000000000002)
	);
}
