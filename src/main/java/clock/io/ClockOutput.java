package clock.io;

/** What the program that runs the clock shows on the clock's face. */
public interface ClockOutput {

	/**
	 * Shows the given time. Call it every second as the clock ticks, and when the time is set.
	 *
	 * @throws IllegalArgumentException if hours is not 0..23, or minutes or seconds not 0..59
	 */
	void displayTime(int hours, int minutes, int seconds);

	/** Shows (true) or hides (false) the indicator telling that the alarm is on. */
	void setAlarmIndicator(boolean on);

	/**
	 * Sounds the alarm once by blinking the indicator; takes about 300-400 ms.
	 *
	 * @throws IllegalStateException on the first call made while the indicator is off
	 */
	void alarm();
}
