package lift.view.passenger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Taskbar;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import lift.LiftView;
import lift.model.LiftState;
import lift.model.PassengerState;

import util.RandomSet;
import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.FrameTimer;

/**
 * A passenger drawn as a walking figure, coloured and labelled by its destination floor.
 */
public class PassengerView extends PassengerState {

	/** The stroke of a figure's limbs. */
	public static final Stroke WALKER_STROKE = new BasicStroke(LiftView.PASSENGER_LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/** The stroke of the outline around a grawlix's symbols. */
	public static final Stroke GRAWLIX_OUTLINE_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/** Half the width of a figure. */
	private static final int HALF_WIDTH = 8;

	/** Feet stand at mid-depth of the floor surface, this far below the room's top. */
	private static final int FEET_OFFSET = LiftState.ROOM_HEIGHT + LiftState.FLOOR_DEPTH/2;

	/** Simulated milliseconds for a step of one unit, and for a frame of yelling. */
	private static final int WALK_STEP_MILLIS = 10, YELL_STEP_MILLIS = 25;

	/** How many frames a yell lasts. */
	private static final int YELL_STEPS = 100;

	private static final RandomSet<String> GRAWLIXES = new RandomSet<>("#@$%!", "%&#*!", "@#!$%&", "*!#@?", "$%&@#!");

	private static final Color GRAWLIX_COLOR = new Color(255, 70, 0);

	/** A soft elliptic shadow, the same for every passenger. */
	private static final CachedScalableImage SHADOW = new CachedScalableImage(32, 12) {
		@Override
		protected void render(Graphics2D g) {
			// The gradient is painted as a 32 by 32 circle and then squeezed to 12 high.
			g.scale(1.0, 12.0/32.0);
			g.setPaint(new RadialGradientPaint(16, 16, 16, new float[] {0.0f, 1.0f},
				new Color[] {new Color(0, 0, 0, 90), ColorUtil.TRANSPARENT}, CycleMethod.NO_CYCLE));
			g.fillRect(0, 0, 32, 32);
		}
	};

	private final LiftState lift;

	private final FrameTimer frameTimer;

	/** The body colour, from the destination floor. */
	private final Color color, outlineColor;

	private final String label;

	/** True while the figure is in a walking pose. */
	private volatile boolean walking;

	/** The symbols shown while yelling, or null. */
	private volatile String grawlix;

	/** How high the figure is off the ground, when jumping. */
	private volatile double hop;

	/** Guards the yelling, so that one yell follows another. */
	private final Object yellLock = new Object();

	/** Creates a passenger travelling from floor from to floor to, outside the view on the left. */
	public PassengerView(int from, int to, LiftState lift, FrameTimer frameTimer) {
		// Starting at x = -16, the figure, 16 wide, is just out of view on the left.
		super(from, to, -2*HALF_WIDTH);
		this.lift = lift;
		this.frameTimer = frameTimer;
		// Each destination floor gets its own hue, since to / nbrFloors stays within [0, 1).
		color = Color.getHSBColor((float)to/lift.nbrFloors, 0.55f, 0.85f);
		outlineColor = color.darker().darker();
		label = Integer.toString(to);
	}

	/** Enters the given stage of the trip. */
	public void enterState(State state) {
		this.state = state;
	}

	/**
	 * Walks to x at a pace set by the clock, and returns on arrival. Walks of a passenger follow
	 * each other, whatever thread they are made in.
	 * @param stopOnArrival true to stand still at x (to wait there), false to stay in stride
	 *                      (to walk on soon)
	 */
	public synchronized void walkTo(int x, boolean stopOnArrival) {
		walking = true;
		// The last step is clamped to the distance left, so x ends exactly on the target.
		while (this.x != x) {
			// Walking 100 units takes 1 simulated second.
			lift.clock.delay(WALK_STEP_MILLIS);
			this.x += Math.max(-1, Math.min(x - this.x, 1));
		}
		// If it does not stop, the figure keeps its walking pose for the next walk.
		walking = !stopOnArrival;
	}

	/** Returns true if any part of the figure is left of x. */
	public boolean anyPartLeftOf(double x) {
		return this.x - HALF_WIDTH < x;
	}

	/** Moves to the first free spot in the cage that is wholly inside it, or as near as possible. */
	public void tryFindBetterPlaceToStand() {
		// Aiming at 386 keeps the figure's left edge, 8 left of its x, at or right of 378.
		walkTo(lift.cageParking.reallocate(this, LiftState.LEFTMOST_LIFT_POSITION + HALF_WIDTH, Comparator.naturalOrder()), true);
	}

	/**
	 * Leaves the cage for the entry corridor, where it yells; returns at once, while it walks
	 * and yells on a thread of its own.
	 */
	public void returnToEntryCorridorAndYell() {
		// The cage spot is freed before the walk back, so others can take it at once.
		lift.cageParking.release(this);
		enterState(State.WAITING_TO_ENTER);
		// The target is a random x from 250 to 330, within the entry corridor's spots.
		final int x = ThreadLocalRandom.current().nextInt(250, 331);
		// Walking and yelling run on their own thread, so the caller does not wait the 2.5
		// simulated seconds the yell alone takes.
		new Thread(() -> {
			walkTo(x, true);
			yell(false);
		}).start();
	}

	/**
	 * Shows a grawlix above the passenger for a while of simulated time, and returns then.
	 * @param jumping true to also jump up and down meanwhile
	 */
	public void yell(boolean jumping) {
		// A separate lock lets a yell overlap a walk, which holds this object's monitor, while
		// yells still queue behind each other.
		synchronized (yellLock) {
			grawlix = GRAWLIXES.pick();
			for (int i = 0; i < YELL_STEPS; ++i) {
				// |sin(i * pi / 10)| peaks at 8 units when i = 5, giving one jump every 10 frames,
				// or 10 jumps in a yell.
				hop = jumping ? 8*Math.abs(Math.sin(i*Math.PI/10)) : 0;
				lift.clock.delay(YELL_STEP_MILLIS);
			}
			hop = 0;
			grawlix = null;
		}
	}

	/**
	 * Makes the given passengers look upset at once, before their yelling starts, and draws
	 * the user's attention to them: the clock at most at real time, frames at full quality, and
	 * a request to the desktop, where supported.
	 */
	public static void requestUserAttention(LiftState lift, FrameTimer frameTimer, PassengerView... passengers) {
		for (PassengerView p : passengers) {
			// This is set outside yellLock; the yell that follows picks its own symbols.
			p.grawlix = GRAWLIXES.pick();
		}
		lift.clock.significantEventDetected();
		// a reset as after shrinking the window tries full quality again
		frameTimer.resetStatistics(true);
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION)) {
			Taskbar.getTaskbar().requestUserAttention(true, false);
		}
	}

	/** Returns the y of the feet: in the cage they move with it, elsewhere they stay at a floor. */
	private double feetY(int liftY) {
		final State s = state;
		// The feet ride with the cage only from ENTERING to EXITING, and only while x is between
		// 352 and exitX.
		final boolean inCage = s.compareTo(State.ENTERING) >= 0 && s.compareTo(State.EXITING) <= 0 && x >= 352 && x <= lift.exitX;
		// Up to IN_LIFT the feet are on the start floor, afterwards on the destination floor.
		final int floor = s.compareTo(State.IN_LIFT) <= 0 ? startFloor : destinationFloor;
		// FEET_OFFSET is 71 + 13 = 84, the middle of the floor surface.
		return (inCage ? liftY : lift.floorY(floor)) + FEET_OFFSET;
	}

	/** Draws the passenger's shadow on the ground. */
	public void drawShadow(Graphics2D g, int liftY, double scale) {
		// The 32 by 12 shadow is centred on x and on the feet.
		SHADOW.draw(g, x - 16, feetY(liftY) - 6, scale);
	}

	/**
	 * Draws the figure, with its destination floor on its body. The stroke and font are set by
	 * the caller. Arms are drawn at full quality only, and the label only where it is readable.
	 */
	public void drawPassenger(Graphics2D g, int liftY, double scale) {
		final double x = this.x, feet = feetY(liftY) - hop;
		// legs and arms swing with the distance walked
		final double swing = walking ? 6*Math.sin(x*Math.PI/12) : 0;
		final double legSpread = walking ? swing : 3;

		g.setColor(outlineColor);
		g.draw(new Line2D.Double(x, feet - 20, x - legSpread, feet));
		g.draw(new Line2D.Double(x, feet - 20, x + legSpread, feet));
		if (frameTimer.currentQuality() == FrameTimer.Quality.FULL) {
			g.draw(new Line2D.Double(x - HALF_WIDTH + 2, feet - 42, x - HALF_WIDTH - 1 + swing, feet - 24));
			g.draw(new Line2D.Double(x + HALF_WIDTH - 2, feet - 42, x + HALF_WIDTH + 1 - swing, feet - 24));
		}

		final Shape head = new Ellipse2D.Double(x - 6, feet - 58, 12, 12);
		final Shape body = new RoundRectangle2D.Double(x - HALF_WIDTH, feet - 45, 2*HALF_WIDTH, 26, 6, 6);
		g.setColor(color);
		g.fill(head);
		g.fill(body);
		g.setColor(outlineColor);
		final Stroke stroke = g.getStroke();
		// The caller's stroke is kept, so it can be restored after the 1-pixel outline.
		g.setStroke(new BasicStroke(1.0f));
		g.draw(head);
		g.draw(body);
		g.setStroke(stroke);

		// Below half scale the label is not drawn.
		if (scale >= 0.5) {
			g.setColor(Color.WHITE);
			final float width = (float)g.getFontMetrics().getStringBounds(label, g).getWidth();
			g.drawString(label, (float)x - width/2, (float)feet - 27);
		}
	}

	/** Draws the grawlix of a yelling passenger, if it yells; the outline stroke is set by the caller. */
	public void drawGrawlix(Graphics2D g, int liftY) {
		final String symbols = grawlix;
		if (symbols != null) {
			// The baseline is kept no higher than y = 16, the font size, so that on the top floor
			// the symbols stay below the top of the scene.
			final float y = (float)Math.max(feetY(liftY) - hop - 60, 16);
			final Shape outline = g.getFont().deriveFont(16.0f).createGlyphVector(g.getFontRenderContext(), symbols).getOutline((float)x - 4, y);
			g.setColor(Color.BLACK);
			g.draw(outline);
			g.setColor(GRAWLIX_COLOR);
			g.fill(outline);
		}
	}

	@Override
	public String toString() {
		return "passenger from floor " + startFloor + " to floor " + destinationFloor + " (" + state + ")";
	}
}
