/*
 * Draws the track map, scaled to fit the panel, and lets routes be added one at a time. A cached
 * background image holds the track shapes of every loaded route plus the idle segments; each
 * repaint scales and centres it, then draws the hover outline, the active segments and, when
 * quality allows, the shuttle. Loading a route bumps the shared counter and invalidates the cache,
 * so its next render includes the new route's shapes. Repaints are driven by the frame timer,
 * which also adjusts quality from the measured frame times.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import train.model.DockableSegment;
import train.model.ThreadManagedResource;
import train.model.autogen.RouteData;

import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.FrameTimer;

@SuppressWarnings("serial")
class TrackPanel extends JPanel {
	private static final Color TRACK_COLOR = new Color(0xF7F6F5);
	private static final Stroke STROKE = new BasicStroke(21f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public static final int SCALED_WIDTH = 1000, SCALED_HEIGHT = 750;
	public static final int BACKGROUND_MARGIN = 40;
	
	/**
	 * Counts loadRoute calls; the background render reads it to decide how many route shapes to
	 * draw.
	 */
	private final AtomicInteger nbrRoutesLoaded = new AtomicInteger(0);
	private double scale = 0.5;
	private final FrameTimer frameTimer = new FrameTimer(getClass().getSimpleName(), this::repaint);
	
	private final DockableSegment.SegmentMap<ViewSegment> map = new DockableSegment.SegmentMap<>();
	private final SimulationClock clock;
	private final StatusPanel statusPanel;
	private final ShuttleImage shuttle;
	private final CachedScalableImage background =
		new CachedScalableImage(2*(SCALED_WIDTH-BACKGROUND_MARGIN), 2*(SCALED_HEIGHT-BACKGROUND_MARGIN), Color.WHITE) {
			@Override
			protected void render(Graphics2D g) {
				// The cache is sized 2*(1000-40) by 2*(750-40), that is 1920 by 1420, and is drawn
				// at (40, 40), so shifting back by the margin lets shapes use full logical
				// coordinates.
				g.translate(-BACKGROUND_MARGIN, -BACKGROUND_MARGIN);
				g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				g.setColor(TRACK_COLOR);
				g.setStroke(STROKE);
				// Bounded by both the counter and SHAPES.length, since the counter can exceed the
				// number of shapes.
				for (int i = 0; i < nbrRoutesLoaded.get() && i < RouteData.SHAPES.length; i++) {
					Stream.of(RouteData.SHAPES[i]).forEach(g::draw);
				}
				ViewSegment.drawAllIdle(map, g);
			}
		};
	
	public TrackPanel(SimulationClock clock, StatusPanel statusPanel) {
		this.clock = clock;
		this.statusPanel = statusPanel;
		shuttle = new ShuttleImage(frameTimer, clock, map);
		
		setPreferredSize(new Dimension(SCALED_WIDTH, SCALED_HEIGHT));
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				double oldScale = scale;
				double xScale = getWidth() / (SCALED_WIDTH*2.0);
				double yScale = getHeight() / (SCALED_HEIGHT*2.0);
				// Fits the 2000 by 1500 logical area into the panel, never below 0.1. A 1600 by
				// 750 panel gives xScale 0.8 and yScale 0.5, so the scale is 0.5.
				scale = Math.max(Math.min(xScale, yScale), 0.1f);
				
				// Tells the frame timer whether the panel just shrank.
				frameTimer.resetStatistics(scale < oldScale);
			}
		});
		
		// Installed process-wide, so a failure on any thread without its own handler is printed
		// and then, on the event thread, marked as an error in the status panel.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			System.err.print("Exception in thread " + t.getName() + " ");
			e.printStackTrace();
			SwingUtilities.invokeLater(() -> statusPanel.indicateThreadFailed(t));
		});
		
		clock.addSwingListener(clock::getRate, shuttle::simulationRateChanged);
		frameTimer.start();
	}

	public ViewRoute loadRoute() {
		// Claims the next index atomically, so concurrent callers each get a different route.
		int routeNo = nbrRoutesLoaded.getAndIncrement();
		if (routeNo >= RouteData.ROUTES.length) {
			throw new IllegalStateException("no more routes available");
		}
		
		ViewRoute result = new ViewRoute(RouteData.ROUTES[routeNo], new Color(RouteData.COLORS[routeNo]), clock, statusPanel, map);
		// Forces the cached background to redraw with the newly counted route's shapes.
		background.invalidate();
		return result;
	}

	@Override
	protected void paintComponent(Graphics g) {
		frameTimer.beginFrame();
		super.paintComponent(g); // paint background
		
		Graphics2D g2 = (Graphics2D)g;
		// Centres the scaled area: for a 1600-pixel-wide panel at scale 0.5, the x offset is
		// (1600-1000)/2 = 300.
		g2.translate((getWidth()-SCALED_WIDTH*2.0*scale)/2, (getHeight()-SCALED_HEIGHT*2.0*scale)/2);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
		g2.scale(scale, scale);
		
		background.draw(g2, BACKGROUND_MARGIN, BACKGROUND_MARGIN, scale);

		// Null unless shift is held while hovering a running route's label.
		ThreadManagedResource toInterrupt = statusPanel.currentlyHoveredRoute();
		ViewSegment.drawStatusOutline(map, toInterrupt, g2);
		ViewSegment.drawAllActive(map, g2, scale);
		
		if (frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM && shuttle.isVisible()) {
			// Keeps the shuttle inside the logical area so it cannot spill into the margins.
			g2.clipRect(0, 0, SCALED_WIDTH*2, SCALED_HEIGHT*2);
			shuttle.draw(g2, scale);
		}
		
		frameTimer.endFrame();
	}
}
