/*
 * Builds and animates a Swing window for a widget factory simulation. A scaled canvas draws the
 * conveyor, tools, paint splatter and debris from the state held in one shared Simulation. A panel
 * below it shows pass and fail counters per widget kind, an elapsed-time ticker, a benchmark
 * result and a rate slider. The frame is built while the fields are initialised. startSimulation
 * then starts the simulation, a counting thread and a ticker thread, and shows the frame. The
 * background threads block on the simulation and pass every label change to the Swing thread with
 * invokeLater, while the canvas repaints through a frame timer whose quality level decides which
 * details are drawn.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.control.Splatter;
import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.widgets.BlueMarbleView;
import factory.view.widgets.GoldenEggView;
import factory.view.widgets.GreenBlobView;
import factory.view.widgets.WidgetView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.FrameTimer;
import util.ui.GraphicsAcceleration;
import util.ui.NimbusLookAndFeel;
import util.ui.RateSlider;
import util.ui.RoundedGradientParams;
import util.ui.SwingAccess;

public class FactoryView {

    static {
        // Runs once when the class is first loaded, before the instance fields below create any
        // Swing component, so acceleration and the look and feel are in place for the whole frame.
        GraphicsAcceleration.enable();
        NimbusLookAndFeel.enableWithControlColor(new Color(0.95f, 0.95f, 0.95f));
    }

    /**
     * Spacing of the belt marks in canvas units; the conveyor position modulo this value gives the
     * phase of the moving marks.
     */
    private static final int BELT_MARK_DISTANCE = 20;
    /**
     * Six spokes make SPOKE_ANGLE π/3, or 60°, and SPOKE_APPEAR_ANGLE atan2(1, 6), about 9.46°.
     */
    private static final int CONVEYOR_WHEEL_NBR_SPOKES = 6;
    private static final int PRESS_HEAD_WIDTH = 32;

    /**
     * The benchmark passes when this many widgets pass with no failure and the elapsed time is at
     * most BENCHMARK_TIME seconds.
     */
    private static final int BENCHMARK_COUNT = 10;
    private static final double BENCHMARK_TIME = 15.0;

    /**
     * Maps each Widget kind to a view constructor taking the simulation. The Simulation receives
     * it to create conveyor items, and createFrame uses it for the counter icons. A kind with no
     * case throws an Error.
     */
    private static final Function<Widget, Function<Simulation<WidgetView>, WidgetView>> widgetFactory = widget -> {
        switch (widget) {
        case BLUE_MARBLE: return BlueMarbleView::new;
        case GREEN_BLOB: return GreenBlobView::new;
        case GOLDEN_EGG: return GoldenEggView::new;
        default: throw new Error("Unknown item kind: " + widget);
        }
    };
    
    
    // Set 'se.lth.cs.simulation_min_rate' and 'se.lth.cs.simulation_max_rate' system properties
    // to restrict min/max rates; setting either one displays the rate indicator.
    private static final String SIMULATION_MAX_RATE_KEY = "se.lth.cs.simulation_max_rate";
    /**
     * Integer.getInteger returns the default when the property is absent or not a valid integer,
     * so a bad value silently gives 3.
     */
    private static final int SIMULATION_MAX_RATE = Integer.getInteger(SIMULATION_MAX_RATE_KEY, 3);
   
    private static final String SIMULATION_MIN_RATE_KEY = "se.lth.cs.simulation_min_rate";
    /**
     * The two bounds are handed to the RateSlider in createFrame.
     */
    private static final int SIMULATION_MIN_RATE = Integer.getInteger(SIMULATION_MIN_RATE_KEY, -3);
    /**
     * True if either property exists at class load, even when its value failed to parse.
     * paintComponent draws the rate label only when this is set.
     */
    private static final boolean SIMULATION_MAX_MIN_RATE_SET =
            System.getProperty(SIMULATION_MAX_RATE_KEY) != null ||
            System.getProperty(SIMULATION_MIN_RATE_KEY) != null;


    /**
     * This single simulation is read by the canvas, the counting thread and the ticker thread. The
     * second argument builds one PaintDrop from the time since start.
     */
    private final Simulation<WidgetView> sim = new Simulation<>(widgetFactory,
            timeSinceStart -> new PaintDrop(timeSinceStart));
    /**
     * Indexed by Widget ordinal. The arrays are filled in createFrame, which runs from a field
     * initializer, so they are complete before runStatistics can read them.
     */
    private final CounterLabel[] passCounters = new CounterLabel[Widget.values().length];
    private final CounterLabel[] failCounters = new CounterLabel[Widget.values().length];

    private static final Font COUNTER_FONT = new Font("SansSerif", Font.BOLD, 14);
    private static final Font TICKER_FONT = SwingAccess.fontWithTracking(new Font("Monospaced", Font.PLAIN, 32), 0.2);
    private static final Font RATE_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 8);
    
    /**
     * Shows elapsed minutes and seconds; runStatistics hides it once a benchmark result is shown.
     */
    private final JLabel tickerLabel = SwingAccess.getConfined(()
            -> new JLabel("0:00", SwingConstants.CENTER));
    /**
     * A single space rather than empty text keeps the label one text line high before a result is
     * written.
     */
    private final JLabel benchmarkPanel = SwingAccess.getConfined(()
            -> new JLabel(" ", SwingConstants.CENTER));
    private final JLabel benchmarkStatus = SwingAccess.getConfined(
            () -> new JLabel(" ", SwingConstants.CENTER));

    /**
     * Field initializers run in textual order, and createFrame reads sim, the counter arrays and
     * the three labels above. Moving this line above them would hand null to the layout.
     */
    private final JFrame frame = SwingAccess.getConfined(this::createFrame);
    
    /**
     * Default window size.
     */
    private static final Dimension DEFAULT_WINDOW_SIZE = new Dimension(800, 328);
    
    /**
     * The vertical position of the small rectangles representing spokes that are
     * in front of (closer to the viewer) than the conveyor belt.
     */
    private static final int WHEEL_MARK_CENTER_Y = 132;
    
    
    /**
     * The minimum X coordinate where a belt mark will fit.
     */
    private static final double BELT_MARK_MIN_X = Math.sqrt(24*24 - Math.pow(22, 2));
    
    private static final Color TRANSPARENT = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    private static final Color TRANSPARENT_RED = new Color(1.0f, 0.0f, 0.0f, 0.0f);
    
    private static final Color FACTORY_BACKGROUND = Color.WHITE;
    
    /**
     * The angle within which a spoke appears at the edge of the visible arc.
     */
    private static final double SPOKE_APPEAR_ANGLE = Math.atan2(1.0, CONVEYOR_WHEEL_NBR_SPOKES);
    
    private static final int PRESS_PISTON_MOVING_LENGTH = 10;
    
    /**
     * The gradient spans x 13 to 19, exactly the 6-unit piston rectangle that the press image
     * fills.
     */
    private static final Paint PRESS_PISTON_PAINT = new LinearGradientPaint(
                13f, 0f, 13f+6f, 0f, 
                FactoryBackground.PISTON_PARAMS.fractions,
                FactoryBackground.PISTON_PARAMS.colors);
    
    /**
     * Head outline in press-image units. It starts at (13,10) below the piston, follows a quarter
     * ellipse down to (0,18), and runs along y 18.1 to x 32. A mirrored quarter ellipse then
     * climbs back to (19,10), and closing the path forms a 6-unit flat top that lines up with the
     * piston.
     */
    private static final Path2D PRESS_HEAD_SHAPE = new Path2D.Double() {{
        append(new Arc2D.Double(0, 10, PRESS_HEAD_WIDTH-6, 16, 90, 90, Arc2D.OPEN), false);
        lineTo(0, 18.1);
        lineTo(PRESS_HEAD_WIDTH, 18.1);
        append(new Arc2D.Double(6, 10, PRESS_HEAD_WIDTH-6, 16, 0, 90, Arc2D.OPEN), true);
        closePath();
    }};
    
    private static final RoundedGradientParams PRESS_HEAD_PARAMS = new RoundedGradientParams(
            FactoryBackground.TOOL_METAL_BRIGHT, FactoryBackground.TOOL_METAL_DARK, 4);
    
    private static final RoundedGradientParams PRESS_HEAD_PARAMS_MIRRORED = PRESS_HEAD_PARAMS.mirrored();
    
    /**
     * Spans the full head width and is used for the 4-unit band at y 18 to 22 under the head.
     */
    private static final Paint PRESS_HEAD_PAINT_LINEAR = new LinearGradientPaint(
            0f, 0f, PRESS_HEAD_WIDTH, 0f,
            PRESS_HEAD_PARAMS_MIRRORED.fractions,
            PRESS_HEAD_PARAMS_MIRRORED.colors);
    
    /**
     * Centred on (16,18), the middle of the head's flat bottom, with a radius of half the head
     * width.
     */
    private static final Paint PRESS_HEAD_PAINT_RADIAL = new RadialGradientPaint(
            PRESS_HEAD_WIDTH/2, 18, PRESS_HEAD_WIDTH/2,
            PRESS_HEAD_PARAMS.fractions,
            PRESS_HEAD_PARAMS.colors);

    /**
     * Spray fan in canvas units. It runs from a 6-unit nozzle at y 42 (x 277 to 283) down to the
     * part of the circle of radius 25 around (280,42) between 250° and 290°, roughly x 271 to 289
     * at y 65.
     */
    public static final Path2D PAINT_SPRAY_SHAPE = new Path2D.Double() {{
        moveTo(283, 42);
        lineTo(277, 42);
        append(new Arc2D.Double(255, 17, 50, 50, 250, 40, Arc2D.CHORD), true);
        closePath();
    }};

    
    /**
     * Pixels per canvas unit. The scene is 400 by 164 units, so the default 800 by 328 window
     * gives 2.0. componentResized updates it.
     */
    private double scale = DEFAULT_WINDOW_SIZE.height / 164.0;
    /**
     * This field has no initializer, so the canvas assigned inside createFrame is kept. An
     * explicit "= null" here would run after createFrame and erase it.
     */
    private FactoryCanvas canvas;

    /**
     * Builds the window on the calling thread. The canvas sits in a null-layout wrapper that the
     * resize listener positions by hand. The bottom GridBag panel holds PASS/FAIL headers in row
     * 0, then one row per kind with an icon and two counters. The benchmark labels go in the next
     * column and the rate slider spans the last column. With three kinds, the headers land in
     * columns 1 and 2, the benchmark labels in column 3 and the slider in column 4.
     */
    private JFrame createFrame() {
        final JFrame frame = new JFrame("Widget Factory");
        canvas = new FactoryCanvas(frame);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // Null layout, so the canvas can be scaled and positioned manually when the window is resized.
        final JPanel wrapper = new JPanel(null);
        wrapper.setPreferredSize(DEFAULT_WINDOW_SIZE);
        canvas.setBounds(new Rectangle(DEFAULT_WINDOW_SIZE));
        wrapper.add(canvas);
        frame.add(wrapper, BorderLayout.CENTER);

        GridBagConstraints grid = new GridBagConstraints();
        grid.fill = GridBagConstraints.BOTH;
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        final JLabel passLabel = new JLabel("PASS", SwingConstants.CENTER);
        final JLabel failLabel = new JLabel("FAIL", SwingConstants.CENTER);
        passLabel.setFont(COUNTER_FONT);
        passLabel.setForeground(Color.GRAY);
        failLabel.setFont(COUNTER_FONT);
        failLabel.setForeground(Color.GRAY);

        grid.insets = new Insets(1, 1, 1, 1);
        grid.gridx = 1;
        grid.gridy = 0;
        grid.weightx = 0.0;
        grid.ipady = 8;
        grid.anchor = GridBagConstraints.LINE_START;
        panel.add(passLabel, grid);
        grid.gridx++;
        panel.add(failLabel, grid);

        grid.ipady = 0;
        Widget[] widgets = Widget.values();
        // One DynamicState shared by all counter icons and passed to each icon's draw call.
        DynamicState stationary = new DynamicState(sim);
        grid.ipadx = 8;
        grid.anchor = GridBagConstraints.CENTER;
        for (int i = 0; i < widgets.length; i++) {
            final int captureHeight;
            final WidgetView captureWidget =
                    widgetFactory.apply(widgets[i]).apply(sim);
            // Chooses, per kind, a fixed drawn state and the height used to centre the icon. Kinds
            // without a case keep their initial state and use 50.
            switch (widgets[i]) {
            case BLUE_MARBLE:
                captureWidget.setState(0.0, 1.0);
                captureHeight = 30;
                break;
            case GREEN_BLOB:
                captureWidget.setState(1.0, 0.0);
                captureHeight = 30;
                break;
            default:
                captureHeight = 50;
                break;
            }
            JLabel label = new JLabel(new Icon() {
                private static final int WIDTH = 30;
                private static final int HEIGHT = 50;

                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Gives a clipped copy with its origin at the icon position. Disposing it at
                    // the end leaves the caller's Graphics untouched.
                    Graphics2D g2 = (Graphics2D) g.create(x, y, WIDTH, HEIGHT);
                    // Scales the 30 by 50 icon box to fit the component while keeping its aspect
                    // ratio.
                    double scale = Math.min(c.getWidth()/(double)WIDTH, c.getHeight()/(double)HEIGHT);
                    g2.scale(scale, scale);
                    // Puts canvas y 108 at icon y (50+h)/2. For h = 30 that is -108 + 40 = -68, so
                    // y 108 maps to 40; for h = 50 it maps to 50.
                    g2.translate(WIDTH/2, -108 + (HEIGHT+captureHeight)/2);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    captureWidget.draw(g2, stationary, scale, true, true);
                    g2.dispose();
                }

                @Override
                public int getIconWidth() {
                    return WIDTH/2;
                }

                @Override
                public int getIconHeight() {
                    return 26;
                }
            }, SwingConstants.CENTER);
            grid.gridx = 0;
            grid.gridy++;
            panel.add(label, grid);
            // Each counter stays light grey until its first increase, then switches to these
            // colours.
            passCounters[i] = new CounterLabel(Color.GREEN, Color.BLACK);
            grid.gridx++;
            panel.add(passCounters[i], grid);
            failCounters[i] = new CounterLabel(Color.RED, Color.WHITE);
            grid.gridx++;
            panel.add(failCounters[i], grid);
        }

        grid.ipadx = 0;
        grid.gridx++;

        grid.gridy = 0;
        grid.weightx = 1.0;
        grid.gridheight = 2;
        grid.insets = new Insets(1, 16, 1, 16);
        panel.add(benchmarkPanel, grid);

        grid.gridy += 2;
        panel.add(benchmarkStatus, grid);

        grid.gridx++;

        grid.gridy = 0;
        grid.gridheight = 4;
        grid.weightx = 0.0;
        grid.weighty = 1.0;
        grid.insets = new Insets(0, 0, 0, 0);
        grid.anchor = GridBagConstraints.LINE_END;
        // The slider changes the simulation clock's rate within the configured bounds. It is also
        // registered as the frame's key listener below.
        RateSlider rateSlider = new RateSlider(this.sim.clock, SIMULATION_MIN_RATE, SIMULATION_MAX_RATE, 1, false);
        rateSlider.setPreferredSize(new Dimension(45, 100));
        panel.add(rateSlider, grid);

        grid.gridx = 0;
        grid.gridy = 1;
        grid.gridheight = 3;
        grid.gridwidth = 5;
        this.tickerLabel.setFont(TICKER_FONT);
        this.tickerLabel.setForeground(Color.LIGHT_GRAY);
        panel.add(this.tickerLabel, grid);

        frame.addKeyListener(rateSlider);

        frame.add(panel, BorderLayout.SOUTH);
        this.benchmarkPanel.setForeground(Color.GRAY);
        this.benchmarkPanel.setFont(COUNTER_FONT);
        this.benchmarkStatus.setFont(SwingAccess.fontWithTracking(new Font("SansSerif", Font.BOLD, 16), 0.08));

        // pack sizes the frame to the wrapper's 800 by 328 preferred size plus the panel, and
        // setLocationRelativeTo(null) centres the frame on screen.
        frame.pack();
        frame.setLocationRelativeTo(null);
        
        // Fits the 400 by 164 scene into the wrapper, keeping its aspect ratio and never scaling
        // below 0.1. The canvas is centred horizontally and aligned to the bottom. For example, a
        // 1000 by 328 wrapper gives scaleX 2.5 and scaleY 2.0, so the scale is 2.0 and the canvas
        // is 800 by 328 at (100, 0). The frame timer is told whether the canvas shrank.
        wrapper.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                final double prevScale = scale;
                final double scaleX = wrapper.getWidth()/400.0;
                final double scaleY = wrapper.getHeight()/164.0;
                FactoryView.this.scale = Math.max(Math.min(scaleX, scaleY), 0.1f);
                final int sizeX = (int) (FactoryView.this.scale * 400.0);
                final int sizeY = (int) (FactoryView.this.scale * 164.0);
                final int posX = (wrapper.getWidth()-sizeX)/2;
                final int posY = wrapper.getHeight()-sizeY;
                canvas.setBounds(posX, posY, sizeX, sizeY);
                canvas.frameTimer.resetStatistics(scale < prevScale);
                frame.repaint();
            }
        });

        return frame;
    }

    /**
     * The simulation starts first, then two endless threads, then the frame is shown on the Swing
     * thread. The threads are not daemons, so the process ends only through EXIT_ON_CLOSE.
     */
    public void startSimulation() {
        sim.start();
        new Thread(this::runStatistics, "widget-counting-thread").start();
        new Thread(() -> {
            try {
                while (true) {
                    // The returned count is formatted as minutes and seconds, so 125 becomes
                    // "2:05". An interrupt ends the thread with an Error.
                    long currentTime = sim.awaitNextSecond();
                    SwingUtilities.invokeLater(() -> {
                        this.tickerLabel.setText(String.format("%d:%02d",
                                currentTime / 60, currentTime % 60));
                    });
                }
            } catch (InterruptedException e) {
                throw new Error(e);
            }
        }, "ticker-thread").start();
        SwingUtilities.invokeLater(() -> {
            frame.setVisible(true);
            // The frame timer starts only once the frame is visible on the Swing thread.
            canvas.frameTimer.start();
        });
    }

    /**
     * These getters return the simulation's own fields, so callers share the live conveyor and
     * tool objects.
     */
    public Conveyor getConveyor() {
        return sim.conveyor;
    }

    public Tool getPressTool() {
        return sim.press;
    }

    public Tool getPaintTool() {
        return sim.painter;
    }

    /**
     * Adds the counters' volatile counts one by one. It is called only from the counting thread,
     * the only place where counts change.
     */
    private int total(CounterLabel[] counters) {
        return Arrays.stream(counters).mapToInt(CounterLabel::get).sum();
    }

    /**
     * Draws the scene in 400 by 164 canvas units, scaled by the outer scale field. A cached
     * background image is drawn first, then the moving parts.
     */
    private class FactoryCanvas extends JPanel {

        private final CachedScalableImage background = new FactoryBackground();
        private final FrameTimer frameTimer = new FrameTimer("FactoryCanvas", this::repaint);

        private FactoryCanvas(JFrame parent) {
            super();
            setPreferredSize(DEFAULT_WINDOW_SIZE);
            setBackground(Color.WHITE);
            setOpaque(true);
        }
        
        /**
         * 60° between spokes; wheel angles are reduced modulo this value.
         */
        private static final double SPOKE_ANGLE = 2 * Math.PI / CONVEYOR_WHEEL_NBR_SPOKES;
        private static final int RATE_LABEL_MARGIN = 10;
        
        /**
         * Draws the moving belt marks and the visible spokes of one conveyor wheel.
         */
        private void drawWheelSpokesAndBeltMarks(Graphics2D g) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Belt marks are drawn in the background colour so they look like gaps in the belt.
            g.setColor(FACTORY_BACKGROUND);
            
            /**
             * Draw belt marks.
             */
            double beltMarkOffset = sim.conveyor.getPosition() % BELT_MARK_DISTANCE;
            // The marks start at BELT_MARK_MIN_X, which is sqrt(24² − 22²), about 9.59, and shift
            // right by position modulo 20. With offset 0 the count is (400 − 19.18 − 3) / 19,
            // truncated to 19, so marks sit at x 9.59, 29.59 and onward up to 369.59, at y 111.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.translate(beltMarkOffset + BELT_MARK_MIN_X, 0);
            int nbrBeltMarks = (int) ((400.0 - 2*BELT_MARK_MIN_X
                            - beltMarkOffset - 3.0) / (BELT_MARK_DISTANCE - 1.0));
            for (int i = 0; i < nbrBeltMarks; i++) {
                g.fillRect(i*BELT_MARK_DISTANCE, 111, 2, 1);
            }
            
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            /**
             * Translate to the center of the conveyor's wheel.
             */
            g.translate(-beltMarkOffset-BELT_MARK_MIN_X, WHEEL_MARK_CENTER_Y);
            // After undoing the belt offset, the origin is the near wheel centre (0,132). The
            // transform is left changed, so the caller saves and restores it.
            final double wheelAngle = sim.conveyor.getWheelAngle() % SPOKE_ANGLE;
            
            /**
             * Three or four spokes are drawn, depending on whether one is
             * entering or leaving the visible arc.
             */
            int nbrSpots = 3;
            // If the angle is below 60° − 9.46°, the dashes start at angle − 90°, and a fourth
            // dash is added while the angle is under 9.46°. Otherwise the start moves back one
            // spoke and four dashes are drawn. At 30°, three dashes point at −60°, 0° and 60°; at
            // 55°, four start at −95°.
            if (wheelAngle < SPOKE_ANGLE - SPOKE_APPEAR_ANGLE) {
                g.rotate(wheelAngle - Math.PI/2);
                if (wheelAngle < SPOKE_APPEAR_ANGLE) {
                    /**
                     * A dash is entering the visible arc.
                     */
                    nbrSpots++;
                }
            }
            else {
                /**
                 * One dash has exited the arc, so substract one spoke from actual rotation.
                 */
                g.rotate(wheelAngle - Math.PI/2 - SPOKE_ANGLE);
                nbrSpots++;
            }
            
            /**
             * Draw the dashes.
             */
            g.setColor(FactoryBackground.WHEEL_COLOR);
            for (int i = 0; i < nbrSpots; i++) {
                // Each dash runs from radius 6 to 16 and is 2 units thick.
                g.fillRect(6, -1, 10, 2);
                g.rotate(SPOKE_ANGLE);
            }
        }

        /**
         * A 32 by 22 image of the piston and head. paintComponent moves it down with the press
         * extent.
         */
        private final CachedScalableImage press = new CachedScalableImage(PRESS_HEAD_WIDTH, 22) {
            /**
             * Piston and press head, with a darkened rim over the head.
             */
            @Override
            protected void render(Graphics2D g) {
                g.setPaint(PRESS_PISTON_PAINT);
                g.fillRect(13, 0, 6, 10);
                
                g.setPaint(PRESS_HEAD_PAINT_RADIAL);
                g.fill(PRESS_HEAD_SHAPE);
                
                g.setPaint(PRESS_HEAD_PAINT_LINEAR);
                g.fillRect(0, 18, PRESS_HEAD_WIDTH, 4);
                
                // Transparent within 0.92 × 48 ≈ 44.2 of (16,58), then fading to dark metal. At x
                // 16, only the head above about y 13.8 is darkened.
                g.setPaint(new RadialGradientPaint(16f, 58f, 48f,
                        new float[] {0.92f, 1.0f },
                        new Color[] {TRANSPARENT, FactoryBackground.TOOL_METAL_DARK}));
                g.fill(PRESS_HEAD_SHAPE);
            }
            
        };
        
        /**
         * Glowing indicator light, shown while a tool is active.
         */
        private final CachedScalableImage indicator = new CachedScalableImage(6, 6) {

            // White at the centre, green at 40% of the radius, fading to transparent green at the
            // 3-unit edge.
            final Paint PAINT = new RadialGradientPaint(3, 3, 3,
                    new float[] { 0f, 0.4f, 1f }, 
                    new Color[] { Color.WHITE, Color.GREEN, ColorUtil.transparent(Color.GREEN) });
            
            @Override
            protected void render(Graphics2D g) {
                g.setPaint(PAINT);
                g.fillOval(0, 0, 6, 6);
            }
        };
        
        @Override
        public void paintComponent(Graphics g) {
            // Frame timing brackets the whole paint, and the quality it reports for this frame
            // decides which optional layers are drawn.
            frameTimer.beginFrame();

            super.paintComponent(g);
            
            final FrameTimer.Quality quality = frameTimer.currentQuality();
            
            /**
             * Initialize graphics.
             */
            final Graphics2D g2 = (Graphics2D) g;
            g2.scale(scale, scale);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Chosen once but applied only to the widgets and debris. The background, belt marks
            // and splatter are drawn with their own hints.
            final Object antialiasDefault = quality == FrameTimer.Quality.FULL
                    ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            
            /**
             * Draw background (can be expensive due to number of polygons, so it's cacheable).
             */
            background.draw(g2, 0, 0, scale);
            
            /**
             * Draw paint splatter and the dynamic parts of the conveyor (animated wheel spokes
             * and belt marks).
             */
            if (quality != FrameTimer.Quality.MINIMUM) {
                // Skipped at MINIMUM quality. Example for a region of length 10: l = 32.5, blend
                // 10, fractions 0, 0.308, 0.692 and 1, and alpha min(0.5 × 32.5 / 30, 0.4) = 0.4.
                // The stripe starts 17.5 units left of start() minus the length and covers y 108
                // to 112.
                for (Splatter.Region region : sim.splatter) {

                    /**
                     * Each splattered region is drawn as a horizontal stripe on the
                     * belt that fades out at both ends.
                     */
                    final double drainDistance = 30.0;
                    final double l = region.length() + 22.5;
                        
                    /**
                     * The blend is kept within half of the stripe, so that the gradient
                     * fractions stay in order for short paint regions.
                     */
                    final double blend = Math.min(10.0, (l-1.0)/2.0);
                    final float blendRatio = (float) (blend / l);
                    final float nonblendRatio = (float) ((l - blend) / l);
                    final double maxAlpha = 0.4;

                    final double leftX = region.start() - region.length() - 7.5;
                    final Color regionColor = new Color(WidgetView.PAINT_COLOR.getRed()/255.0f, WidgetView.PAINT_COLOR.getGreen()/255.0f, WidgetView.PAINT_COLOR.getBlue()/255.0f,
                            (float) Math.min(0.5 * l/drainDistance, maxAlpha));
                    g2.setPaint(new LinearGradientPaint((float) leftX, 0, (float) (leftX + l), 0,
                            new float[] { 0.0f, blendRatio, nonblendRatio, 1.0f },
                            new Color[] { ColorUtil.TRANSPARENT, regionColor, regionColor, ColorUtil.TRANSPARENT }
                            ));
                    // The rectangle is truncated to whole units, while the gradient keeps its
                    // fractional ends.
                    g2.fillRect((int) leftX, 108, (int) l, 4);
                    
                }
                // Draws the near wheel, then restores the transform and rotates π about (200,132).
                // This mirrors the same drawing to the far wheel at (400,132). The final restore
                // keeps later drawing unrotated.
                final AffineTransform beforeWheelMarks = g2.getTransform();
                drawWheelSpokesAndBeltMarks(g2);
                
                g2.setTransform(beforeWheelMarks);
                g2.rotate(Math.PI, 200.0, WHEEL_MARK_CENTER_Y);
                drawWheelSpokesAndBeltMarks(g2);  
                g2.setTransform(beforeWheelMarks);
            }
            
            /**
             * Draw the conveyor's widgets (can be expensive due to number of polygons).
             */
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasDefault);
            // Each widget draw may change the transform and hints, so both are restored after
            // every widget. Widgets at position −15 or less are not drawn.
            final AffineTransform beforeConveyor = g2.getTransform();
            final RenderingHints savedHints = g2.getRenderingHints();
            for (WidgetView widgetView : sim.conveyor) {
                if (widgetView.position > -15.0) {
                    widgetView.draw(g2, sim.conveyor.dynamics,
                            scale, quality != FrameTimer.Quality.MINIMUM, false);
                    g2.setTransform(beforeConveyor);
                    g2.setRenderingHints(savedHints);
                }
            }
            
            /**
             * Draw debris, such as paint drops.
             */
            if (quality != FrameTimer.Quality.MINIMUM) {
                // Debris is drawn without antialiasing. Each fragment translates and scales the
                // Graphics, so the transform is reset after each one.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                for (Debris.Fragment fragment : sim.debris) {
                    fragment.draw(g2);
                    g2.setTransform(beforeConveyor);
                }
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasDefault);
            }
            
            /**
             * Draw press tool.
             */
            final double pressHeadOffsetY = 21.0 * sim.press.extent();
            // The head moves 21 units down per unit of extent: y 35 at extent 0, 56 at extent 1.
            press.draw(g2, 104.0, 35 + pressHeadOffsetY, scale);
            // The press light is drawn at (117,5) and the paint light at (277,5), both only while
            // the tool is active.
            if (sim.press.isActive()) {
                indicator.draw(g2, 117.0, 5.0, scale);
            }
            
            /**
             * Draw paint tool.
             */
            if (sim.painter.isActive()) {
                // Alpha pulses between 0.7 and 1.0 five times per second of elapsed time. At
                // MINIMUM quality the spray is a flat colour; otherwise it fades out radially from
                // (280,15) over 54 units.
                final Color basePaintColor = new Color(WidgetView.PAINT_COLOR.getRed()/255.0f, WidgetView.PAINT_COLOR.getGreen()/255.0f, WidgetView.PAINT_COLOR.getBlue()/255.0f, 
                        (float)(0.85 + 0.15 * Math.sin(sim.getElapsedTime() * 2 * Math.PI * 5.0)));
                final Paint paint = quality == FrameTimer.Quality.MINIMUM
                        ? basePaintColor
                        : new RadialGradientPaint(280f, 15f, 54f,
                                new float[] { 0f, 1f },
                                new Color[] { basePaintColor, FactoryView.TRANSPARENT_RED });
                g2.setPaint(paint);
                g2.fill(PAINT_SPRAY_SHAPE);
                
                indicator.draw(g2, 277.0, 5.0, scale);
            }
            
            // Draw rate indicator if the rate is different to 1:1.
            double rate = sim.clock.getRate();
            // Example labels: rate 0 gives "0x", 0.25 gives "1/4x", and 2.5 gives "2x" because of
            // truncation. The text is placed 10 units from the top-right corner of the
            // 400-unit-wide scene.
            if (SIMULATION_MAX_MIN_RATE_SET && Math.abs(rate - 1.0) > 0.001) {
                g2.setColor(Color.GRAY);
                g2.setFont(RATE_LABEL_FONT);
                String rateText;
                if (rate == 0.0) {
                    rateText = "0x";
                } else if (rate < 1.0) {
                    rateText = String.format("1/%dx", Math.round(1.0/rate));
                } else {
                    rateText = String.format("%dx", (int)rate);
                }
                Rectangle2D bounds = g2.getFontMetrics().getStringBounds(rateText, g2);
                g2.drawString(rateText,
                        (float) (400.0 - bounds.getWidth() - RATE_LABEL_MARGIN),
                        (float) bounds.getHeight() + RATE_LABEL_MARGIN);
            }

            /**
             * Finish frame timing.
             */
            frameTimer.endFrame();
        }
    }

    /**
     * Runs on the counting thread. Each completed item increments its kind's pass or fail counter,
     * and then the totals are checked. The benchmark fires only when the passes reach exactly 10
     * with no failure, so it shows at most once, and never after any failure. Because it also
     * requires zero failures, conforming then only needs a pass of the kind with ordinal 0.
     */
    private void runStatistics() {
        try {
            while (true) {
                WidgetView widget = sim.conveyor.awaitNextCompletedItem();
                CounterLabel counter = widget.isOk() ? passCounters[widget.kind.ordinal()]
                        : failCounters[widget.kind.ordinal()];
                counter.increase();

                int total = total(passCounters), totalFail = total(failCounters);
                boolean conforming = totalFail == 0 && passCounters[0].get() > 0;
                if (total == BENCHMARK_COUNT && totalFail == 0) {
                    double totalTime = sim.getElapsedTime();
                    // Elapsed time is compared with 15 seconds: 14.2 shows "BENCHMARK TEST PASSED"
                    // on green, while 16.0 shows "TOO SLOW".
                    boolean ok = totalTime <= BENCHMARK_TIME;
                    SwingUtilities.invokeLater(() -> {
                        benchmarkStatus.setVisible(true);
                        benchmarkPanel.setVisible(conforming);
                        benchmarkPanel.setText(String.format(Locale.US,
                                "%s widgets in %5.2fs  (requirement: %.2fs)",
                                BENCHMARK_COUNT, totalTime, BENCHMARK_TIME));
                        this.tickerLabel.setVisible(false);
                        benchmarkStatus.setOpaque(true);

                        if (ok) {
                            benchmarkStatus.setBackground(Color.GREEN);
                            benchmarkStatus.setForeground(Color.BLACK);
                            benchmarkStatus.setText("BENCHMARK TEST PASSED");
                        } else {
                            benchmarkStatus.setBackground(Color.RED);
                            benchmarkStatus.setForeground(Color.WHITE);
                            benchmarkStatus.setText("TOO SLOW");
                            // Swaps background and foreground every 500 ms on the Swing thread, so
                            // the red and white label blinks.
                            Timer alternator = new Timer(500, e -> {
                                Color bg = benchmarkStatus.getBackground();
                                benchmarkStatus.setBackground(benchmarkStatus.getForeground());
                                benchmarkStatus.setForeground(bg);
                            });
                            alternator.start();
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    /**
     * A counter label whose count is written only by the counting thread. The volatile field lets
     * the Swing thread and total() see the latest value.
     */
    private class CounterLabel extends JLabel {

        private volatile int count = 0;
        private final Color background;
        private final Color foreground;

        public CounterLabel(Color background, Color foreground) {
            super("0", SwingConstants.CENTER);
            this.background = background;
            this.foreground = foreground;
            setBackground(Color.LIGHT_GRAY);
            setOpaque(true);
            setFont(COUNTER_FONT);
            setPreferredSize(new Dimension(40, 26));
        }

        public void increase() {
            count++;
            // The runnable reads count when it runs, so two quick increases can both display the
            // newer number.
            SwingUtilities.invokeLater(() -> {
                setBackground(background);
                setForeground(foreground);
                setText(Integer.toString(count));
            });
        }

        public int get() {
            return count;
        }
    }

    /**
     * A paint droplet created by the simulation while painting. Its start and motion values are
     * randomised for each drop.
     */
    private static class PaintDrop extends Debris.Fragment {

        /**
         * Each drop gets its own alpha between 0.1 and 0.3.
         */
        private final Color color = new Color(WidgetView.PAINT_COLOR.getRed() / 255.0f, WidgetView.PAINT_COLOR.getGreen() / 255.0f,
                WidgetView.PAINT_COLOR.getBlue() / 255.0f, (float) (0.1 + 0.2 * Math.random()));
        private static final double MIN_ANGLE = Math.PI / 8.0;
        /**
         * A teardrop with its tip at (0,−3) and a rounded bottom half-ellipse 2 wide that reaches
         * y 2.5.
         */
        private static final Shape PAINT_DROP_SHAPE = new Path2D.Double() {
            {
                moveTo(0, -3);
                append(new Arc2D.Double(-1, 0, 2, 2.5, 180, 180, Arc2D.CHORD), true);
                closePath();
            }
        };

        private PaintDrop(double timeSinceStart) {
            // Starts at x 280 ± 15 and y 108. The third argument is random within ±15, minus 0.3
            // per unit of time since start. The fourth lies between 0 and −150, weighted toward 0
            // by squaring the random value.
            super(280.0 + 30.0 * (Math.random() - 0.5), 108.0,
                    30.0 * (Math.random() - 0.5) - 0.3 * timeSinceStart, -150.0 * Math.pow(Math.random(), 2.0), 0, 0);
        }

        @Override
        public void draw(Graphics2D g) {
            g.translate(x, y);
            // For vy = 50, the angle is π/4 and the height factor about 0.71. For vy = −50 the
            // factor is −0.71, which flips the drop vertically. For vy = 0 the signum is 0, so the
            // factor is 0.
            double angle = Math.atan2(vy, 50.0);
            // The drop is flattened according to its vertical velocity. Its height factor is at
            // least sin(π/8), about 0.38, in magnitude whenever vy is non-zero.
            g.scale(1.0, Math.sin(Math.signum(angle) * Math.max(Math.abs(angle), MIN_ANGLE)));
            g.setColor(color);
            g.fill(PAINT_DROP_SHAPE);
        }
    }
}
