package factory.control;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The paint that the sprayer put on the moving belt, as regions that travel with the belt. */
public class Splatter implements Iterable<Splatter.Region> {

    /** Where the sprayer's paint lands on the belt. */
    private static final double SPRAY_X = 280;
    /** Regions are dropped once they have left the belt's top at the right. */
    private static final double BELT_END = 400;

    /** A stretch of belt with paint on it. */
    public static final class Region {
        /**
         * Volatile because the drawing thread reads them while the simulation thread moves them.
         */
        private volatile double start = SPRAY_X, length;

        /** Where the first paint of the region now is: its right end. */
        public double start() {
            return start;
        }

        /** How far the region stretches to the left of {@link #start()}. */
        public double length() {
            return length;
        }
    }

    private final List<Region> regions = new CopyOnWriteArrayList<>();
    /** The region being sprayed now, or null. */
    private Region open;

    @Override
    public Iterator<Region> iterator() {
        return regions.iterator();
    }

    /** Moves the regions by the belt's movement dx; spraying onto a moving belt grows a region. */
    void advance(double dx, boolean spraying) {
        // A region closes when spraying stops or the belt stops. The next spray on a moving belt
        // opens a new region.
        if (!spraying || dx == 0) {
            open = null;
        } else if (open == null) {
            open = new Region();
            regions.add(open);
        }
        for (Region r : regions) {
            // The open region's start moves with the others while its length grows by the same dx,
            // so its left end stays at SPRAY_X.
            r.start += dx;
        }
        if (open != null) {
            open.length += dx;
        }
        // A region is dropped once its left end is more than 7.5 units past BELT_END.
        regions.removeIf(r -> r.start - r.length - 7.5 > BELT_END);
    }
}
