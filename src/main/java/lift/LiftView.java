/*
 * Shows a lift model and its passengers in a Swing window and offers the calls that a
 * lift-controller thread and passenger threads make against it. The constructor checks its
 * arguments and builds the LiftState. It then builds the window, whose FrameTimer repaints the
 * panel. moveLift, openDoors and closeDoors act on the shared LiftState. Each Passenger from
 * createPassenger steps its PassengerView through states, adding it to and removing it from the
 * concurrent passengers collection that paintComponent reads. A passenger's calls must come in the
 * order begin, enterLift, exitLift, end, because each step releases the parking spot or thread
 * registration that the step before it took.
 */
package lift;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lift.model.LiftState;
import lift.model.PassengerState;
import lift.view.backdrops.Backdrop;
import lift.view.backdrops.EntryFloorsBackdrop;
import lift.view.backdrops.ExitFloorsBackdrop;
import lift.view.backdrops.LiftCageBackdrop;
import lift.view.passenger.PassengerView;

import util.ui.FrameTimer;
import util.ui.GraphicsAcceleration;
import util.ui.NimbusLookAndFeel;
import util.ui.RateSlider;
import util.ui.SwingAccess;

/**
 * View of the {@link LiftState} model, including passengers.
 */
public class LiftView {

	/**
	 * Evaluates to 45000 and is the exclusive upper bound of the random value that begin() passes
	 * to lift.clock.delay for delayed passengers.
	 */
	private static final int PASSENGER_INITIAL_DELAY_RANGE = 30*60*25;

	public static final int PASSENGER_LINE_WIDTH = 3;

	static {
		// Static initializers run in textual order, so this runs once at class load, before the
		// font and colour constants below are created.
		GraphicsAcceleration.enable();
		NimbusLookAndFeel.enableWithControlColor(Color.WHITE);
	}

	private static final Font WAIT_INFO_FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 12), 0.04);

	private static final Font ERROR_FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 14), 0.05);

	/**
	 * Stretched 3.5 times vertically so that floor labels still read once drawDoors shears the
	 * door strip.
	 */
	private static final Font DOOR_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12).deriveFont(AffineTransform.getScaleInstance(1.0, 3.5));

	private static final Font PASSENGER_FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 12), -0.05);

	private static final Color SHAFT_COLOR = new Color(0.65f, 0.65f, 0.7f);

	private static final Color DOOR_COLOR1 = new Color(0.6f, 0.8f, 0.85f, 0.5f),
			DOOR_COLOR2 = new Color(0.9f, 0.95f, 1.0f, 0.9f);

	/**
	 * The gradient runs diagonally over a 52.5-unit period, with a bright band between stops 0.45
	 * and 0.55. REPEAT tiles it into stripes across the whole door height.
	 */
	private static final Paint DOOR_PAINT = new LinearGradientPaint(0.0f, 0.0f, 52.5f, 52.5f, new float[] {0.0f, 0.45f, 0.55f, 1.0f}, new Color[] {DOOR_COLOR1, DOOR_COLOR2, DOOR_COLOR2, DOOR_COLOR1}, MultipleGradientPaint.CycleMethod.REPEAT);

	private static final int RATE_SELECTOR_MARGIN = 8;

	/**
	 * GridBagLayout is given this as both minimum and preferred size, so the slider keeps a fixed
	 * 55x186 box.
	 */
	private static final Dimension RATE_SELECTOR_SIZE = new Dimension(55, 186);

	/**
	 * The main drawing area of the lift view.
	 */
	@SuppressWarnings("serial")
	private class LiftPanel extends JPanel {

		/**
		 * These initializers read the outer lift field, so LiftView must assign lift before it
		 * creates a LiftPanel, as the constructor does.
		 */
		private final Backdrop cageBackdrop =
				new LiftCageBackdrop(lift.shaftWidth);

		private final Backdrop entryBackdrop =
				new EntryFloorsBackdrop(lift.nbrFloors);

		/**
		 * Offset left by 26, the width of the door strip that sits just left of exitX.
		 */
		private final Backdrop exitBackdrop =
				new ExitFloorsBackdrop(lift.exitX - 26, lift.nbrFloors);

		/**
		 * Thin accent lines drawn over the shaft.
		 */
		private final Shape accentLines = new Path2D.Double() {{
			// x = 378 is the shaft's left edge (352) plus the 26-unit door strip.
			moveTo(378, 0);
			lineTo(378, lift.height);

			moveTo(lift.exitX + 0.25, 0);
			lineTo(lift.exitX + 0.25, lift.height);
		}};

		/**
		 * Covers x from 352 to exitX and stops 26 units above the bottom, where shaftFloor draws
		 * the slanted floor band.
		 */
		private final Shape shaft = new Rectangle(
				352,
				0,
				lift.exitX - 352,
				lift.height - 26);

		/**
		 * A quadrilateral whose left edge slopes from (352, height-26) down to (378, height),
		 * giving the shaft floor a perspective edge that matches the door shear.
		 */
		private final Shape shaftFloor = new Path2D.Double() {{
			moveTo(352, lift.height - 26);
			lineTo(378, lift.height);
			lineTo(352 + lift.shaftWidth + 1, lift.height);
			lineTo(352 + lift.shaftWidth + 1, lift.height - 26);
			closePath();
		}};

		private final FrameTimer frameTimer;

		private final String[] floorLabels = IntStream.range(0, lift.nbrFloors).mapToObj(Integer::toString).toArray(String[]::new);

		/**
		 * Written by the resize listener and read by paintComponent, both on the event thread. It
		 * is the smaller of the two axis ratios, so the whole lift always fits.
		 */
		private double scale = 1.0;

		/**
		 * Null until the first drawDoors call, which needs font metrics from a live Graphics.
		 * After that the cached positions are never recomputed.
		 */
		private float[] labelX;

		private float[] labelY;

		/**
		 * Drawn under drawDoors' shear(0, 1), where y' = x + y. The corner (26, -26) therefore
		 * lands at (26, 0) and (0, height-26) stays put, so the strip has a flat top and a slanted
		 * bottom.
		 */
		private final Shape ALL_DOORS_CLOSED_OUTLINE = new Path2D.Float() {{
			moveTo(0, 0);
			lineTo(26, -26);
			lineTo(26, lift.height - 26);
			lineTo(0, lift.height - 26);
			closePath();
		}};

		LiftPanel() {
			frameTimer = new FrameTimer("LiftPanel", this::repaint);

			setBackground(Color.WHITE);
			setOpaque(true);
			setPreferredSize(new Dimension(lift.width, lift.height));

			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent event) {
					final double previousScale = scale;

					final double widthScale  = (double)getWidth()  / lift.width;
					final double heightScale = (double)getHeight() / lift.height;

					scale = Math.min(widthScale, heightScale);

					// The argument is true only when the new scale is smaller than the old one.
					frameTimer.resetStatistics(scale < previousScale);

					repaint();
				}
			});
		}

		/**
		 * A door of -1 means every door is closed, and the shared outline is returned. Otherwise
		 * the right edge follows x = 26 down to the open floor, steps in to x = extent across the
		 * opening, and returns to 26 below it. Floor 0 has no step back, so its opening runs to
		 * the bottom.
		 */
		private Shape createDoorOutline(int openDoor, float extent) {
			if (openDoor == -1) {
				return ALL_DOORS_CLOSED_OUTLINE;
			}

			final Path2D outline = new Path2D.Float();

			outline.moveTo(0, 0);

			final int top = (lift.nbrFloors - openDoor - 1)*LiftState.FLOOR_SPACING - 4;
			if (top != 0) {
				outline.lineTo(26, -26);
				outline.lineTo(26, top - 26);
			}
			outline.lineTo(extent, top - 26);

			if (openDoor > 0) {
				// bottom equals (top - 26) + FLOOR_SPACING, so the opening is exactly one floor
				// spacing tall in unsheared coordinates.
				final int bottom = (lift.nbrFloors - openDoor)*LiftState.FLOOR_SPACING - 26 - 4;
				outline.lineTo(extent, bottom);
				outline.lineTo(26, bottom);
				outline.lineTo(26, lift.height - 26);
			} else {
				outline.lineTo(extent, lift.height - 26);
			}

			outline.lineTo(0, lift.height - 26);

			outline.closePath();

			return outline;
		}

		/**
		 * g.create gives a translated, clipped copy for the 26-wide strip at doorsX, so the shear
		 * and the paint changes never leak into the caller's Graphics. paintComponent calls this
		 * twice per frame with the same shape, once for the exit side and once for the entry side.
		 */
		private void drawDoors(Graphics2D g, Shape doorShape, int openDoor, float extent, int doorsX) {
			final Graphics2D g2d = (Graphics2D)g.create(doorsX, 0, 26, lift.height);

			g2d.shear(0.0, 1.0);

			g2d.setPaint(DOOR_PAINT);
			g2d.fill(doorShape);

			g2d.setFont(DOOR_FONT);
			g2d.setColor(Color.GRAY);

			if (labelX == null) {
				final FontMetrics metrics = g2d.getFontMetrics();
				final float offsetY = SwingAccess.verticallyAlignedStringY(26.0f, metrics);

				labelX = new float[lift.nbrFloors];
				labelY = new float[lift.nbrFloors];

				for (int floor = 0; floor < lift.nbrFloors; ++floor) {
					// Centres each label within the 26-unit strip. The y position includes the
					// baseline offset that centres text in a 26-unit band.
					labelX[floor] = 0.5f*(26 - metrics.stringWidth(floorLabels[floor]));
					labelY[floor] = lift.floorY(floor) + offsetY;
				}
			}

			for (int floor = 0 ; floor < lift.nbrFloors; ++floor) {
				if (openDoor == floor) {
					// The open floor's label slides with the door: at extent 26 it sits at
					// its rest position, at 0 it is shifted 26 units left.
					g2d.drawString(floorLabels[floor], labelX[floor] + extent - 26.0f, labelY[floor]);
				} else {
					g2d.drawString(floorLabels[floor], labelX[floor], labelY[floor]);
				}
			}

			g2d.dispose();
		}

		private void displayBlockingErrorMessage(Graphics2D g, String text) {
			// With margin 10, the rounded box is the text width plus 20. It runs from height/2 -
			// textHeight - 10 for 2*(textHeight + 10), so it is centred on mid-height.
			text = String.format("  %s  \u2014  SEE CONSOLE MESSAGE  ", text);

			final int margin = 10;

			g.setFont(ERROR_FONT);

			final FontMetrics metrics = g.getFontMetrics();

			final int width = metrics.stringWidth(text) + 2*margin;
			final int height = metrics.getHeight();

			final int x = (lift.width - width)/2;
			final float y = SwingAccess.verticallyAlignedStringY(lift.height/2, metrics);

			g.setColor(TRANSPARENT_RED);
			g.fillRoundRect(x, lift.height/2 - height - margin, width, 2*(height + margin), margin, margin);

			g.setColor(Color.WHITE);
			g.drawString(text, x + margin, y);
		}

		private boolean passengerFontLoaded = false;

		/**
		 * Pre-loads the passenger font by drawing with it once.
		 */
		private final void forcePreLoadingPassengerFont(Graphics graphics) {
			// Runs on the first paint only. It draws in white before any scene content, so later
			// layers paint over it.
			if (!passengerFontLoaded) {
				graphics.setColor(Color.WHITE);
				graphics.setFont(PASSENGER_FONT);

				graphics.drawString("X", 0, lift.height/2);

				passengerFontLoaded = true;
			}
		}

		@Override
		public void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);

			frameTimer.beginFrame();

			final FrameTimer.Quality quality = frameTimer.currentQuality();
			// Anti-aliasing is on only at FULL quality and when the clock rate is finite.
			final boolean antiAliasing = quality == FrameTimer.Quality.FULL && lift.clock.getRate() != Double.POSITIVE_INFINITY;

			final Object antiAliasingHint = antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
			final Object textAntiAliasingHint = antiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;

			final Graphics2D g2d = (Graphics2D)graphics;
			g2d.scale(scale, scale);
			// This centres the scene horizontally. For example, a 1200x600 panel showing an
			// 800x600 lift gives scale = min(1.5, 1.0) = 1, so the scene shifts 0.5*(1200 - 800) =
			// 200 to the right.
			g2d.translate(0.5*(getWidth()/scale - lift.width), 0);
			g2d.clipRect(0, 0, lift.width, lift.height);

			// graphics is the same object as g2d, so the scale, translation and clip above already
			// apply.
			forcePreLoadingPassengerFont(graphics);

			g2d.setColor(SHAFT_COLOR);
			g2d.fill(shaft);

			g2d.setPaint(Color.LIGHT_GRAY);
			g2d.fill(shaftFloor);

			// Speed-oriented hints for the backdrops and doors. Anti-aliasing is switched on
			// later, only for the passenger figures.
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntiAliasingHint);

			// The paint order builds the layers: exit doors over the exit backdrop, the cage over
			// those, then shadows inside the shaft, then the entry doors covering them, then the
			// entry backdrop.
			exitBackdrop.draw(g2d, scale, 0);

			// Door and extent are read once, so both door strips and the sliding label use the
			// same values even if the model changes mid-frame.
			final int door = lift.doors.getCurrentlyOpenDoor();
			final float extent = lift.doors.getExtent();

			final Shape doorShape = createDoorOutline(door, extent);
			drawDoors(g2d, doorShape, door, extent, lift.exitX - 26);

			final int liftY = lift.getY();
			cageBackdrop.draw(g2d, scale, liftY - LiftState.FLOOR_DEPTH - LiftState.SLAB_THICKNESS);

			if (quality != FrameTimer.Quality.MINIMUM && lift.clock.getRate() != Double.POSITIVE_INFINITY) {
				passengers.stream()
					.filter(p -> p.getX() >= 352.0)
					.forEach(p -> p.drawShadow(g2d, liftY, scale));
			}

			drawDoors(g2d, doorShape, door, extent, 352);

			entryBackdrop.draw(g2d, scale, 0);

			g2d.setColor(Color.BLACK);

			g2d.setFont(WAIT_INFO_FONT);
			final FontMetrics metrics = g2d.getFontMetrics();

			// Debug text appears only after the first showDebugInfo call, and counts of zero are
			// skipped.
			if (debugInfoWritten) {
				for (int floor = 0; floor < lift.nbrFloors; ++floor) {
					if (entryDebugInfo[floor] != 0) {
						final String waitToEnterText = entryDebugInfo[floor] + " TO ENTER";
						final Rectangle2D waitToEnterDisplayArea = metrics.getStringBounds(waitToEnterText, graphics);
						final float textX = 26.0f;
						// getY() of the bounds is negative (the ascent), so subtracting it moves
						// the baseline until the text box is vertically centred in the room.
						final float waitToEnterY = (float)lift.floorY(floor) + (float)((LiftState.ROOM_HEIGHT - waitToEnterDisplayArea.getHeight()) / 2.0 - waitToEnterDisplayArea.getY());
						g2d.drawString(waitToEnterText, textX, waitToEnterY);
					}
					if (exitDebugInfo[floor] != 0) {
						final String waitToExitText = exitDebugInfo[floor] + " TO EXIT";
						final Rectangle2D waitToExitDisplayArea = metrics.getStringBounds(waitToExitText, graphics);
						final float textX = lift.exitX + 78;
						final float waitToExitY = (float)lift.floorY(floor) + (float)((LiftState.ROOM_HEIGHT - waitToExitDisplayArea.getHeight()) / 2.0 - waitToExitDisplayArea.getY());
						g2d.drawString(waitToExitText, textX, waitToExitY);
					}
				}
			}

			if (quality != FrameTimer.Quality.MINIMUM && lift.clock.getRate() != Double.POSITIVE_INFINITY) {
				passengers.stream()
					.filter(p -> p.getX() < 352.0)
					.forEach(p -> p.drawShadow(g2d, liftY, scale));
			}

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingHint);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

			g2d.setStroke(PassengerView.WALKER_STROKE);
			g2d.setFont(PASSENGER_FONT);

			// Draws every passenger, whether or not it is in the shaft.
			passengers.forEach(p -> p.drawPassenger(g2d, liftY, scale));

			g2d.setColor(Backdrop.FLOOR_EDGE_COLOR);
			g2d.setStroke(Backdrop.ACCENT_LINE_STROKE);
			g2d.draw(accentLines);

			// Fractional metrics and the earlier text anti-aliasing choice apply only to the
			// grawlix text drawn next.
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntiAliasingHint);

			g2d.setStroke(PassengerView.GRAWLIX_OUTLINE_STROKE);

			passengers.forEach(p -> p.drawGrawlix(g2d, liftY));

			// At most one banner is shown, chosen in this priority order.
			if (lift.excessiveBlockingDetected()) {
				displayBlockingErrorMessage(g2d, "EXCESSIVE BLOCKING DETECTED");
			} else if (lift.sleepingPassengerDetected()) {
				displayBlockingErrorMessage(g2d, "SLEEPING PASSENGER DETECTED");
			} else if (lift.sleepingLiftDetected()) {
				displayBlockingErrorMessage(g2d, "SLEEPING LIFT DETECTED");
			}

			frameTimer.endFrame();
		}
	}

	private final LiftPanel liftPanel;

	/**
	 * Passenger threads add to and remove from this while the event thread iterates it during
	 * painting. A concurrent queue lets that happen without ConcurrentModificationException.
	 */
	private final Collection<PassengerView> passengers = new ConcurrentLinkedQueue<>();

	private final int[] entryDebugInfo;

	private final int[] exitDebugInfo;

	/**
	 * Set after the array copies in showDebugInfo, so once the event thread reads true the first
	 * copied values are visible to it.
	 */
	private volatile boolean debugInfoWritten = false;

	private final LiftState lift;

	/**
	 * Create a new lift view.
	 * @param nbrFloors the number of floors (at least 2)
	 * @param maxPassengers the lift capacity (at least 1)
	 * @throws IllegalArgumentException if the number of floors or the capacity is unsupported
	 */
	public LiftView(int nbrFloors, int maxPassengers) {
		// Checked before anything is allocated, so a rejected call creates no state or window.
		if (nbrFloors < 2) {
			throw new IllegalArgumentException("unsupported number of floors: " + nbrFloors);
		}
		if (maxPassengers < 1) {
			throw new IllegalArgumentException("unsupported lift capacity: " + maxPassengers);
		}

		entryDebugInfo = new int[nbrFloors];
		exitDebugInfo = new int[nbrFloors];
		lift = new LiftState(nbrFloors, maxPassengers);

		// lift is already assigned here, which the LiftPanel field initializers need. The timer
		// starts only once the panel exists.
		liftPanel = SwingAccess.getConfined(this::createWindowAndLiftPanel);
		liftPanel.frameTimer.start();
		SwingAccess.setEdtPriorityToMax();
	}

	/**
	 * The panel fills column 0 across two rows and takes all extra space. The slider sits in
	 * column 0's neighbour, row 0, with no weight, so it keeps its fixed size.
	 */
	private LiftPanel createWindowAndLiftPanel() {
		final JFrame frame = new JFrame("Lift");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new GridBagLayout());

		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridheight = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.BOTH;

		final LiftPanel liftPanel = new LiftPanel();
		frame.add(liftPanel, constraints);

		final RateSlider rateSlider = new RateSlider(lift.clock);
		rateSlider.setMinimumSize(RATE_SELECTOR_SIZE);
		rateSlider.setPreferredSize(RATE_SELECTOR_SIZE);

		// The same constraints object is reused, so anchor NORTH carries over from the panel's
		// settings.
		constraints.gridx += 1;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.gridheight = 1;
		constraints.insets = new Insets(2*RATE_SELECTOR_MARGIN, RATE_SELECTOR_MARGIN, 0, RATE_SELECTOR_MARGIN);
		constraints.fill = GridBagConstraints.NONE;

		frame.add(rateSlider, constraints);

		// keep the focus on the window itself, so that its key events reach the rate slider
		frame.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent evt) {
				frame.requestFocusInWindow();
			}
		});
		// The frame's key events go to the slider, which is why the focus listener keeps focus on
		// the frame.
		frame.addKeyListener(rateSlider);

		frame.pack();
		frame.setLocationRelativeTo(null);

		// Reapplies the current look and feel to components that were created before it took
		// effect.
		SwingUtilities.updateComponentTreeUI(frame);
		frame.setVisible(true);

		return liftPanel;
	}

	/**
	 * Move the lift from one floor to another.
	 * @param fromFloor the floor the lift moves from
	 * @param toFloor the destination floor
	 * @throws IllegalArgumentException if the destination floor is out of range
	 */
	public void moveLift(int fromFloor, int toFloor) {
		try {
			// Enforces capacity before moving, so excess passengers are ejected first.
			ensureAllAboard();

			lift.move(fromFloor, toFloor);

			// After the move is applied, a stuck lift triggers a clock event, an attention request
			// and a yell from each passenger on board, each on its own thread, before the
			// exception is thrown.
			if (lift.isStuckInFloorOrCeiling()) {
				lift.clock.significantEventDetected();

				final PassengerView[] inLift = passengers.stream().filter(PassengerState::isInLift).toArray(PassengerView[]::new);
				if (inLift.length > 0) {
					PassengerView.requestUserAttention(lift, liftPanel.frameTimer, inLift);
					Stream.of(inLift).map(p -> new Thread(() -> p.yell(true))).forEach(Thread::start);
				}

				throw new IllegalArgumentException("invalid lift move: attempted to move to floor " + toFloor + " (must be in range 0.." + (lift.nbrFloors - 1) + ")");
			}
		} catch (InterruptedException e) {
			// Wrapping the interruption in an Error spares callers a checked exception.
			throw new Error(e);
		}
	}

	/**
	 * Open both doors on the specified floor.
	 * @param nbrFloor the floor
	 * @throws IllegalArgumentException if the floor is out of range
	 */
	public void openDoors(int nbrFloor) {
		try {
			lift.requireValidFloor(nbrFloor);
			lift.doors.openOnFloor(nbrFloor);
		} catch (InterruptedException e) {
			throw new Error(e);
		}
	}

	/**
	 * Close both doors.
	 */
	public void closeDoors() {
		try {
			// Runs while the doors are still open, so ejected passengers can walk back out before
			// the doors close.
			ensureAllAboard();
			lift.doors.close();
		} catch (InterruptedException e) {
			throw new Error(e);
		}
	}

	/**
	 * Starts false. getAndSet(true) returns false exactly once, even with concurrent callers, so
	 * only the first randomly created passenger skips the delay. The explicit-floor overload never
	 * touches this flag.
	 */
	private final AtomicBoolean delayPassenger = new AtomicBoolean(false);

	private static final Color TRANSPARENT_RED = new Color(255, 0, 0, 160);

	/**
	 * Create a passenger with random, different start and destination floors.
	 * It will not be ready to enter its starting floor before its {@link Passenger#begin()} method is called.
	 * Every passenger but the first one begins after a random delay.
	 * @return a new passenger
	 */
	public Passenger createPassenger() {
		final int from = ThreadLocalRandom.current().nextInt(lift.nbrFloors);

		// Draws from n-1 values and skips over from. For example, with n = 5 and from = 2,
		// nextInt(4) gives 0..3 and values 2 and 3 shift to 3 and 4, so to is uniform over {0, 1,
		// 3, 4}.
		int to = ThreadLocalRandom.current().nextInt(lift.nbrFloors - 1);
		if (from <= to) ++to;

		return createPassenger(from, to, delayPassenger.getAndSet(true));
	}

	/**
	 * Create a passenger.
	 * It will not be ready to enter its starting floor before its {@link Passenger#begin()} method is called.
	 * @return a new passenger with the desired starting floor and specified destination floor
	 */
	public Passenger createPassenger(int nbrFloorFrom, int nbrFloorTo) {
		return createPassenger(nbrFloorFrom, nbrFloorTo, false);
	}

	/**
	 * Show passenger debug information associated to every floor.
	 * @param waitingToEnter the number of passengers waiting to enter on each floor
	 * @param waitingToExit the number of passengers waiting to exit on each floor
	 */
	public void showDebugInfo(int[] waitingToEnter, int[] waitingToExit) {
		// Longer arrays are accepted, and only the first nbrFloors entries are copied.
		if (waitingToEnter.length < lift.nbrFloors || waitingToExit.length < lift.nbrFloors) {
			throw new IllegalArgumentException("arrays must be of length >= " + lift.nbrFloors);
		}

		System.arraycopy(waitingToEnter, 0, entryDebugInfo, 0, lift.nbrFloors);
		System.arraycopy(waitingToExit, 0, exitDebugInfo, 0, lift.nbrFloors);

		debugInfoWritten = true;
	}

	private Passenger createPassenger(int from, int to, boolean initialDelay) {
		lift.requireValidFloor(from);
		lift.requireValidFloor(to);

		return new Passenger() {
			private final PassengerView passengerView;

			{
				// The view exists from creation but is painted only after begin() adds it to
				// passengers.
				passengerView = new PassengerView(from, to, lift, liftPanel.frameTimer);
			}

			public int getStartFloor() {
				return from;
			}

			public int getDestinationFloor() {
				return to;
			}

			public void begin() {
				if (initialDelay) {
					lift.clock.delay(ThreadLocalRandom.current().nextInt(PASSENGER_INITIAL_DELAY_RANGE));
				}

				passengerView.enterState(PassengerState.State.WALKING_IN);

				passengers.add(passengerView);

				// A spot beyond x = 64 is approached in two steps. For example, with 200 the
				// passenger walks to 168, asks for a spot again from there, and then walks to
				// whatever spot it receives.
				int parkedX = lift.entryParking[from].allocate(passengerView);
				if (parkedX > 64) {
					final int safeX = parkedX - 32;
					passengerView.walkTo(safeX, true);
					parkedX = lift.entryParking[from].reallocate(passengerView, safeX, Comparator.naturalOrder());
				}

				passengerView.walkTo(parkedX, true);

				passengerView.enterState(PassengerState.State.WAITING_TO_ENTER);

				// Registered only once waiting. exitLift unregisters before leaving, which keeps
				// the registrations paired.
				lift.registerPassengerThread();
			}

			public void enterLift() {
				passengerView.enterState(PassengerState.State.ENTERING);

				// The entry spot is released before a cage spot is taken, so a passenger never
				// holds both.
				lift.entryParking[from].release(passengerView);

				final int parkedX = lift.cageParking.allocate(passengerView);
				passengerView.walkTo(parkedX, true);

				passengerView.enterState(PassengerState.State.IN_LIFT);
			}

			public void exitLift() {
				lift.unregisterPassengerThread();

				passengerView.enterState(PassengerState.State.EXITING);

				lift.cageParking.release(passengerView);

				passengerView.walkTo(lift.exitX, false);

				passengerView.enterState(PassengerState.State.EXITED);
			}

			public void end() {
				passengerView.enterState(PassengerState.State.WALKING_OUT);

				// Walks off the right edge at lift.width before being removed, so it leaves the
				// picture only once off-screen.
				passengerView.walkTo(lift.width, false);

				passengers.remove(passengerView);

				passengerView.enterState(PassengerState.State.DONE);
			}

			@Override
			public String toString() {
				return passengerView.toString();
			}
		};
	}

	/**
	 * Keep at most the lift capacity of passengers in the lift cage parking:
	 * excess passengers are ejected with a warning, and the remaining ones
	 * that stick out of the cage look for a better place to stand.
	 */
	private void ensureAllAboard() throws InterruptedException {
		// Sorted by x in descending order, so poll returns the rightmost passenger first.
		final PriorityQueue<PassengerView> inLift = new PriorityQueue<>(Comparator.comparingDouble(PassengerState::getX).reversed());

		// collect passengers currently standing in the lift parking area
		for (PassengerView p : passengers) {
			// Only passengers whose current x falls within a cage parking spot are counted.
			if (lift.cageParking.currentlyParkedAt(p, p.getX())) {
				inLift.offer(p);
			}
		}

		// keep at most lift.maxPassengers, rightmost first
		final int nbrAllowed = Math.min(inLift.size(), lift.maxPassengers);
		final List<PassengerView> allowed = new ArrayList<>(nbrAllowed);
		// For example, with 5 passengers in the cage and a capacity of 3, the 3 rightmost are kept
		// and the other 2 stay in inLift to be ejected.
		for (int i = 0; i < nbrAllowed; ++i) {
			allowed.add(inLift.poll());
		}

		// eject the remaining passengers
		if (!inLift.isEmpty()) {
			System.err.println("** Warning: lift overloaded (too many passengers). Ejecting excess passengers:");

			// A PriorityQueue's iterator is unordered, so ejected passengers are listed in no
			// particular order.
			for (PassengerView passengerView : inLift) {
				System.err.println("   - " + passengerView);
				passengerView.returnToEntryCorridorAndYell();
			}
		}

		// Kept passengers that reach past LEFTMOST_LIFT_POSITION each reposition on a thread. All
		// threads are joined, so a move or door close waits until they finish.
		final List<Thread> fixMispositionings = allowed.stream()
			.filter(p -> p.anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION))
			.map(p -> new Thread(p::tryFindBetterPlaceToStand))
			.collect(Collectors.toList());

		for (Thread t : fixMispositionings) t.start();
		for (Thread t : fixMispositionings) t.join();
	}
}
