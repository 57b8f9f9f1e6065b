package clock.io;

/**
 * A request the user made with the keys, taken by the program with
 * {@code ClockState.nextInput()}.
 *
 * @param choice  what the user asks for
 * @param hours   hours of the time set (for TOGGLE_ALARM: of the alarm time shown)
 * @param minutes minutes of that time
 * @param seconds seconds of that time
 */
public record UserInput(Choice choice, int hours, int minutes, int seconds) {

	/** What the user asks for. */
	public enum Choice {
		/** Set the clock's time. */
		SET_TIME,
		/** Set the alarm time. */
		SET_ALARM,
		/** Switch the alarm on or off. */
		TOGGLE_ALARM
	}
}
