package util.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import util.Logging;

/** An in-memory rasterised version of some scalable vector graphics. */
public abstract class CachedScalableImage {
    
    // configuration
    
    /** The width of the bitmap without any scaling applied. */
    private final int unscaledWidth;
    
    /** The height of the bitmap without any scaling applied. */
    private final int unscaledHeight;
    
    /** See {@link java.awt.Transparency}. */
    private final int transparency;
    
    /**
     * If not null, all copies of the cached image will be drawn using
     * this transform.
     */
    private final AffineTransform drawingTransform;
    
    /**
     * If not null, the background of the cached image will be rasterised
     * in this colour.  If null, it will be rasterised as fully transparent.
     */
    private final Color backgroundColor;
    
    /**
     * Creates a new image with the given size, using
     * {@link Transparency TRANSLUCENT} transparency and no
     * {@link #drawingTransform}.
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight) {
        this(unscaledWidth, unscaledHeight, (AffineTransform) null);
    }
    
    /**
     * Creates a new image of the given dimensions with
     * {@link Transparency TRANSLUCENT} transparency and
     * a custom {@link #drawingTransform}.
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight,
                               AffineTransform drawingTransform) {
        this(unscaledWidth, unscaledHeight, drawingTransform, null);
    }
    
    /**
     * Creates a new image with the given size, using
     * {@link Transparency OPAQUE} transparency and no
     * {@link #drawingTransform}.
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight,
                               Color backgroundColor) {
        this(unscaledWidth, unscaledHeight, null, backgroundColor);
    }
    
    /**
     * Creates a new image of the given dimensions with
     * the given {@link #drawingTransform}, and with {@link Transparency OPAQUE}
     * transparency if a {@link #backgroundColor} is provided or
     * {@link Transparency TRANSLUCENT} transparency if not.
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight,
                               AffineTransform drawingTransform,
                               Color backgroundColor) {
        this.unscaledWidth = unscaledWidth;
        this.unscaledHeight = unscaledHeight;
        this.drawingTransform = drawingTransform;
        // A background colour fills every pixel, so the bitmap can be opaque; without one it needs
        // alpha.
        transparency = backgroundColor == null ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
        this.backgroundColor = backgroundColor;
    }
    
    /**
     * Draws the image to the given graphics context at some desired scale.
     *
     * @param x  the x offset at which the image is drawn.
     * @param y  the y offset at which the image is drawn.
     * @param desiredScale  The desired amount of up- or downscaling to
     *                      be applied to the cached image.  Downscaling
     *                      decreases the necessary resolution of the cached
     *                      image, saving memory; upscaling increases the
     *                      resolution, limiting pixelation.
     *                      More precisely, the generated image will be 
     *                      ceil(unscaledWidth * desiredScale) * ceil(unscaledHeight * desiredScale)
     *                      pixels large.
     */
    public void draw(Graphics2D g, double x, double y, double desiredScale) {
        // contentsLost() can become true between rendering and drawing, because the OS may reclaim
        // the surface; drawing is then repeated with a fresh validation.
        while (true) { // in rare cases we may have to render again (contentsLost)
            ensureScaledImageAvailable(g, desiredScale);
            ScaledImage img = rendered.get();
            if (img == null) {
                continue; // invalidated by another thread in the meantime: render again
            }
            img.draw(g, x, y);
            if (!img.image.contentsLost()) {
                return;
            }
        }
    }

    public void prepareInBackground(GraphicsConfiguration gc, double desiredScale) {
        // Only a changed scale queues work, so calling this on every frame with the same scale is
        // cheap.
        if (this.desiredScale != desiredScale) {
            this.desiredScale = desiredScale;
            submit(new RenderingTask(this, gc));
        }
    }

    /**
     * Tells the cached image it needs to render again,
     * e.g. because the rendered content has changed.
     * May be called from any thread.
     */
    public void invalidate() {
        updateScaledImage(null);
    }
    
    /**
     * Renders the scalable vector graphics using the given graphics context.
     * May be called from any thread (normally the background one).
     */
    protected abstract void render(Graphics2D g);
    
    /**
     * Called on the background thread when the image has been rescaled.
     * Will not be called if the image did not need to be rescaled 
     * (e.g. because it was previously prepared).
     * May be overridden.
     */
    protected void onRescalingCompleted() {}
    
    // caching and scaled bitmap management
    
    /** The scale we want the cached image to be rendered at. */
    private volatile double desiredScale = -1;
    
    /**
     * Once present & up-to-date, the cached bitmap is stored in here.
     */
    private final AtomicReference<ScaledImage> rendered
            = new AtomicReference<>();
    
    /**
     * Ensures the cached image is present & up-to-date before being
     * drawn on the given graphics context.
     *
     * @param g  The graphics context for which we need the rendered image
     *           in the context's desired scaling mode.
     * @param desiredScale  The desired amount of up- or downscaling to
     *                      be applied to the cached image. 
     *                      See {@link #draw(java.awt.Graphics2D, double, double, double)}.
     */
    private void ensureScaledImageAvailable(Graphics2D g, double desiredScale) {
        ScaledImage image = rendered.get();
        // Recording the scale before comparing lets a scale change be noticed once, so repeated
        // draws at the same new scale do not keep submitting tasks.
        double previousDesiredScale = this.desiredScale;
        this.desiredScale = desiredScale;
        if (image == null) {
            // No bitmap present: render from scratch.
            updateScaledImage(new ScaledImage(g.getDeviceConfiguration()));
        } else {
            // validate() may restore or re-create surface memory; anything other than IMAGE_OK
            // means the old pixels cannot be drawn as they are.
            int validation = image.image.validate(g.getDeviceConfiguration());
            if (validation != VolatileImage.IMAGE_OK) {
                // GraphicsConfiguration changed in a way that invalidated the image:
                // re-render synchronously.
                updateScaledImage(new ScaledImage(g.getDeviceConfiguration(),
                                                  image.image, validation));

            } else if (desiredScale != previousDesiredScale) {
                // We just discovered there is a new desired scale:
                // trigger rendering at new desired scale.
                // We will use the old image for the meantime.
                submit(new RenderingTask(this, g.getDeviceConfiguration()));
            }
        }
    }
    
    /**
     * A rasterised version of this CachedScalableImage.
     */
    private class ScaledImage {

        private final VolatileImage image;
        private final double scale;

        public ScaledImage(GraphicsConfiguration gc) {
            // IMAGE_INCOMPATIBLE with no existing image forces a new volatile image to be created.
            this(gc, null, VolatileImage.IMAGE_INCOMPATIBLE);
        }

        public ScaledImage(GraphicsConfiguration gc, VolatileImage existingImage, int validation) {
            double thisDesiredScale;
            VolatileImage candidate = existingImage;
            do {
                thisDesiredScale = desiredScale;
                int pixelWidth = (int) Math.ceil(unscaledWidth * thisDesiredScale);
                int pixelHeight = (int) Math.ceil(unscaledHeight * thisDesiredScale);
                // Validating on every pass restores a surface whose contents were lost on the
                // previous pass; an incompatible one is replaced below.
                if (candidate != null && validation != VolatileImage.IMAGE_INCOMPATIBLE) {
                    validation = candidate.validate(gc);
                }
                // Reuses the existing volatile image only when it is compatible and already has
                // the target pixel size, e.g. 100x40 unscaled at scale 1.5 needs 150x60; otherwise
                // the old one is flushed and replaced.
                if (candidate == null || validation == VolatileImage.IMAGE_INCOMPATIBLE 
                        || candidate.getWidth() != pixelWidth
                        || candidate.getHeight() != pixelHeight) {
                    if (candidate != null) {
                        candidate.flush();
                    }
                    candidate = gc.createCompatibleVolatileImage(pixelWidth, pixelHeight,
                                                                 transparency);
                    validation = candidate.validate(gc);
                }

                Graphics2D g = candidate.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                   RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                   RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                                   RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                                   RenderingHints.VALUE_STROKE_PURE);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                if (backgroundColor != null) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, pixelWidth, pixelHeight);
                } else {
                    // CLEAR sets every pixel to fully transparent whatever colour is used, which
                    // also wipes pixels left over from a reused image.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, pixelWidth, pixelHeight);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                }
                // Scaling after the background fill means render() draws in unscaled coordinates,
                // while the fill covered the full pixel area.
                g.scale(thisDesiredScale, thisDesiredScale);
                long time = System.nanoTime();
                render(g);
                time = System.nanoTime() - time;
                log("rendered %dx%d bitmap for %s (%.2fms, in %s)",
                    pixelWidth, pixelHeight,
                    CachedScalableImage.this, time * 1e-6,
                    SwingUtilities.isEventDispatchThread() ? "EDT" : "background");
                g.dispose();
            } while (candidate.contentsLost()
                    || thisDesiredScale != desiredScale);
                // as long as either the contents were lost or the scale changed under our feet, try again
            this.image = candidate;
            this.scale = thisDesiredScale;
        }
        
        private void draw(Graphics2D g, double x, double y) {
            AffineTransform xform = AffineTransform.getTranslateInstance(x, y);
            // rescale & correct position
            xform.scale(1 / scale, 1 / scale);
            // apply the drawing transform
            if (drawingTransform != null) {
                xform.concatenate(drawingTransform);
            }
            // draw actual image
            Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            // The bitmap is drawn with nearest-neighbour interpolation; the caller's previous hint
            // is put back afterwards, but only if one was set.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                               RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, xform, null);
            if (oldInterpolation != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
            }
        }
    }
    
    /**
     * Atomically updates the cached bitmap and properly disposes of the old one.
     * Internal; may be called from any thread.
     */
    private void updateScaledImage(ScaledImage image) {
        // getAndSet makes the swap atomic across the EDT and the rendering thread; the old bitmap
        // is flushed only if it is not the very VolatileImage being installed, since a
        // re-validated image is reused in place.
        ScaledImage previouslyRendered = rendered.getAndSet(image);
        if (previouslyRendered != null
                && (image == null || previouslyRendered.image != image.image)) {
            previouslyRendered.image.flush();
        }
    }
    
    // rendering queue
    // Cached images are rendered on a background thread.
    // Each task is run only after a short delay, and submitting a new task
    // for an image replaces any task still pending for it, so that rapid
    // changes of the desired scale lead to a single re-rendering.
    
    private static final BlockingQueue<RenderingTask> renderingQueue;
    
    private class RenderingTask implements Runnable, Delayed {

        /** Delay in milliseconds before a submitted task is run. */
        private static final int RELEASE_DELAY = 500;

        final CachedScalableImage image;
        final GraphicsConfiguration gc;
        /**
         * The delay is fixed when the task is created, so replacing a pending task with a new one
         * restarts the 500 ms wait.
         */
        final long releaseTime = System.currentTimeMillis() + RELEASE_DELAY;
        
        public RenderingTask(CachedScalableImage image, GraphicsConfiguration gc) {
            this.image = image;
            this.gc = gc;
        }

        @Override
        public void run() {
            ScaledImage lru = rendered.get();
            // A task may have become redundant since it was queued, because a synchronous render
            // already produced the desired scale, so it only renders when the cached scale still
            // differs.
            if (lru == null || desiredScale != lru.scale) {
                updateScaledImage(new ScaledImage(gc));
                onRescalingCompleted();
            }
        }
        
        @Override
        public int compareTo(Delayed that) {
            // Orders tasks by release time so the DelayQueue hands out the earliest-due task
            // first; the cast assumes the queue holds only RenderingTasks.
            return Long.compare(this.releaseTime, ((RenderingTask) that).releaseTime);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            long d = releaseTime - System.currentTimeMillis();
            return unit.convert(d, TimeUnit.MILLISECONDS);
        }
    }
    
    static {
        renderingQueue = new DelayQueue<>();
        // A single thread serves every instance, so background renders run one at a time in
        // release order.
        Thread renderingThread = new Thread(() -> {
            try {
                while (true) {
                    try {
                        renderingQueue.take().run();
                    } catch (RuntimeException ex) {
                        // A failing task must not end the thread that serves every instance.
                        ex.printStackTrace();
                    }
                }
            } catch (InterruptedException ex) {
                // Nothing is meant to interrupt this thread; an interruption ends it with an
                // Error.
                throw new Error(ex);
            }
        }, "CachedScalableImage rendering thread");
        // A daemon thread, so that it does not keep the JVM alive once the application is done.
        renderingThread.setDaemon(true);
        renderingThread.start();
    }
    
    private static void submit(RenderingTask r) {
        // Drops any pending task for the same image before queueing the new one, so a burst of
        // scale changes leaves at most one task per image in the queue; the newest task also
        // carries the newest graphics configuration.
        renderingQueue.removeIf(rs -> rs.image == r.image);
        renderingQueue.add(r);
    }
    
    private void log(String message, Object... arguments) {
        Logging.log(message, arguments);
    }
    
}
