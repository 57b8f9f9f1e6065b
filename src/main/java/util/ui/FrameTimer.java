package util.ui;

import javax.swing.Timer;

import util.Logging;

/**
 * Repaints a component about 60 times a second and measures how long its frames take to paint,
 * so that the component can draw with less quality while frames do not keep up.
 */
public class FrameTimer {

    /** How much effort a frame may spend on drawing. */
    public enum Quality { MINIMUM, REDUCED, FULL }

    /** Milliseconds between frames: about 60 frames a second. */
    private static final int FRAME_PERIOD = 16;
    /** Quality is judged anew after this many frames. */
    private static final int FRAMES_PER_VERDICT = 30;

    private final String name;
    private final Timer timer;

    /**
     * quality is volatile so currentQuality() sees the latest verdict from any thread.
     */
    private volatile Quality quality = Quality.FULL;
    private long frameStart;
    private long paintTime;
    private int frames;

    /** Creates a timer that calls repaint on every frame once started. */
    public FrameTimer(String name, Runnable repaint) {
        this.name = name;
        // A Swing Timer runs repaint on the event thread.
        timer = new Timer(FRAME_PERIOD, e -> repaint.run());
    }

    /** Starts repainting. */
    public void start() {
        timer.start();
    }

    /** Called when a frame begins to paint. */
    public void beginFrame() {
        frameStart = System.nanoTime();
    }

    /** Called when a frame has been painted; judges the quality every few frames. */
    public void endFrame() {
        paintTime += System.nanoTime() - frameStart;
        if (++frames == FRAMES_PER_VERDICT) {
            // This is the average over the batch; 30 frames in 600 ms make 20 ms, above 16, so
            // quality drops one step.
            double millis = paintTime * 1e-6 / frames;
            // one step down while frames take longer than their period, one up while they take
            // less than half of it
            int level = quality.ordinal() + (millis > FRAME_PERIOD ? -1 : millis < FRAME_PERIOD / 2 ? 1 : 0);
            // The level is kept between MINIMUM and FULL.
            Quality q = Quality.values()[Math.max(0, Math.min(level, Quality.FULL.ordinal()))];
            if (q != quality) {
                Logging.log("%s: %.1f ms a frame, quality %s", name, millis, q);
                quality = q;
            }
            frames = 0;
            paintTime = 0;
        }
    }

    /** Returns FULL while frames keep up, lower while they do not. */
    public Quality currentQuality() {
        return quality;
    }

    /**
     * Starts measuring anew after a resize. A smaller size paints faster, so full quality is
     * tried again.
     */
    public void resetStatistics(boolean scaledDown) {
        frames = 0;
        paintTime = 0;
        if (scaledDown) {
            quality = Quality.FULL;
        }
    }
}
