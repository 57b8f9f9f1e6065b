package util;

/**
 * The speed of a simulation, shared by its model and its rate slider: rate 1 is real time,
 * 0 pauses and {@link Double#POSITIVE_INFINITY} runs without waiting.
 */
public class SimulationClock extends Observable {

    private double rate = 1;

    /** Returns the current rate. */
    public synchronized double getRate() {
        return rate;
    }

    /** Sets the rate, wakes the threads waiting in {@link #delay} and notifies listeners. */
    public void setRate(double rate) {
        synchronized (this) {
            this.rate = rate;
            notifyAll();
        }
        // Listeners run outside the monitor, once the rate is set.
        runStateChangeListeners();
    }

    /**
     * Waits the given number of simulated milliseconds, following rate changes while it waits.
     * An interrupt ends the wait early and leaves the thread's interrupt flag set.
     */
    public synchronized void delay(long millis) {
        double left = millis; // simulated milliseconds
        long last = System.nanoTime();
        try {
            // At infinite rate the wait ends at once.
            while (left > 0 && rate != Double.POSITIVE_INFINITY) {
                double r = rate; // setRate wakes this wait, so r held until the wait ended
                if (r == 0) {
                    // While paused, this waits until setRate wakes it; time passed at rate 0
                    // counts for nothing.
                    wait();
                } else {
                    // Real time left is simulated time divided by the rate; 200 ms at rate 4 waits
                    // 50 ms. The minimum of 1 ms is there because wait(0) would wait forever.
                    wait(Math.max(1, (long) Math.ceil(left / r)));
                }
                long now = System.nanoTime();
                // The progress uses the rate in force during the wait; 50 real ms at rate 4 counts
                // as 200 simulated ms.
                left -= r * (now - last) * 1e-6;
                last = now;
            }
        } catch (InterruptedException e) {
            // The interrupt is set on the thread again, so callers can check it after delay()
            // returns.
            Thread.currentThread().interrupt();
        }
    }

    /** Something the user should see has happened: a rate above 1 falls back to 1. */
    public void significantEventDetected() {
        if (getRate() > 1) {
            setRate(1);
        }
    }
}
