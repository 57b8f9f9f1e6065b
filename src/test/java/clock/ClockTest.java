/*
 * Drives the clock through the display's key handlers and checks what the shared state then holds:
 * the shown digits, the edited digit, the queued inputs and the concurrency test's result. Key
 * events run on the Swing event thread and are waited for, so each assertion sees their effect.
 * Tests that need the program run the example on a thread of its own, which the teardown
 * interrupts. The other tests call displayTime and the state's methods themselves and so act as
 * the program.
 */
package clock;

import static java.awt.event.KeyEvent.VK_ALT;
import static java.awt.event.KeyEvent.VK_CONTROL;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SHIFT;
import static java.awt.event.KeyEvent.VK_T;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import clock.io.ClockOutput;
import clock.io.UserInput;
import clock.io.UserInput.Choice;
import clock.view.ClockDisplay;
import util.ui.SwingAccess;

class ClockTest {

	private final ClockState state = new ClockState();
	private ClockDisplay display;
	private Thread program;

	/**
	 * Interrupting the program thread ends the example's run through InterruptedException, and the
	 * window is disposed on the event thread so that no frame outlives its test.
	 */
	@AfterEach
	void tearDown() throws Exception {
		if (program != null) {
			program.interrupt();
		}
		if (display != null) {
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(display).dispose());
		}
	}

	@Test
	void exampleShowsTheTickingTime() throws Exception {
		startExample(display = ClockDisplay.createViewFor(state));
		Thread.sleep(300);
		int start = LocalTime.now().toSecondOfDay();
		// floorMod keeps the check right across midnight: the shown time must lie within a second
		// of start, e.g. start 86399 with shown 0 gives floorMod(-86398, 86400) = 2.
		assertTrue(Math.floorMod(shownSeconds() - start + 1, 86400) <= 2);
		Thread.sleep(2000);
		assertTrue(Math.floorMod(shownSeconds() - start - 1, 86400) <= 2);
	}

	@Test
	void keysSetTimeAndAlarm() throws Exception {
		display = ClockDisplay.createViewFor(state);
		display.displayTime(10, 20, 30);
		press(VK_SHIFT);
		press(VK_UP);
		display.displayTime(10, 20, 31);   // ticking goes on while the user edits
		// The edited digits win over the tick: 102030 with its first digit raised is 202030, not
		// 102031.
		assertEquals(202030, shown());
		assertEquals(0, state.currentlyEditedTimeDigit());
		release(VK_SHIFT);
		// Releasing Shift turns the edited digits into one SET_TIME input and ends the editing,
		// which shows as digit -1.
		assertEquals(new UserInput(Choice.SET_TIME, 20, 20, 30), state.nextInput());
		assertEquals(-1, state.currentlyEditedTimeDigit());

		type(VK_CONTROL, "070000");
		assertEquals(new UserInput(Choice.SET_ALARM, 7, 0, 0), state.nextInput());
		assertEquals(7, state.getAlarm(1));
		press(VK_ALT);
		release(VK_ALT);
		assertEquals(Choice.TOGGLE_ALARM, state.nextInput().choice());
	}

	@Test
	void alarmSoundsEverySecondWithoutDrift() throws Exception {
		display = ClockDisplay.createViewFor(state);
		List<String> calls = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		// Records each display and alarm call, and the time of each display, before passing the
		// call on; calls is the lock because the example thread writes while the test thread
		// reads.
		startExample(new ClockOutput() {
			public void displayTime(int hours, int minutes, int seconds) {
				synchronized (calls) {
					calls.add(String.format("%02d%02d%02d", hours, minutes, seconds));
					times.add(System.currentTimeMillis());
				}
				display.displayTime(hours, minutes, seconds);
			}

			public void setAlarmIndicator(boolean on) {
				display.setAlarmIndicator(on);
			}

			public void alarm() {
				synchronized (calls) {
					calls.add("alarm");
				}
				display.alarm();
			}
		});
		// Setting 23:59:58 puts the alarm two ticks away, and a Control press and release with no
		// digit changed then switches the alarm on.
		type(VK_SHIFT, "235958");   // the alarm time is 00:00:00
		press(VK_CONTROL);
		release(VK_CONTROL);
		waitFor(state::alarmIndicatorIsOn, 1000);
		waitFor(() -> count(calls, "alarm") == 2, 4000);
		synchronized (calls) {
			// The first alarm must come between the displays of 00:00:00 and 00:00:01, and the
			// last two ticks must lie within 100 ms of one second apart.
			int first = calls.indexOf("alarm");
			assertEquals("000000", calls.get(first - 1));
			assertEquals("000001", calls.get(first + 1));
			long tick = times.get(times.size() - 1) - times.get(times.size() - 2);
			assertTrue(Math.abs(tick - 1000) < 100, "tick after alarm took " + tick + " ms");
		}
		press(VK_CONTROL);
		release(VK_CONTROL);
		waitFor(() -> !state.alarmIndicatorIsOn(), 1000);
		int alarms = count(calls, "alarm");
		Thread.sleep(1200);
		assertEquals(alarms, count(calls, "alarm"));
	}

	@Test
	void examplePassesConcurrencyTest() throws Exception {
		startExample(display = ClockDisplay.createViewFor(state));
		press(VK_T);
		waitFor(() -> !testResult().contains("PROGRESS"), 35000);
		assertEquals("PASSED: NO ERRORS DETECTED", testResult());
		assertFalse(state.testRunning());
		assertTrue(state.getTestCount() > 1000);
	}

	@Test
	void digitsStayWithinATimeAndWrap() throws Exception {
		state.setTimeValue(195959);
		state.setTimePressed();
		state.setAlarmPressed();   // ignored: the time is edited
		assertEquals(-1, state.currentlyEditedAlarmDigit());
		// Raising the hour's tens digit of 19 would give 29, so the units digit is expected to
		// drop to 3.
		state.upPressed();
		assertEquals(235959, shown());   // 29 is no hour
		state.rightPressed();
		// On the units digit, 3 + 1 would make hour 24, so it wraps to 0; lowering it again wraps
		// back to 3.
		state.upPressed();
		assertEquals(205959, shown());
		state.downPressed();
		assertEquals(235959, shown());
		state.leftPressed();
		state.downPressed();
		assertEquals(135959, shown());
		state.leftPressed();
		assertEquals(5, state.currentlyEditedTimeDigit());
		state.upPressed();
		state.leftPressed();
		state.upPressed();
		// Both seconds digits wrap: the units 9 + 1 gives 0, and the tens 5 + 1 gives 0, so 135959
		// becomes 135900.
		assertEquals(135900, shown());
		state.setTimeReleased();
		assertEquals(new UserInput(Choice.SET_TIME, 13, 59, 0), state.nextInput());
	}

	@Test
	void mistakenOutputCallsAreRefused() {
		display = ClockDisplay.createViewFor(state);
		// Hours above 23, minutes above 59 and negative seconds are refused, and so is an alarm
		// call in a fresh state.
		assertThrows(IllegalArgumentException.class, () -> display.displayTime(24, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> display.displayTime(0, 60, 0));
		assertThrows(IllegalArgumentException.class, () -> display.displayTime(0, 0, -1));
		assertThrows(IllegalStateException.class, display::alarm);
	}

	@Test
	void inconsistentTimeFailsTestAndStopsInputs() throws Exception {
		display = ClockDisplay.createViewFor(state);
		press(VK_T);
		// With no program running, the test acts as one: it takes the concurrency test's first
		// 1000 inputs, each setting 00:00:00 or 12:34:56.
		for (int i = 0; i < 1000; i++) {
			UserInput input = state.nextInput();
			int time = input.hours() * 10000 + input.minutes() * 100 + input.seconds();
			assertEquals(Choice.SET_TIME, input.choice());
			assertTrue(time == 0 || time == 123456, "time " + time);
		}
		Thread.sleep(1100);
		// Displaying 00:00:02 over a second later does not fit the times that were set, so the
		// test must fail with its count stuck at 1000.
		display.displayTime(0, 0, 2);
		waitFor(() -> testResult().startsWith("FAILED"), 1000);
		assertEquals("FAILED: INCONSISTENCY DETECTED", testResult());
		assertEquals(1000, state.getTestCount());
		Thread taker = new Thread(() -> {
			try {
				state.nextInput();
			} catch (InterruptedException e) {
				// expected
			}
		});
		taker.start();
		taker.join(300);
		// A taker still blocked after 300 ms shows that no input is fed after the failure; the
		// interrupt then frees it.
		assertTrue(taker.isAlive(), "inputs still fed after the test");
		taker.interrupt();
	}

	/** Runs the example program on out until the test ends. */
	private void startExample(ClockOutput out) {
		AlarmClockExample example = new AlarmClockExample(state, out);
		program = new Thread(() -> {
			try {
				example.run();
			} catch (InterruptedException e) {
				// the test has ended
			}
		});
		program.start();
	}

	/** Holds the modifier and types hhmmss digit by digit. */
	private void type(int modifier, String hhmmss) throws Exception {
		press(modifier);
		for (int i = 0; i < 6; i++) {
			// Presses Up until the digit matches, e.g. '7' - '0' = 7; Shift reads the time's
			// digits, and any other modifier reads the alarm's.
			while ((modifier == VK_SHIFT ? state.getTime(i) : state.getAlarm(i)) != hhmmss.charAt(i) - '0') {
				press(VK_UP);
			}
			press(VK_RIGHT);
		}
		release(modifier);
	}

	private void press(int key) throws Exception {
		// invokeAndWait runs the handler on the event thread and returns only after it, so the
		// next assertion sees its effect.
		SwingUtilities.invokeAndWait(() -> display.keyPressed(event(KeyEvent.KEY_PRESSED, key)));
	}

	private void release(int key) throws Exception {
		SwingUtilities.invokeAndWait(() -> display.keyReleased(event(KeyEvent.KEY_RELEASED, key)));
	}

	private KeyEvent event(int id, int key) {
		return new KeyEvent(display, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
	}

	private int shown() {
		int time = 0;
		for (int i = 0; i < 6; i++) {
			time = time * 10 + state.getTime(i);
		}
		return time;
	}

	private int shownSeconds() {
		int t = shown();
		// Converts hhmmss to seconds of the day, e.g. 202030 gives 20·3600 + 20·60 + 30 = 73230.
		return t / 10000 * 3600 + t / 100 % 100 * 60 + t % 100;
	}

	private String testResult() {
		return SwingAccess.getConfined(() -> {
			for (var c : display.getComponents()) {
				if (c instanceof JProgressBar bar) {
					return bar.getString();
				}
			}
			return null;
		});
	}

	private static int count(List<String> calls, String call) {
		synchronized (calls) {
			return (int) calls.stream().filter(call::equals).count();
		}
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}
}
