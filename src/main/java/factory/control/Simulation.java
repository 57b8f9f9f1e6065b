package factory.control;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.widgets.WidgetView;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import util.RandomSet;
import util.SimulationClock;

/**
 * The factory: a belt that carries widgets of random kinds past a press and a paint sprayer.
 * One thread advances everything at the rate of {@link #clock}. Positions are in the units of
 * the 400x164 scene; the belt's top is at y = 108.
 *
 * @param <W> the widgets, made by the view factory
 */
public class Simulation<W extends WidgetView> {

    /** Belt speed in units per second. */
    private static final double BELT_SPEED = 150;
    /** Distance between widgets on the belt. It divides the distance between the tools. */
    private static final double SPACING = 160 / 3.0;
    /** Widgets enter here, just left of the scene, and are done past EXIT. */
    private static final double ENTRY = -20, EXIT = 420;
    /**
     * The tools are 160 apart, three spacings, so a widget reaches the sprayer just as another
     * reaches the press.
     */
    private static final double PRESS_X = 120, PAINT_X = 280;
    /** How far from its centre a tool acts on a widget: the press head is 32 units wide. */
    private static final double PRESS_REACH = 16, PAINT_REACH = 15;
    /** A widget has reached a tool while it is at most this far past the tool's centre. */
    private static final double ARRIVAL_ZONE = 8;
    /** A press cycle goes down in PRESS_STROKE seconds, stays down, and goes up again. */
    private static final double PRESS_TIME = 0.6, PRESS_STROKE = 0.25;
    /** A spray cycle lasts PAINT_TIME seconds; a widget is fully painted after PAINT_COVER. */
    private static final double PAINT_TIME = 0.6, PAINT_COVER = 0.5;
    private static final double DROPS_PER_SECOND = 150;
    private static final double WHEEL_RADIUS = 24;
    /** The longest step in simulated milliseconds; slower rates take shorter steps. */
    private static final long MAX_STEP = 8;

    /** The rate of the simulation. */
    public final SimulationClock clock = new SimulationClock();
    /** The belt and its widgets. */
    public final Belt conveyor = new Belt();
    private final Station pressStation = new Station(PRESS_X, PRESS_TIME, PRESS_STROKE);
    private final Station paintStation = new Station(PAINT_X, PAINT_TIME, 0);
    /** The press, over x = 104 to 136. */
    public final Tool press = pressStation;
    /** The paint sprayer, at x = 280. */
    public final Tool painter = paintStation;
    /** Paint sprayed on the moving belt. */
    public final Splatter splatter = new Splatter();
    /** Paint drops thrown by the sprayer. */
    public final Debris debris = new Debris();

    private final Function<Widget, Function<Simulation<W>, W>> viewFactory;
    private final DoubleFunction<Debris.Fragment> dropFactory;
    private final RandomSet<Widget> kinds = new RandomSet<>(Widget.values());
    /** Guards the widgets' state and the tools, and is notified on every step. */
    private final Object lock = new Object();
    private volatile double time;
    private double dropsDue;

    /**
     * @param viewFactory makes a widget of a given kind for this simulation
     * @param dropFactory makes a paint drop, given the seconds since the spraying began
     */
    public Simulation(Function<Widget, Function<Simulation<W>, W>> viewFactory,
            DoubleFunction<Debris.Fragment> dropFactory) {
        this.viewFactory = viewFactory;
        this.dropFactory = dropFactory;
    }

    /** Starts the simulation thread. The belt stays off until the program starts it. */
    public void start() {
        Thread thread = new Thread(this::run, "simulation-thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** The simulated seconds since the start. */
    public double getElapsedTime() {
        return time;
    }

    /** Blocks until the next whole simulated second and returns the whole seconds elapsed. */
    public long awaitNextSecond() throws InterruptedException {
        synchronized (lock) {
            // For example, at time 3.7 this waits until time reaches 4.
            long next = (long) time + 1;
            while (time < next) {
                lock.wait();
            }
            return (long) time;
        }
    }

    private void run() {
        while (true) {
            // Step length is 4 ms times the rate, clamped to 1..8 ms. A rate of 1 gives 4 ms
            // steps.
            long millis = Math.max(1, Math.min(MAX_STEP, Math.round(4 * clock.getRate())));
            clock.delay(millis);
            synchronized (lock) {
                step(millis / 1000.0);
                // Wakes awaitNextSecond, waitFor and performAction, which all re-check their
                // conditions after each step.
                lock.notifyAll();
            }
        }
    }

    /** Advances everything dt seconds. */
    private void step(double dt) {
        time += dt;
        // Widgets, the splatter and the wheels move only while the belt runs.
        double dx = conveyor.running ? BELT_SPEED * dt : 0;
        conveyor.position += dx;
        conveyor.dynamics.follow(dt, time, conveyor.running ? BELT_SPEED : 0);
        pressStation.advance(dt);
        paintStation.advance(dt);
        boolean spraying = paintStation.isActive();
        for (W w : conveyor.widgets) {
            w.position += dx;
            if (pressStation.extent > 0 && Math.abs(w.position - PRESS_X) < PRESS_REACH) {
                // Taking the maximum keeps a press that is rising again from undoing its pressing.
                w.setState(Math.max(w.pressed(), pressStation.extent), w.painted());
                // Pressing while the belt moves damages the widget.
                if (dx > 0) {
                    w.damage();
                }
            }
            if (spraying && Math.abs(w.position - PAINT_X) < PAINT_REACH) {
                // Paint grows by dt / 0.5 per step, so coverage is full after 0.5 s of spray and
                // is capped at 1.
                w.setState(w.pressed(), Math.min(1, w.painted() + dt / PAINT_COVER));
            }
            if (w.position > EXIT) {
                // The copy-on-write list iterates a snapshot, so removing during the loop is
                // allowed.
                conveyor.widgets.remove(w);
                conveyor.completed.add(w);
            }
        }
        if (spraying) {
            // Fractional drops carry over between steps. 8 ms steps give 1.2 drops each.
            for (dropsDue += dt * DROPS_PER_SECOND; dropsDue >= 1; dropsDue--) {
                debris.add(dropFactory.apply(paintStation.cycle));
            }
        }
        splatter.advance(dx, spraying);
        debris.advance(dt);
        List<W> ws = conveyor.widgets;
        // The list runs right to left, so its last widget is the leftmost. A new one enters once
        // that widget has moved past ENTRY.
        if (ws.isEmpty() || ws.get(ws.size() - 1).position >= ENTRY) {
            W w = viewFactory.apply(kinds.pick()).apply(this);
            // Placing the new widget SPACING behind the leftmost keeps the gaps exact, whatever
            // the step length.
            w.position = ws.isEmpty() ? ENTRY : ws.get(ws.size() - 1).position - SPACING;
            ws.add(w);
        }
    }

    /** The belt: what a program switches, and what the view draws. */
    public class Belt implements Conveyor, Iterable<W> {
        /** The sway and time the widgets on the belt are drawn with. */
        public final DynamicState dynamics = new DynamicState(Simulation.this);
        private final List<W> widgets = new CopyOnWriteArrayList<>();
        private final BlockingQueue<W> completed = new LinkedBlockingQueue<>();
        private volatile double position;
        /**
         * Volatile: switched by program threads and read by the simulation thread.
         */
        private volatile boolean running;

        @Override
        public void on() {
            running = true;
        }

        @Override
        public void off() {
            running = false;
        }

        /** The widgets on the belt, from right to left. */
        @Override
        public Iterator<W> iterator() {
            return widgets.iterator();
        }

        /** How far the belt has moved in all. */
        public double getPosition() {
            return position;
        }

        /** How far the wheels have turned, in radians. */
        public double getWheelAngle() {
            return position / WHEEL_RADIUS;
        }

        /** Blocks until a widget leaves the belt at the right, and returns it. */
        public W awaitNextCompletedItem() throws InterruptedException {
            return completed.take();
        }
    }

    /** The press or the sprayer. Its state is guarded by the lock. */
    private class Station implements Tool {
        private final double x, duration, stroke;
        private volatile boolean active;
        private volatile double extent;
        /** Seconds since the current cycle began. */
        private double cycle;
        /** The widget waitFor returned last, so that it is returned once only. */
        private W reported;

        Station(double x, double duration, double stroke) {
            this.x = x;
            this.duration = duration;
            this.stroke = stroke;
        }

        @Override
        public void waitFor(Widget kind) throws InterruptedException {
            synchronized (lock) {
                while (true) {
                    for (W w : conveyor.widgets) {
                        // A widget stays in the 8-unit zone for about 53 ms at belt speed, and
                        // indefinitely if the belt is stopped. reported stops it being returned
                        // twice.
                        if (w.kind == kind && w != reported && w.position >= x
                                && w.position < x + ARRIVAL_ZONE) {
                            reported = w;
                            return;
                        }
                    }
                    // Notified after every step, so positions are re-checked each step.
                    lock.wait();
                }
            }
        }

        @Override
        public void performAction() throws InterruptedException {
            synchronized (lock) {
                // A new cycle waits for a running one to end.
                while (active) {
                    lock.wait();
                }
                active = true;
                cycle = 0;
                // Returns only after advance() has ended the cycle.
                while (active) {
                    lock.wait();
                }
            }
        }

        @Override
        public double extent() {
            return extent;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        /** Advances the cycle dt seconds. */
        void advance(double dt) {
            if (active) {
                cycle += dt;
                active = cycle < duration;
                // The press descends over the first 0.25 s and rises over the last 0.25 s. At
                // cycle 0.1 the extent is 0.4. With stroke 0 the sprayer is at 1 for the whole
                // cycle.
                extent = !active ? 0 : stroke == 0 ? 1 : Math.min(1, Math.min(cycle, duration - cycle) / stroke);
            }
        }
    }
}
