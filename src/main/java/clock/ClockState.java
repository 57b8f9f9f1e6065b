package clock;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ThreadLocalRandom;

import clock.io.UserInput;
import clock.io.UserInput.Choice;
import util.Observable;

/**
 * What the clock display shows and what the user types. Times are kept as hhmmss numbers;
 * digit 0 is the tens of the hours and digit 5 the ones of the seconds.
 * <p>
 * Holding the time key (Shift) edits the shown time: left/right choose a digit, up/down change
 * it; releasing the key hands the program a {@link Choice#SET_TIME} input. The alarm key (Ctrl
 * or Alt) does the same for the alarm time ({@link Choice#SET_ALARM}); pressing and releasing it
 * without an arrow key in between gives {@link Choice#TOGGLE_ALARM} instead.
 * <p>
 * While the concurrency test runs, {@link #nextInput()} returns at once, setting the time to
 * 00:00:00 or 12:34:56.
 */
public class ClockState extends Observable {

	/**
	 * Place value of each hhmmss digit: 123456 / POWERS[2] % 10 = 3.
	 */
	private static final int[] POWERS = { 100000, 10000, 1000, 100, 10, 1 };
	/** The largest value of each digit (the ones of the hours: 3 when the tens are 2). */
	private static final int[] MAX_DIGITS = { 2, 9, 5, 9, 5, 9 };

	private int time;
	private int editedTime;
	private int alarm;
	private boolean alarmIndicator;
	/** The digit edited, or -1 when that time is not edited. */
	private int timeDigit = -1, alarmDigit = -1;
	/** Whether an arrow key was pressed while the alarm key is held. */
	private boolean alarmEdited;
	private final Queue<UserInput> inputs = new ArrayDeque<>();
	private boolean testStarted, testRunning;
	private int testCount;

	/** Returns digit 0..5 of the time shown. */
	public synchronized int getTime(int digit) {
		// During an edit the edited copy is shown, not the time the program sets each second.
		return (timeDigit >= 0 ? editedTime : time) / POWERS[digit] % 10;
	}

	/** Returns digit 0..5 of the alarm time. */
	public synchronized int getAlarm(int digit) {
		return alarm / POWERS[digit] % 10;
	}

	/** Sets the time shown (hhmmss); an edit in progress stays shown until it ends. */
	public void setTimeValue(int hhmmss) {
		synchronized (this) {
			time = hhmmss;
		}
		runStateChangeListeners();
	}

	/** Shows (true) or hides the alarm indicator. */
	public void setAlarmStatus(boolean on) {
		synchronized (this) {
			alarmIndicator = on;
		}
		runStateChangeListeners();
	}

	/** Returns whether the alarm indicator is shown. */
	public synchronized boolean alarmIndicatorIsOn() {
		return alarmIndicator;
	}

	/** Returns the time digit edited, or -1. */
	public synchronized int currentlyEditedTimeDigit() {
		return timeDigit;
	}

	/** Returns the alarm digit edited, or -1. */
	public synchronized int currentlyEditedAlarmDigit() {
		return alarmDigit;
	}

	/** Starts editing the time, unless an edit or the test is in progress. */
	public void setTimePressed() {
		synchronized (this) {
			// Only one edit at a time, and none in test mode.
			if (timeDigit < 0 && alarmDigit < 0 && !testStarted) {
				timeDigit = 0;
				// Later ticks change only time, so the edit is not overwritten while the key is
				// held.
				editedTime = time;
			}
		}
		runStateChangeListeners();
	}

	/** Ends editing the time: shows it and hands the program a SET_TIME input. */
	public void setTimeReleased() {
		synchronized (this) {
			if (timeDigit >= 0) {
				timeDigit = -1;
				// The new time is shown at once, before the program's next displayTime.
				time = editedTime;
				addInput(Choice.SET_TIME, time);
			}
		}
		runStateChangeListeners();
	}

	/** Starts editing the alarm time, unless an edit or the test is in progress. */
	public void setAlarmPressed() {
		synchronized (this) {
			if (timeDigit < 0 && alarmDigit < 0 && !testStarted) {
				alarmDigit = 0;
				alarmEdited = false;
			}
		}
		runStateChangeListeners();
	}

	/** Ends editing the alarm: SET_ALARM after arrow keys, else TOGGLE_ALARM. */
	public void setAlarmReleased() {
		synchronized (this) {
			if (alarmDigit >= 0) {
				alarmDigit = -1;
				// TOGGLE_ALARM also carries the unchanged alarm time.
				addInput(alarmEdited ? Choice.SET_ALARM : Choice.TOGGLE_ALARM, alarm);
			}
		}
		runStateChangeListeners();
	}

	/** Increases the edited digit, from its largest value to 0. */
	public void upPressed() {
		changeDigit(1);
	}

	/** Decreases the edited digit, from 0 to its largest value. */
	public void downPressed() {
		changeDigit(-1);
	}

	/** Edits the digit to the left (from the first to the last). */
	public void leftPressed() {
		// A step of 5 mod 6 is one step back: digit 0 goes to 5.
		moveDigit(5);
	}

	/** Edits the digit to the right (from the last to the first). */
	public void rightPressed() {
		moveDigit(1);
	}

	private void moveDigit(int step) {
		synchronized (this) {
			if (timeDigit >= 0) {
				timeDigit = (timeDigit + step) % 6;
			} else if (alarmDigit >= 0) {
				alarmDigit = (alarmDigit + step) % 6;
				// Moving alone counts as an edit, so the release gives SET_ALARM even if no digit
				// changed.
				alarmEdited = true;
			}
		}
		runStateChangeListeners();
	}

	private void changeDigit(int step) {
		synchronized (this) {
			if (timeDigit >= 0) {
				editedTime = changeDigit(editedTime, timeDigit, step);
			} else if (alarmDigit >= 0) {
				// The alarm time is edited in place, with no separate copy.
				alarm = changeDigit(alarm, alarmDigit, step);
				alarmEdited = true;
			}
		}
		runStateChangeListeners();
	}

	/** Returns hhmmss with the digit changed by step, keeping a valid time. */
	private static int changeDigit(int hhmmss, int digit, int step) {
		int[] d = new int[6];
		for (int i = 0; i < 6; i++) {
			d[i] = hhmmss / POWERS[i] % 10;
		}
		// The ones of the hours take 4 values (20..23) when the tens are 2, otherwise MAX_DIGITS +
		// 1.
		int values = (digit == 1 && d[0] == 2 ? 3 : MAX_DIGITS[digit]) + 1;
		// Adding values keeps the sum non-negative for step -1: (0 - 1 + 10) % 10 = 9.
		d[digit] = (d[digit] + step + values) % values;
		// Raising the tens from 19 would give 29, so the ones are clamped to give 23.
		if (d[0] == 2 && d[1] > 3) {
			d[1] = 3;
		}
		int result = 0;
		for (int i = 0; i < 6; i++) {
			result += d[i] * POWERS[i];
		}
		return result;
	}

	private void addInput(Choice choice, int hhmmss) {
		// 123456 gives 12, 34, 56.
		inputs.add(new UserInput(choice, hhmmss / 10000, hhmmss / 100 % 100, hhmmss % 100));
		// Wakes nextInput(). Every caller holds the monitor, as notifyAll requires.
		notifyAll();
	}

	/**
	 * Waits for the next user input and returns it. While the concurrency test runs, returns at
	 * once an input setting the time to 00:00:00 or 12:34:56.
	 *
	 * @throws InterruptedException if interrupted while waiting
	 */
	public synchronized UserInput nextInput() throws InterruptedException {
		// The loop re-checks after each wakeup. In test mode it never waits.
		while (inputs.isEmpty() && !testRunning) {
			wait();
		}
		// Counts every input taken. startTest() resets the count.
		testCount++;
		if (testRunning) {
			return ThreadLocalRandom.current().nextBoolean()
					? new UserInput(Choice.SET_TIME, 0, 0, 0)
					: new UserInput(Choice.SET_TIME, 12, 34, 56);
		}
		// Inputs queued during the test stay queued until testRunning is false.
		return inputs.remove();
	}

	/** Enters test mode and starts the stream of test inputs; ends any edit. */
	public void startTest() {
		synchronized (this) {
			testStarted = testRunning = true;
			testCount = 0;
			// Ends any edit so that the key's release adds no input.
			timeDigit = alarmDigit = -1;
			// Wakes a nextInput() waiting on an empty queue.
			notifyAll();
		}
		runStateChangeListeners();
	}

	/** Returns whether the clock is in test mode (the test may have ended). */
	public synchronized boolean testStarted() {
		return testStarted;
	}

	/** Returns whether the test inputs are being fed. */
	public synchronized boolean testRunning() {
		return testRunning;
	}

	/** Stops the stream of test inputs; test mode remains. */
	public void terminateTest() {
		synchronized (this) {
			testRunning = false;
		}
		runStateChangeListeners();
	}

	/** Leaves test mode. */
	public void leaveTestMode() {
		synchronized (this) {
			testStarted = testRunning = false;
		}
		runStateChangeListeners();
	}

	/** Returns the number of inputs taken since the test started. */
	public synchronized int getTestCount() {
		return testCount;
	}
}
