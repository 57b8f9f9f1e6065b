package train.model;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import train.model.autogen.RouteData;

import util.Observable;
import util.ThreadUtil;

public class ThreadManagedResource extends Observable {

	/** A resource without progress for this many milliseconds is not considered live */
	private static final long DELAY_LIMIT_MILLIS = 2000;

	/** Blocked threads are checked at most once per this many milliseconds */
	private static final long MONITOR_CHECK_INTERVAL = 2000;

	private static final int NBR_RESOURCES_TOTAL = RouteData.ROUTES.length;

	/**
	 * Starting at the minimum lets the very first check run at once; the sum with the interval
	 * cannot overflow from this end.
	 */
	private static final AtomicLong lastMonitorCheckTime = new AtomicLong(Long.MIN_VALUE);

	/** Once this is true, it remains true for the rest of the run */
	private static final AtomicBoolean excessiveLockingDetected = new AtomicBoolean(false);

	/** All resources to supervise (only instances of this class count) */
	private static final Set<ThreadManagedResource> managedResources = ConcurrentHashMap.newKeySet();

	/**
	 * Minus one means no CPU sample has been taken yet.
	 */
	private long accumulatedCpuTime = -1;

	/** The owner thread whose CPU time accumulatedCpuTime holds */
	private Thread sampledThread;

	private volatile double load = 0;

	/** Set when this resource has failed */
	private volatile boolean failed = false;

	/** Has any resource failed at all? */
	private static volatile boolean anyThreadFailed = false;

	private final AtomicReference<Thread> owner = new AtomicReference<>();

	/** Time of the most recent progress of this resource */
	private volatile long lastTimeOfProgress = Long.MAX_VALUE;

	private static final long THREAD_LOAD_UPDATE_PERIOD_MILLIS = 200;

	// Periodically updates the CPU load of each resource's owner thread
	static {
		Thread supervisionThread = new Thread(() -> {
			try {
				long lastMillis = System.currentTimeMillis();
				while (true) {
					Thread.sleep(THREAD_LOAD_UPDATE_PERIOD_MILLIS);
					long nowMillis = System.currentTimeMillis();
					long elapsedMillis = nowMillis - lastMillis;
					// Skips a round whose measured wall time is zero or negative, which would
					// otherwise divide by zero.
					if (elapsedMillis > 0) {
						for (ThreadManagedResource resource : managedResources) {
							Thread thread = resource.ownerThread();
							if (thread != null) {
								long threadCpuTime = ThreadUtil.getThreadCpuTime(thread.getId());
								// The first sample of an owner thread only records a baseline, so
								// load is updated from its second reading on.
								if (resource.accumulatedCpuTime > 0 && thread == resource.sampledThread) {
									// CPU time is in nanoseconds; the 1e-6 factor turns the delta
									// into milliseconds, so load is the fraction of wall time the
									// owner thread spent on CPU. Example: 100,000,000 ns over 200
									// ms gives 0.5.
									resource.load = ((threadCpuTime - resource.accumulatedCpuTime) * 1e-6) / elapsedMillis;
									resource.runStateChangeListeners();
								}
								resource.accumulatedCpuTime = threadCpuTime;
								resource.sampledThread = thread;
							}
						}
					}
					lastMillis = nowMillis;
				}
			} catch (InterruptedException e) {
				throw new Error(e);
			}
		}, "route-supervision-thread");
		// A daemon thread, so that it does not keep the JVM alive once the application is done.
		supervisionThread.setDaemon(true);
		supervisionThread.start();
	}

	protected ThreadManagedResource() {
		managedResources.add(this);
	}

	public Thread ownerThread() {
		return owner.get();
	}

	/**
	 * This method returns TRUE iff
	 * A) all managed resources have made recent progress; and
	 * B) all resources have been created; and
	 * C) no excessive locking has been detected; and
	 * D) no resource has failed.
	 *
	 * @return TRUE if all threads are managed and alive.
	 */
	public static boolean allThreadsLive() {
		long currentTimeMillis = System.currentTimeMillis();
		if (
			// A) All resources have made recent progress
			managedResources.stream()
				.mapToLong(resource -> resource.lastTimeOfProgress)
				.allMatch(lastProgress -> lastProgress > currentTimeMillis - DELAY_LIMIT_MILLIS)
				&&
				// B) All resources have been created
				managedResources.size() >= NBR_RESOURCES_TOTAL
				&&
				// C) Not detected a deadlock, indicated by excessive locking taking place
				!excessiveLockingDetected.get()
				&&
				// D) No resource has failed
				!anyThreadFailed
		) {
			return true;
		} else {
			return false;
		}
	}

	public void setFailed() {
		// The global flag is never reset, so one failure keeps allThreadsLive false for the rest
		// of the run.
		anyThreadFailed = true;
		failed = true;
	}

	public boolean hasFailed() {
		return failed;
	}

	public double getThreadLoad() {
		return load;
	}

	/**
	 * Record the owner of this resource
	 *
	 * @param thread The owner of this resource
	 * @return TRUE if the indicated thread was not previously the owner of the resource
	 */
	protected boolean setOwnerThread(Thread thread) {
		// Compares by identity, so handing over the same thread again returns false.
		if (owner.getAndSet(thread) != thread) {
			return true;
		} else {
			return false;
		}
	}

	/** Indicate that the resource has done something useful */
	protected void markLive() {
		lastTimeOfProgress = System.currentTimeMillis();
	}

	protected static void checkIfOtherThreadsBlockedByCurrent(String message) {
		long currentTimeMillis = System.currentTimeMillis();
		// The interval test and update are not one atomic step, so two threads may both run a
		// check; getAndAccumulate with max keeps the recorded time from moving backwards.
		if (currentTimeMillis >= lastMonitorCheckTime.get() + MONITOR_CHECK_INTERVAL && !excessiveLockingDetected.get()) {
			lastMonitorCheckTime.getAndAccumulate(currentTimeMillis, Math::max);
			long id = Thread.currentThread().getId();
			ThreadUtil.findBlockedThread(
				managedResources.stream()
					.map(ThreadManagedResource::ownerThread)
					.filter(Objects::nonNull)
					.filter(thread -> thread.getState() == Thread.State.BLOCKED)
					.mapToLong(Thread::getId)
					.toArray(),
				id
			)
				.ifPresent(info -> {
					// Another managed thread is blocked by the current thread
					if (excessiveLockingDetected.compareAndSet(false, true)) {
						// Report only the first detection
						System.err.println(message);
					}
				});
		}
	}
}
