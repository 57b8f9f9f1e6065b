/*
 * Tests CachedScalableImage through Reporting, a subclass that paints a filled square and releases
 * a latch when a background rescale completes. One test hands out volatile images whose contents
 * are lost on first render. Another checks that a render that throws doesn't stop later background
 * work. The last draws repeatedly while another thread keeps invalidating the image.
 */
package util.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class CachedScalableImageTest {

    /** An image that reports each background rescaling. */
    private static class Reporting extends CachedScalableImage {
        /**
         * Count 1: tests wait only for the first completed rescale.
         */
        final CountDownLatch rescaled = new CountDownLatch(1);

        Reporting() {
            super(10, 10);
        }

        @Override
        protected void render(Graphics2D g) {
            g.fillRect(2, 2, 6, 6);
        }

        @Override
        protected void onRescalingCompleted() {
            rescaled.countDown();
        }
    }

    /** A volatile image whose surface is lost while it is first rendered, until it is validated. */
    private static class LosingImage extends VolatileImage {
        private final BufferedImage pixels;
        /**
         * lost is what contentsLost reports; lostOnce limits the loss to the first createGraphics.
         */
        private boolean lost, lostOnce;

        LosingImage(int width, int height) {
            pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public Graphics2D createGraphics() {
            if (!lostOnce) {
                lost = lostOnce = true;
            }
            return pixels.createGraphics();
        }

        @Override
        public int validate(GraphicsConfiguration gc) {
            // Reports IMAGE_RESTORED once after a loss and IMAGE_OK otherwise, clearing the loss
            // either way.
            boolean wasLost = lost;
            lost = false;
            return wasLost ? IMAGE_RESTORED : IMAGE_OK;
        }

        @Override
        public boolean contentsLost() {
            return lost;
        }

        @Override
        public BufferedImage getSnapshot() {
            return pixels;
        }

        @Override
        public int getWidth() {
            return pixels.getWidth();
        }

        @Override
        public int getHeight() {
            return pixels.getHeight();
        }

        @Override
        public int getWidth(ImageObserver observer) {
            return getWidth();
        }

        @Override
        public int getHeight(ImageObserver observer) {
            return getHeight();
        }

        @Override
        public Object getProperty(String name, ImageObserver observer) {
            return pixels.getProperty(name, observer);
        }

        @Override
        public ImageCapabilities getCapabilities() {
            // Reports the image as not accelerated.
            return new ImageCapabilities(false);
        }
    }

    private static Graphics2D bitmapGraphics() {
        return new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }

    @Test
    void lostContentsAreRestoredBeforeRenderingAgain() throws Exception {
        // Hands out LosingImages from createCompatibleVolatileImage; every other method returns
        // null.
        GraphicsConfiguration losing = new GraphicsConfiguration() {
            @Override
            public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
                return new LosingImage(width, height);
            }

            @Override
            public GraphicsDevice getDevice() {
                return null;
            }

            @Override
            public ColorModel getColorModel() {
                return null;
            }

            @Override
            public ColorModel getColorModel(int transparency) {
                return null;
            }

            @Override
            public AffineTransform getDefaultTransform() {
                return null;
            }

            @Override
            public AffineTransform getNormalizingTransform() {
                return null;
            }

            @Override
            public Rectangle getBounds() {
                return null;
            }
        };
        Reporting image = new Reporting();
        image.prepareInBackground(losing, 2);
        // The 3 s timeout fails the test instead of hanging if rescaling never completes.
        assertTrue(image.rescaled.await(3, SECONDS), "rendering never finished");
    }

    @Test
    void aFailingRenderLeavesBackgroundRenderingRunning() throws Exception {
        CountDownLatch tried = new CountDownLatch(1);
        Reporting failing = new Reporting() {
            @Override
            protected void render(Graphics2D g) {
                tried.countDown();
                throw new IllegalStateException("render failed on purpose");
            }
        };
        // A configuration taken from an in-memory image's graphics.
        GraphicsConfiguration gc = bitmapGraphics().getDeviceConfiguration();
        failing.prepareInBackground(gc, 1);
        assertTrue(tried.await(3, SECONDS));
        // A second image queued after failing's render threw; its completed rescale shows
        // background rendering still takes new work.
        Reporting later = new Reporting();
        later.prepareInBackground(gc, 1);
        assertTrue(later.rescaled.await(3, SECONDS), "background rendering stopped");
    }

    @Test
    void drawingSurvivesInvalidationFromAnotherThread() throws Exception {
        Reporting image = new Reporting();
        // Invalidates in a tight loop until interrupted, racing each draw on the main thread.
        Thread invalidator = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                image.invalidate();
            }
        });
        invalidator.start();
        try {
            Graphics2D g = bitmapGraphics();
            // 20,000 draws give the race many chances; the test passes as long as none throws.
            for (int i = 0; i < 20_000; i++) {
                image.draw(g, 0, 0, 1);
            }
        } finally {
            invalidator.interrupt();
        }
    }
}
