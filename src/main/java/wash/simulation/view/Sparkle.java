/*
 * Draws a twinkling four-pointed star at a fixed model point, with ready-made sets built from the
 * shirt and sock points in SparkleData. Each instance picks its size, shape variant and cycle
 * length at random once. draw maps the point through the given transform and fills a star whose
 * arms follow the elapsed time.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import util.Location;

import wash.simulation.view.autogen.SparkleData;

class Sparkle {
    public static final Sparkle[] SHIRT_SPARKLE = Stream.of(SparkleData.SHIRT_SPARKLE_POINTS).map(Sparkle::new).toArray(Sparkle[]::new);

    public static final Sparkle[] SOCKS_SPARKLE = Stream.of(SparkleData.SOCKS_SPARKLE_POINTS).map(Sparkle::new).toArray(Sparkle[]::new);

    /**
     * Opaque white out to 20% of the radius, then fading to fully transparent at the edge.
     */
    private static final float[] GRADIENT_FRACTIONS = new float[] {
            0.2F,
            1F,
    };
    private static final Color[] GRADIENT_COLORS = new Color[] {
            Color.WHITE,
            new Color(1F, 1F, 1F, 0F),
    };

    private final Location p;
    /**
     * A cycle length of 3000 to 5999 ms, chosen per sparkle.
     */
    private final long period = 3_000 + ThreadLocalRandom.current().nextLong(3_000);
    private final int xwidth, ywidth;
    private final int xdiv, ydiv;

    private static final int LONG_PERIOD = 8;

    /**
     * A random i in 0..2 gives (xdiv, ydiv) of (1,1), (1,2) or (2,1), and the axis with divisor 2
     * gets twice the width.
     */
    public Sparkle(Location p) {
        this.p = p;
        int i = ThreadLocalRandom.current().nextInt(3);
        xdiv = 1 + i / 2;
        ydiv = 1 + i % 2;
        xwidth = (10 + ThreadLocalRandom.current().nextInt(10)) * xdiv;
        ywidth = (10 + ThreadLocalRandom.current().nextInt(10)) * ydiv;
    }


    public void draw(Graphics2D g, AffineTransform draw_transform, long total_time_ms, long dt_ms) {
        // Draws nothing when dt_ms and total_time_ms have the same quotient by period, for example
        // when both are below period.
        if (dt_ms / period == total_time_ms / period) {
            return;
        }
        long ms_mod_period = total_time_ms % (period * LONG_PERIOD); // 0 to (LONG_PERIOD * period)
        // The star is visible only in the first half period of each cycle of LONG_PERIOD periods,
        // one sixteenth of the time.
        if (ms_mod_period < period / 2) {
            double t = Math.PI * 2 * ms_mod_period / period; // 0 to Math.PI
            // With divisor 1 the arm grows and shrinks back to zero, while with divisor 2 it only
            // grows. For example, with period 4000 and ms 1000, t is pi/2, which gives the full
            // xwidth for divisor 1 but about 0.35 of it for divisor 2.
            double dx = xwidth * Math.pow(Math.sin(t / xdiv), 3);
            double dy = ywidth * Math.pow(Math.sin(t / ydiv), 3);

            Point2D center = draw_transform.transform(new Point(p.x(), p.y()), null);
            Path2D shape_path = new Path2D.Double();
            shape_path.moveTo(center.getX() - dx, center.getY());
            shape_path.quadTo(center.getX(), center.getY(), center.getX(), center.getY() - dy);
            shape_path.quadTo(center.getX(), center.getY(), center.getX() + dx, center.getY());
            shape_path.quadTo(center.getX(), center.getY(), center.getX(), center.getY() + dy);
            shape_path.quadTo(center.getX(), center.getY(), center.getX() - dx, center.getY());
            // The radius is never below 0.7, so it stays positive even when both dx and dy are
            // zero.
            g.setPaint(new RadialGradientPaint(
                    center,
                    (float) Math.max(1, Math.max(Math.abs(dx), Math.abs(dy))) * 0.7f,
                    GRADIENT_FRACTIONS,
                    GRADIENT_COLORS
                    ));
            g.fill(shape_path);
        }
    }
}
