package util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Optional;
import java.util.stream.Stream;

/** Thread inspection and sleeping helpers. */
public class ThreadUtil {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /** Returns the CPU time used by the given thread, in nanoseconds (-1 if unknown). */
    public static long getThreadCpuTime(long threadId) {
        return THREADS.getThreadCpuTime(threadId);
    }

    /**
     * Returns one of the given threads that is blocked on a monitor owned by the thread
     * {@code ownerId}, if any.
     */
    public static Optional<ThreadInfo> findBlockedThread(long[] threadIds, long ownerId) {
        // getThreadInfo gives null for threads that are no longer alive; the filter skips them.
        return Stream.of(THREADS.getThreadInfo(threadIds))
            .filter(info -> info != null
                && info.getThreadState() == Thread.State.BLOCKED
                && info.getLockOwnerId() == ownerId)
            .findAny();
    }

    /**
     * Sleeps for the whole given time, even when interrupted; an interrupt is kept and the
     * thread's interrupt flag is set again afterwards.
     */
    public static void sleepUninterruptibly(long millis) {
        boolean interrupted = false;
        // The end is fixed once, so after an interrupt only the rest of the time is slept.
        long end = System.nanoTime() + millis * 1_000_000;
        for (long left = millis * 1_000_000; left > 0; left = end - System.nanoTime()) {
            try {
                // The time is split into whole milliseconds and 0 to 999999 nanoseconds, as sleep
                // requires.
                Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
            } catch (InterruptedException e) {
                // The interrupt is only noted here, because with the flag set every later sleep
                // would throw at once.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
