package factory.control;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loose bits flying about, such as paint drops. */
public class Debris implements Iterable<Debris.Fragment> {

    /** Downward acceleration in scene units per second squared. */
    private static final double GRAVITY = 500;
    /**
     * The belt's top and the scene size, in scene units.
     */
    private static final double BELT_Y = 108, SCENE_WIDTH = 400, SCENE_HEIGHT = 164;

    /**
     * A bit of debris that moves under gravity. It vanishes when it falls back onto the belt or
     * leaves the scene.
     */
    public abstract static class Fragment {
        /** Position in scene units and vertical velocity in units per second (down positive). */
        protected volatile double x, y, vy;
        private double vx;
        private final double ax, ay;

        /**
         * A fragment at (x, y) with velocity (vx, vy), in units per second, and acceleration
         * (ax, ay), in units per second squared, on top of gravity.
         */
        protected Fragment(double x, double y, double vx, double vy, double ax, double ay) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.ax = ax;
            this.ay = ay;
        }

        /** Draws the fragment; it may leave translations on g. */
        public abstract void draw(Graphics2D g);

        private void move(double dt) {
            // Velocity is updated before position. At dt = 0.008 s, gravity alone adds 4 to vy per
            // step.
            vx += ax * dt;
            vy += (GRAVITY + ay) * dt;
            x += vx * dt;
            y += vy * dt;
        }

        private boolean gone() {
            // Only falling fragments vanish at the belt, so one still rising from below y = 108
            // stays.
            return (vy > 0 && y >= BELT_Y) || x < 0 || x > SCENE_WIDTH || y > SCENE_HEIGHT;
        }
    }

    /**
     * Copy-on-write lets the view iterate while the simulation thread adds and removes fragments.
     */
    private final List<Fragment> fragments = new CopyOnWriteArrayList<>();

    @Override
    public Iterator<Fragment> iterator() {
        return fragments.iterator();
    }

    void add(Fragment fragment) {
        fragments.add(fragment);
    }

    /** Moves every fragment dt seconds on and drops those that are gone. */
    void advance(double dt) {
        for (Fragment f : fragments) {
            f.move(dt);
        }
        fragments.removeIf(Fragment::gone);
    }
}
