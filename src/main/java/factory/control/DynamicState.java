package factory.control;

/**
 * What widgets are drawn with that changes over time: the simulated time and how far they sway
 * when the belt starts or stops.
 */
public class DynamicState {

    /** The sway is a damped spring (about 4 Hz) that a change of belt speed jolts. */
    private static final double STIFFNESS = 600, DAMPING = 6, JOLT = 0.02;

    /**
     * Volatile because the drawing thread reads them while the simulation thread writes them.
     */
    private volatile double time, sway;
    private double swayVelocity, lastSpeed;

    /** A still state at the simulation's current time; only the conveyor's own one follows it. */
    public DynamicState(Simulation<?> sim) {
        time = sim.getElapsedTime();
    }

    /** The simulated time in seconds. */
    public double time() {
        return time;
    }

    /** The sideways lean of a widget's top per unit of its height: positive to the right. */
    public double sway() {
        return sway;
    }

    /** Follows the simulation one step of dt seconds, with the belt at the given speed. */
    void follow(double dt, double time, double beltSpeed) {
        // The jolt is proportional to the speed change. Starting at 150 adds -3 to swayVelocity,
        // leaning widgets against the motion.
        swayVelocity -= (beltSpeed - lastSpeed) * JOLT;
        lastSpeed = beltSpeed;
        // A spring with stiffness 600 rings at about sqrt(600) / 2pi, close to 3.9 Hz. Damping 6
        // makes it die out.
        swayVelocity -= (STIFFNESS * sway + DAMPING * swayVelocity) * dt;
        sway += swayVelocity * dt;
        this.time = time;
    }
}
