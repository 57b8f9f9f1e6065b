package clock;

import java.time.LocalTime;

import clock.io.ClockOutput;
import clock.io.UserInput;
import clock.view.ClockDisplay;

/**
 * An example program running the alarm clock: one thread ticks, one takes the user inputs, and
 * this object's monitor guards the time, the alarm time and whether the alarm is on.
 */
public class AlarmClockExample {

	private static final int SECONDS_PER_DAY = 24 * 60 * 60;
	/** How many seconds the alarm sounds. */
	private static final int ALARM_SECONDS = 20;

	private final ClockState state;
	private final ClockOutput out;
	/** The time and alarm time, in seconds of the day; guarded by this. */
	private int time = LocalTime.now().toSecondOfDay(), alarmTime;
	private boolean alarmOn;
	/** How many more seconds the alarm sounds. */
	private int alarmLeft;

	/** Creates a program taking inputs from the state and showing the clock on out. */
	public AlarmClockExample(ClockState state, ClockOutput out) {
		this.state = state;
		this.out = out;
	}

	/** Shows an alarm clock starting at the current local time. */
	public static void main(String[] args) throws InterruptedException {
		ClockState state = new ClockState();
		new AlarmClockExample(state, ClockDisplay.createViewFor(state)).run();
	}

	/**
	 * Runs the clock: ticks on a new thread and takes user inputs on this one.
	 *
	 * @throws InterruptedException when interrupted; the ticking stops too
	 */
	public void run() throws InterruptedException {
		// show() expects the monitor to be held, even before the ticker exists.
		synchronized (this) {
			show();
		}
		Thread ticker = new Thread(this::tickMain, "ticker");
		// A daemon ticker does not keep the JVM alive once run() has ended.
		ticker.setDaemon(true);
		ticker.start();
		try {
			while (true) {
				handle(state.nextInput());
			}
		} finally {
			// Stops the ticker if nextInput() is interrupted or handling an input throws.
			ticker.interrupt();
		}
	}

	private synchronized void handle(UserInput input) {
		// For example, 12:34:56 gives 12 * 3600 + 34 * 60 + 56 = 45296.
		int seconds = input.hours() * 3600 + input.minutes() * 60 + input.seconds();
		switch (input.choice()) {
		case SET_TIME:
			time = seconds;
			show();
			break;
		case SET_ALARM:
			alarmTime = seconds;
			break;
		case TOGGLE_ALARM:
			alarmOn = !alarmOn;
			// Clearing alarmLeft stops a sounding alarm. Otherwise tick() would call alarm() with
			// the indicator off, which ClockOutput says throws IllegalStateException.
			alarmLeft = 0;
			out.setAlarmIndicator(alarmOn);
			break;
		}
	}

	/** Ticks every second; each tick is due a second after the last one was due, so no drift. */
	private void tickMain() {
		long due = System.currentTimeMillis();
		try {
			while (true) {
				due += 1000;
				long delay = due - System.currentTimeMillis();
				// When ticks run late the delay is zero or less, so the tick runs at once to catch
				// up.
				if (delay > 0) {
					Thread.sleep(delay);
				}
				tick();
			}
		} catch (InterruptedException e) {
			// run() has ended
		}
	}

	private synchronized void tick() {
		// 86399 (23:59:59) wraps to 0.
		time = (time + 1) % SECONDS_PER_DAY;
		if (alarmOn && time == alarmTime) {
			alarmLeft = ALARM_SECONDS;
		}
		// The time is shown before the alarm blinks, and the blink takes about 300-400 ms.
		show();
		if (alarmLeft > 0) {
			alarmLeft--;
			out.alarm();
		}
	}

	/** Shows the time; the caller holds the monitor. */
	private void show() {
		// 45296 gives 12, 34, 56.
		out.displayTime(time / 3600, time / 60 % 60, time % 60);
	}
}
