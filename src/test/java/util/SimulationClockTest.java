/*
 * Measures SimulationClock.delay in real time. The delay divides by the rate, a zero rate holds it
 * until the rate changes, and an interrupt ends it with the flag still set.
 * significantEventDetected lowers rates above 1 to 1 and leaves slower rates alone.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SimulationClockTest {

    private final SimulationClock clock = new SimulationClock();

    private static long millisOf(Runnable r) {
        long start = System.nanoTime();
        r.run();
        return (System.nanoTime() - start) / 1_000_000;
    }

    @Test
    void delayIsScaledByTheRate() {
        clock.setRate(4);
        long millis = millisOf(() -> clock.delay(400));
        // 400 simulated ms at rate 4 is 100 real ms; the bounds leave room for timer and
        // scheduling slack.
        assertTrue(millis >= 95 && millis < 300, "took " + millis + " ms");
        clock.setRate(Double.POSITIVE_INFINITY);
        assertTrue(millisOf(() -> clock.delay(100_000)) < 50);
    }

    @Test
    void pausedDelayFollowsRateChanges() throws InterruptedException {
        clock.setRate(0);
        Thread waiter = new Thread(() -> clock.delay(100));
        waiter.start();
        waiter.join(300);
        assertTrue(waiter.isAlive(), "a paused clock must not let time pass");
        clock.setRate(Double.POSITIVE_INFINITY);
        waiter.join(1000);
        assertFalse(waiter.isAlive());
    }

    @Test
    void interruptEndsDelayAndKeepsTheFlag() throws InterruptedException {
        boolean[] flag = new boolean[1];
        Thread waiter = new Thread(() -> {
            clock.delay(60_000);
            // Read inside the thread right after delay returns, so it shows whether delay kept the
            // interrupt flag.
            flag[0] = Thread.currentThread().isInterrupted();
        });
        waiter.start();
        Thread.sleep(100);
        waiter.interrupt();
        waiter.join(1000);
        assertFalse(waiter.isAlive());
        assertTrue(flag[0]);
    }

    @Test
    void significantEventBringsFastRatesBackToRealTime() {
        clock.setRate(8);
        clock.significantEventDetected();
        assertEquals(1, clock.getRate());
        clock.setRate(0.5);
        clock.significantEventDetected();
        assertEquals(0.5, clock.getRate());
    }
}
