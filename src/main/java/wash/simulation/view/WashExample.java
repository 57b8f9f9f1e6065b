package wash.simulation.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.ui.FrameTimer;

/**
 * Shows the laundry's sparkles: the shirt and the socks, each a blank placeholder of the size of
 * its sparkle data (their art is missing), with every garment's sparkles drawn on each frame.
 */
@SuppressWarnings("serial")
public class WashExample extends JPanel {

    /** A garment: its sparkles, its size in its own pixels, and where it is placed. */
    private record Garment(Sparkle[] sparkles, int width, int height, AffineTransform placement) { }

    /**
     * Sizes are in the garment's own pixels; the placements only translate.
     */
    private static final Garment[] GARMENTS = {
        new Garment(Sparkle.SHIRT_SPARKLE, 229, 225, AffineTransform.getTranslateInstance(40, 40)),
        new Garment(Sparkle.SOCKS_SPARKLE, 212, 200, AffineTransform.getTranslateInstance(320, 52)),
    };

    static final Color BACKGROUND = new Color(0x1E3250);
    static final Color GARMENT_COLOR = new Color(0x8A9BB0);

    private final FrameTimer frameTimer = new FrameTimer("WashExample", this::repaint);
    /**
     * Set at construction, so the first frame's dt counts from then, not from start().
     */
    private long lastFrameTime = System.currentTimeMillis();

    /** Creates the panel; {@link #start()} makes it repaint on every frame. */
    public WashExample() {
        // 40 px margins: the socks end at 320 + 212 = 532 and the shirt at 40 + 225 = 265, plus 40
        // each gives 572 by 305.
        setPreferredSize(new Dimension(572, 305));
        setBackground(BACKGROUND);
    }

    /** Starts repainting the sparkles about 60 times a second. */
    public void start() {
        frameTimer.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        frameTimer.beginFrame();
        // Fills the background, wiping the last frame's sparkles before they are redrawn.
        super.paintComponent(g);
        // One clock reading per frame, so total time and dt agree.
        long now = System.currentTimeMillis();
        // the wall clock as total time puts each sparkle, with its own period, at its own phase
        paintGarments((Graphics2D) g, now, now - lastFrameTime);
        lastFrameTime = now;
        frameTimer.endFrame();
    }

    /**
     * Paints the garments and their sparkles as they look at the time totalMillis, dtMillis
     * after the previous frame.
     */
    void paintGarments(Graphics2D g, long totalMillis, long dtMillis) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (Garment garment : GARMENTS) {
            // Set per garment, as the sparkles drawn after the previous garment share this
            // Graphics.
            g.setColor(GARMENT_COLOR);
            // A rectangle at the garment's own origin, moved into place by its placement.
            g.fill(garment.placement.createTransformedShape(new Rectangle(garment.width, garment.height)));
            for (Sparkle sparkle : garment.sparkles) {
                sparkle.draw(g, garment.placement, totalMillis, dtMillis);
            }
        }
    }

    /** Opens the window. */
    public static void main(String[] args) {
        // The window is built on the Swing event thread; start() comes after setVisible, so frames
        // begin once it shows.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Laundry sparkles");
            WashExample panel = new WashExample();
            frame.add(panel);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            panel.start();
        });
    }
}
