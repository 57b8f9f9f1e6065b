/*
 * A Swing panel showing the current time and the alarm time as six-digit LED panels, with an alarm
 * indicator and a strip of clock-rate or test-result labels below. It implements ClockOutput for
 * the application and forwards key presses and releases to the shared ClockState. Digit values and
 * indicator visibility reach the LED widgets through listeners registered on that state.
 * displayTime stores the time, records when each call happens and estimates the actual tick rate
 * from those call times. While a concurrency test runs, displayTime instead checks each reported
 * time, and a Swing timer advances the progress bar and decides pass or fail. A background thread
 * makes the edited digits blink, and key presses and displayTime interrupt it so the blink cycle
 * restarts at once.
 */
package clock.view;

import clock.ClockState;
import clock.io.ClockOutput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import util.ThreadUtil;
import util.ui.ScaleState;
import util.ui.SwingAccess;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

/**
 * The "clock display", visualizing a large single LED panel, plus smaller
 * alarm time display, and an operating status panel for the alarm.
 * 
 * This class provides a method <code>displayTime</code>, which your code should
 * call regularly so that the clock display updates the time shown, based on the
 * parameter. The class also registers all events you type in the window, and
 * enables you to use arrow keys and the shift key to perform edits. There are
 * also methods for activating the alarm indicator and triggering the alarm
 * signal.
 */
public class ClockDisplay extends JPanel implements KeyListener, ClockOutput {

	/**
	 * All layout sizes derive from this height in unscaled pixels: small digits and margins are
	 * 50, and the whole display is 300 high.
	 */
	private static final int LARGE_DIGIT_HEIGHT = 100;
	private static final int SMALL_DIGIT_HEIGHT = LARGE_DIGIT_HEIGHT/2;
	private static final int DISPLAY_MARGIN = LARGE_DIGIT_HEIGHT/2;
	private static final int DISPLAY_HEIGHT = LARGE_DIGIT_HEIGHT*3;
	private static final int LABEL_BOX_HEIGHT = 25;
	
	/**
	 * Passed to LedPanel as its shear and padding for both six-digit panels; the status panel gets
	 * zero for both.
	 */
	private static final double CLOCK_SHEAR = 0.12;
	private static final double CLOCK_PADDING = 0.15;
	/**
	 * Milliseconds: an edited digit is dark for one cycle and lit for the next.
	 */
	private static final int DIGIT_BLINK_CYCLE = 500;
	private static final int ALARM_BLIP_CYCLE = 200;
	
	/**
	 * Runs blinkMain forever; it is started at the end of the constructor, after the frame is
	 * visible.
	 */
	private final Thread blinkThread = new Thread(this::blinkMain);
	private final JFrame frame = new JFrame("Alarm Clock");
	
	/**
	 * Index 0 is the tens-of-hours digit and index 5 the units-of-seconds digit, in the order they
	 * appear on the panel between the colons.
	 */
	private final LedDigit[] timeDigits = {
			new LedDigit(), new LedDigit(), new LedDigit(),
			new LedDigit(), new LedDigit(), new LedDigit()};
	private final LedDigit[] alarmDigits = {
			new LedDigit(), new LedDigit(), new LedDigit(),
			new LedDigit(), new LedDigit(), new LedDigit()};

	private final LedPanel timePanel =
			new LedPanel(LedPanel.Tone.RED, CLOCK_PADDING, CLOCK_SHEAR,
					timeDigits[0], timeDigits[1], new LedColon(),
					timeDigits[2], timeDigits[3], new LedColon(),
					timeDigits[4], timeDigits[5]);

	private final LedPanel alarmPanel =
			new LedPanel(LedPanel.Tone.RED, CLOCK_PADDING, CLOCK_SHEAR,
					alarmDigits[0], alarmDigits[1], new LedColon(),
					alarmDigits[2], alarmDigits[3], new LedColon(),
					alarmDigits[4], alarmDigits[5]);

	private final LedPanel statusPanel =
			new LedPanel(LedPanel.Tone.RED, 0, 0, new AlarmIndicator());

	private final ScaleState scaleState = new ScaleState();

	/**
	 * These widths are computed at field initialization, so they rely on the panels above being
	 * built first in textual order.
	 */
	private final int TIME_PANEL_WIDTH = timePanel.calculateWidth(LARGE_DIGIT_HEIGHT);
	private final int ALARM_PANEL_WIDTH = alarmPanel.calculateWidth(SMALL_DIGIT_HEIGHT);
	private final int STATUS_PANEL_WIDTH = statusPanel.calculateWidth(SMALL_DIGIT_HEIGHT);
	/**
	 * Unscaled width of the whole display: the large time panel plus a 50-pixel margin on each
	 * side.
	 */
	private final int DISPLAY_WIDTH = TIME_PANEL_WIDTH + 2*DISPLAY_MARGIN;

	/**
	 * Duration of the concurrency test (in seconds).
	 */
	private static final int STRESS_TEST_SECONDS = 30;
	private static final Color PASS_COLOR = new Color(0.35f, 1f, 0.35f);
	private static final Color FAIL_COLOR = new Color(1f, 0.25f, 0.25f);
	/**
	 * Maximum is in milliseconds, so the bar value is the elapsed test time in ms and is full at
	 * 30000.
	 */
	private final JProgressBar testProgress =
			new JProgressBar(JProgressBar.HORIZONTAL, 0, STRESS_TEST_SECONDS*1000);
	private final JLabel testReport = new JLabel("", JLabel.CENTER);
	/**
	 * Start of the running test in epoch ms, or -1 when no test runs; volatile because displayTime
	 * reads it on the application thread while the Swing thread writes it.
	 */
	private volatile long testStartTime = -1;
	/**
	 * Written by displayTime on the application thread during a test and read by the progress
	 * timer on the Swing thread to detect a stalled clock.
	 */
	private volatile long lastTickDuringTest = System.currentTimeMillis();
	/**
	 * Fires every TEST_UPDATE_CYCLE ms on the Swing thread; updateTestProgress returns at once
	 * when no test is running, so the timer can run permanently.
	 */
	private final Timer testProgressTimer =
			new Timer(TEST_UPDATE_CYCLE, e -> updateTestProgress(false));

	private static final int TEST_UPDATE_CYCLE = 100;
	static {
		// Sets the text colors of the painted progress string over the filled and unfilled parts
		// of the bar, for every progress bar created afterwards.
		UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
		UIManager.put("ProgressBar.selectionBackground", Color.GRAY);
	}

	/**
	 * Starts as a single space, which gives the label a text height before the first rate is
	 * known.
	 */
	private final JLabel rateLabel = new JLabel(" ");
	private final JLabel unavailableLabel = new JLabel(
			"Statistics currently unavailable — awaiting more calls to displayTime()",
			SwingConstants.CENTER);
	private final JLabel rateDescriptionLabel = new JLabel("Clock rate:", SwingConstants.RIGHT);
	
	private final JPanel labelBox = new JPanel(new GridBagLayout());
	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 13);
	private static final Font METRIC_FONT = new Font("Monospaced", Font.BOLD, 13);
	private static final Font TEST_FONT =
			SwingAccess.fontWithTracking(new Font("SansSerif", Font.PLAIN, 20), 0.05);
	
	/**
	 * Labels shown only when clockStatistics has produced a rate; unavailableLabel takes their
	 * place otherwise.
	 */
	private final Collection<JLabel> metricLabels =
			List.of(rateDescriptionLabel,rateLabel);
	private final Color labelBoxColor = new Color(56, 48, 40);

	private final ClockState state;

	/**
	 * Create a ClockDisplay. This connects lower-level GUI components
	 * so that they all function groupwise, and shows them in a frame.
	 */
	private ClockDisplay(ClockState state) {

		// With a null layout every child is placed by explicit bounds, here through scaleState.
		super(null);  // no layout manager

		this.state = state;

		/*
		 * NOTE: The field DISPLAY_WIDTH depends on the width of timePanel when
		 * it contains large enough digits. The width in turn depends on how
		 * LedPanel.calculateWidth works, and so is set correctly when the
		 * LedDigits and time panel are constructed.
		 */
		for (int i = 0; i < timeDigits.length; i++) {
			// Copied into an effectively final local so each lambda captures its own index rather
			// than the loop variable.
			int digit = i;
			// keep each time and alarm digit in sync with the state
			state.addSwingListener(() -> state.getTime(digit), timeDigits[i]::setDigit);
			state.addSwingListener(() -> state.getAlarm(digit), alarmDigits[i]::setDigit);
		}
		add(timePanel);
		// Each component is registered with its unscaled bounds so that scaleState can reposition
		// it whenever setScale is called on resize.
		scaleState.scaleAutomatically(timePanel, DISPLAY_MARGIN, DISPLAY_MARGIN,
				TIME_PANEL_WIDTH, LARGE_DIGIT_HEIGHT);
		add(alarmPanel);
		// The alarm panel sits two thirds down the 300-pixel display, at y = 200, left-aligned
		// with the time panel.
		scaleState.scaleAutomatically(alarmPanel,
				DISPLAY_MARGIN,
				DISPLAY_HEIGHT*2/3,
				ALARM_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);
		add(statusPanel);
		// Right-aligns the status panel with the time panel's right edge, on the same row as the
		// alarm panel.
		scaleState.scaleAutomatically(statusPanel,
				DISPLAY_MARGIN + TIME_PANEL_WIDTH - STATUS_PANEL_WIDTH,
				DISPLAY_HEIGHT*2/3,
				STATUS_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);
		// Hidden until the state reports that the alarm indicator is on; the listener below keeps
		// it in step afterwards.
		statusPanel.setVisible(false);
		state.addSwingListener(state::alarmIndicatorIsOn, statusPanel::setVisible);

		testProgress.setFont(TEST_FONT);
		testProgress.setStringPainted(true);
		testProgress.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 3));
		// Placed one third down, at y = 100, where the time panel normally is; only one of the two
		// is visible at a time.
		scaleState.scaleAutomatically(testProgress,
				DISPLAY_MARGIN, DISPLAY_HEIGHT/3,
				TIME_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);
		scaleState.scaleFontAutomatically(testProgress);
		add(testProgress);

		testReport.setForeground(Color.WHITE);
		testReport.setFont(LABEL_FONT);

		Rectangle bounds = new Rectangle(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
		requestFocus();
		setBackground(Color.BLACK);
		setBounds(bounds);

		frame.setLayout(new BorderLayout());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Key events are taken at frame level, so editing works regardless of which child
		// component has focus.
		frame.addKeyListener(this);
		JPanel centeredPane = new JPanel(null);  // no layout manager
		centeredPane.setBounds(bounds);
		centeredPane.setPreferredSize(bounds.getSize());
		centeredPane.setBackground(Color.BLACK);
		centeredPane.add(this);
		frame.add(centeredPane, BorderLayout.CENTER);

		rateDescriptionLabel.setFont(LABEL_FONT);
		rateDescriptionLabel.setForeground(Color.LIGHT_GRAY);
		rateLabel.setFont(METRIC_FONT);
		rateLabel.setForeground(Color.WHITE);
		unavailableLabel.setFont(LABEL_FONT);
		unavailableLabel.setForeground(Color.LIGHT_GRAY);

		labelBox.setPreferredSize(new Dimension(DISPLAY_WIDTH, LABEL_BOX_HEIGHT));
		labelBox.setOpaque(true);
		labelBox.setForeground(Color.WHITE);
		labelBox.setBackground(Color.BLACK);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		labelBox.add(rateDescriptionLabel, constraints);
		constraints.gridx++;
		constraints.weightx = 0.1;
		labelBox.add(rateLabel, constraints);
		constraints.gridx++;
		constraints.weightx = 1;
		constraints.insets = new Insets(0, 3, 0, 0);
	    constraints.gridx = 0;
	    constraints.gridwidth = 4;
	    constraints.insets = new Insets(0, 0, 0, 0);
		labelBox.add(unavailableLabel, constraints);
		labelBox.add(testReport, constraints);
		
		frame.add(labelBox, BorderLayout.SOUTH);
		// Sets the initial visibility of panels and labels for the current test mode before the
		// frame is packed and shown.
		updateTestVisibility();

		frame.pack();
		frame.setLocationRelativeTo(null); // centered on screen
		frame.setVisible(true);

		// Both are started only after the frame is visible; the timer callbacks run on the Swing
		// thread.
		blinkThread.start();
		testProgressTimer.start();

		centeredPane.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Picks the largest uniform scale that fits both dimensions, with a lower limit of
				// 0.1. For example, a pane twice the unscaled width and equal height gives min(2,
				// 1) = 1.
				double scale = Math.max(
						Math.min((double)centeredPane.getWidth()/bounds.width,
								(double)centeredPane.getHeight()/bounds.height),
						0.1f);
				scaleState.setScale(scale);
				int width = (int)Math.round(scale*bounds.width);
				int height = (int)Math.round(scale*bounds.height);
				// Centers the scaled display in the pane; in the example above x = (2W - W)/2 =
				// W/2 and y = 0.
				int x = (centeredPane.getWidth() - width)/2;
				int y = (centeredPane.getHeight() - height)/2;
				setBounds(new Rectangle(x, y, width, height));
			}
		});
	}
	
	/**
	 * Construction is handed to SwingAccess.getConfined, and the ClockDisplay it returns is passed
	 * back to the caller.
	 */
	public static ClockDisplay createViewFor(ClockState state) {
		return SwingAccess.getConfined(() -> new ClockDisplay(state)); 
	}

	/**
	 * Switches the view between normal mode and test mode according to state.testStarted(), and
	 * resets the progress bar and report text for either case.
	 */
	private void updateTestVisibility() {
		boolean testStarted = state.testStarted();
		// Rate labels stay hidden until a later displayTime call has enough samples to show a rate
		// again.
		for (JLabel label : metricLabels) {
			label.setVisible(false);
		}
		unavailableLabel.setVisible(!testStarted);
		timePanel.setVisible(!testStarted);
		alarmPanel.setVisible(!testStarted);
		statusPanel.setVisible(state.alarmIndicatorIsOn() && !testStarted);
		testProgress.setVisible(testStarted);
		testProgress.setString("CONCURRENCY TEST IN PROGRESS");
		testProgress.setValue(0);
		testProgress.setForeground(UIManager.getColor("ProgressBar.foreground"));
		testReport.setVisible(testStarted);
		testReport.setText(" ");
		labelBox.setBackground(testStarted ? Color.BLACK : labelBoxColor);
		// Starting the test clock here also arms the progress timer; -1 makes updateTestProgress
		// do nothing.
		testStartTime = testStarted ? System.currentTimeMillis() : -1;
		// Makes the next clockStatistics call discard its samples, so timings from before or
		// during a test do not distort the rate.
		resetStatistics = true;
	}

	/**
	 * Main loop for blinking an edited digit.
	 */
	private void blinkMain() {
		// Each pass reads which digits are being edited, where a negative index means none, then
		// darkens them for one cycle and relights them.
		while (true) {
			int currentlyEditedTimeDigit = state.currentlyEditedTimeDigit();
			int currentlyEditedAlarmDigit = state.currentlyEditedAlarmDigit();
			// Records an interrupt so the lit half-cycle below is skipped and the next pass reads
			// the edit position straight away.
			boolean interrupted = false;
			try {
				if (currentlyEditedTimeDigit >= 0) {
					SwingUtilities.invokeLater(() -> timeDigits[currentlyEditedTimeDigit].setEnabled(false));
				}
				if (currentlyEditedAlarmDigit >= 0) {
					SwingUtilities.invokeLater(() -> alarmDigits[currentlyEditedAlarmDigit].setEnabled(false));
				}
				Thread.sleep(DIGIT_BLINK_CYCLE);
			} catch (InterruptedException e1) {
				interrupted = true;
			} finally {
				if (currentlyEditedTimeDigit >= 0) {
					SwingUtilities.invokeLater(() -> timeDigits[currentlyEditedTimeDigit].setEnabled(true));
				}
				if (currentlyEditedAlarmDigit >= 0) {
					SwingUtilities.invokeLater(() -> alarmDigits[currentlyEditedAlarmDigit].setEnabled(true));
				}
			}
			if (!interrupted) {
				try {
					Thread.sleep(DIGIT_BLINK_CYCLE);
				} catch (InterruptedException ignored) {}
			}
		}
	}

	/**
	 * Each editing key interrupts the blink thread before updating the state, so blinking restarts
	 * promptly on the newly selected digit.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		switch(event.getKeyCode()) {
		case KeyEvent.VK_SHIFT:
			blinkThread.interrupt();
			state.setTimePressed(); break;
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_CONTROL:
			blinkThread.interrupt();
			state.setAlarmPressed(); break;
		case KeyEvent.VK_UP:
			blinkThread.interrupt();
			state.upPressed(); break;
		case KeyEvent.VK_DOWN:
			blinkThread.interrupt();
			state.downPressed(); break;
		case KeyEvent.VK_RIGHT:
			blinkThread.interrupt();
			state.rightPressed(); break;
		case KeyEvent.VK_LEFT:
			blinkThread.interrupt();
			state.leftPressed(); break;
		// T toggles the concurrency test: it leaves test mode if a test has started, and otherwise
		// starts one.
		case KeyEvent.VK_T:
			if (state.testStarted()) {
				state.leaveTestMode();
			} else {
				// Stored before the test starts, so the application thread never sees the test
				// running with a stale start time.
				testStartTime = System.currentTimeMillis();
				state.startTest();
			}
			updateTestVisibility();
			break;
		default: break;
		}
	}

	/**
	 * Only the two mode keys have release actions; releasing an arrow key does nothing.
	 */
	@Override
	public void keyReleased(KeyEvent event) {
		switch(event.getKeyCode()) {
		case KeyEvent.VK_SHIFT: state.setTimeReleased(); break;
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_CONTROL: state.setAlarmReleased(); break;
		default: break;
		}
	}

	@Override
	public void keyTyped(KeyEvent event) {
	}

	/*
	 * Data from displayTime, for computing actual clock rate.
	 */
	private final List<Double> samples = new ArrayList<>();
	/**
	 * Previous displayed time in seconds of day, or -1 before the first call.
	 */
	private int lastTimeSet = -1;

	/**
	 * Start time and duration of the latest alarm() call, written on the caller's thread and read
	 * by clockStatistics to explain a delayed tick.
	 */
	private volatile long lastAlarmTimestamp = -1;
	private volatile long lastAlarmDuration;

	/**
	 * Epoch ms of the previous displayTime call outside a test, or -1 before the first call.
	 */
	private long lastTimestamp = -1;
	private volatile boolean resetStatistics = false;
	/**
	 * Ensures the missing-indicator error is printed and thrown only once; after the first such
	 * call, alarm() runs the blink even with the indicator off.
	 */
	private final AtomicBoolean haveWarnedAboutSignalingDisabledAlarm =
			new AtomicBoolean(false);

	/**
	 * Blinks the alarm icon in the corner of the clock. Requires that
	 * setAlarmIndicator(true) has been called first.
	 */
	@Override
	public void alarm() {
		// getAndSet makes the check and the flag update one atomic step, so only one caller can
		// see false.
		if (!state.alarmIndicatorIsOn() && !haveWarnedAboutSignalingDisabledAlarm.getAndSet(true)) {
			System.err.println("** ERROR:");
			System.err.println();
			System.err.println("   Your code called ClockOutput method alarm(), but the alarm");
			System.err.println("   icon is not visible. You need to show it first, by calling");
			System.err.println("   setAlarmIndicator(true).");
			System.err.println();
			throw new IllegalStateException("alarm is disabled: must turn icon on first!");
		}
		// Blocks the caller for three fixed 100 ms steps plus a random 0 to 99 ms, so one call
		// takes roughly 300 to 399 ms.
		long alarmStart = lastAlarmTimestamp = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> statusPanel.setEnabled(false));
		ThreadUtil.sleepUninterruptibly(100);
		SwingUtilities.invokeLater(() -> statusPanel.setEnabled(true));
		ThreadUtil.sleepUninterruptibly(100);
		SwingUtilities.invokeLater(() -> statusPanel.setEnabled(false));
		ThreadUtil.sleepUninterruptibly(100);
		SwingUtilities.invokeLater(() -> statusPanel.setEnabled(true));
		ThreadUtil.sleepUninterruptibly(ThreadLocalRandom.current().nextLong(100));
		// Stored so that clockStatistics can report how long the alarm call took when it delayed
		// the next tick.
		lastAlarmDuration = System.currentTimeMillis() - alarmStart;
	}

	static {
		// A static initializer may assign a static final field declared further down; this value
		// is the origin for all rate samples.
		START_MILLIS = System.currentTimeMillis();
	}
	private static final long START_MILLIS;  // constant after start-up

	private static final int SECONDS_PER_DAY = 24*60*60;

	/**
	 * Returns null when no rate can be shown yet, or else {ticks per second, decimals to display}.
	 * It must be called with the packed time from displayTime.
	 */
	private double[] clockStatistics(int time) {
		/*
		 * We only want to compute clock drift if time does (roughly) increase
		 * steadily, i.e. it is something that is constantly updated as a
		 * clock. So, first, check that the new displayed time is judged to be
		 * consecutive -- that it has been reported to increase by one second
		 * from the last item, or, we are just after midnight.
		 */
		int hours = time/10000;
		// Unpacks hhmmss; for example 123456 gives 12 h, 34 min, 56 s, which is 56 + 2040 + 43200
		// = 45296 seconds of day.
		int minutes = (time/100)%100;
		int seconds = time%100;
		int timeInSecondsOfDay = seconds + 60*minutes + 3600*hours;
		int lastTimeInSecondsOfDay = lastTimeSet;
		lastTimeSet = timeInSecondsOfDay;
		// Repeating the same second, advancing by one, or wrapping from 86399 to 0 counts as
		// steady ticking; any other jump restarts the statistics.
		boolean consecutive =
				timeInSecondsOfDay == lastTimeInSecondsOfDay ||
				timeInSecondsOfDay == lastTimeInSecondsOfDay + 1 ||
				timeInSecondsOfDay == 0 && lastTimeInSecondsOfDay == SECONDS_PER_DAY - 1;

		long timestamp = System.currentTimeMillis();
		long lastTimestamp = this.lastTimestamp;
		this.lastTimestamp = timestamp;
		// The timestamp and time have already been recorded above, so the next call can continue
		// from this one after a reset.
		if (!consecutive || resetStatistics) {
			samples.clear();					// start over; we already updated time
			resetStatistics = false;
			return null;
		} else {
			// A gap above 1200 ms with an alarm() call starting at or after the previous
			// displayTime call triggers the delay diagnosis below.
			if (lastTimestamp > 0) {
				long delta = timestamp - lastTimestamp;
				long lastCallToAlarm = lastAlarmTimestamp;
				if (delta > 1200 && lastCallToAlarm >= lastTimestamp) {
					long lastCallDuration = lastAlarmDuration;
					System.err.println("** WARNING: your call to AlarmClock.displayTime() was severely delayed");
					System.err.println("   (" + delta + " ms after the last call). AlarmClock.alarm() was called between,");
					System.err.println("   and that likely has something to do with it:\n");
					System.err.println("      displayTime() was called at time         t");
					System.err.println("      alarm()       was called at time         t + " + (lastCallToAlarm - lastTimestamp) +
							", took " + lastCallDuration + " ms to run");
					System.err.println("      displayTime() was called again at time   t + " + delta + "\n");
					System.err.println("   It seems that your clock drift calculation did not compensate for");
					System.err.println("   the " + lastCallDuration + " ms execution time of alarm(). You can probably see the clock");
					System.err.println("   rate and/or update interval change too (temporarily).\n");
					System.err.println("** HINT: look at the loop where you compensate for clock drift, and locate");
					System.err.println("   the calls to displayTime() and alarm(). It is possible that your loop");
					System.err.println("   calls a monitor method, which in turn calls these methods.\n");
					System.err.println("   1. Consider the order between the calls: is displayTime() called before");
					System.err.println("      alarm(), or the other way around? Can this order explain the problem?");
					System.err.println("      (Think about what happens when alarm() takes long time to run.)\n");
					System.err.println("   2. Review the loop where you compensate for clock drift. Think about the");
					System.err.println("      case when alarm() is called the first time, taking about 300-400 ms");
					System.err.println("      to run. Will the next Thread.sleep() call be correspondingly shorter?");
					System.err.println("      If not, then the clock rate will be affected in precisely this way.");
				}
			}

			/*
			 * Keep a sliding window of the latest sample timestamps.
			 */
			samples.add((timestamp - START_MILLIS) * 0.001);  // convert from ms->s
			// With one sample there is no slope, so at least MIN_SAMPLES are needed.
			if (samples.size() < MIN_SAMPLES) {
				return null;
			}

			// At most one sample is removed per call, because samples grow by one per call.
			if (samples.size() > MAX_SAMPLES) {
				samples.remove(0);
			}

			/*
			 * Estimate the clock rate as the slope of the least-squares line
			 * through (samples.get(i), i+1), i.e. displayed ticks per second.
			 */
			int n = samples.size();
			// x is the sum of tick numbers 1 to n, y the sum of sample times, z the sum of squared
			// times, and sd the numerator of the least-squares slope of tick number against time.
			int x = IntStream.range(1, n+1).sum();
			double y = samples.stream().mapToDouble(Double::doubleValue).sum();
			double z = samples.stream().mapToDouble(v -> v*v).sum();
			double sd = n*IntStream.range(0, n).mapToDouble(i -> samples.get(i)*(i+1)).sum() - x*y;
			double nz = n*z;
			// Worked example: samples at 0, 1 and 2 s give n = 3, x = 6, y = 3, z = 5, and a cross
			// sum of 8. Then sd = 24 - 18 = 6 and the denominator is 15 - 9 = 6, so b = 1 tick per
			// second.
			double b = sd/(nz - y*y);
			// Fewer samples show fewer decimals: 2 samples give 1 decimal, and 4 or more give 3.
			int decimals = Math.min(MAX_DECIMALS, samples.size() - 1);
			return new double[] { b, decimals };
		}
	}

	/**
	 * Runs on the Swing thread, from the timer with false or from displayTime with true.
	 * Inconsistency takes precedence over a stalled clock, which takes precedence over passing.
	 */
	private void updateTestProgress(boolean inconsistent) {
		if (testStartTime < 0) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		long testDuration = currentTimeMillis - testStartTime;
		// Clamped to the bar's maximum and cast to int, which is safe because the maximum is
		// 30000.
		int currentValue = (int)Math.min(testDuration, STRESS_TEST_SECONDS*1000L);
		testProgress.setValue(currentValue);
		testProgress.repaint();
		long testSinceUi = currentTimeMillis - testStartTime;
		// Failure needs both conditions: 2 s since the test start and 2 s since the last tick.
		// Ticks before the start still count for the second condition.
		long testSinceTick = currentTimeMillis - lastTickDuringTest;
		if (inconsistent) {
			terminateTest("FAILED: INCONSISTENCY DETECTED", FAIL_COLOR);
		} else
		if (testSinceUi >= 2000 && testSinceTick >= 2000) {
			terminateTest("FAILED: CLOCK NOT TICKING", FAIL_COLOR);
		} else
		if (currentValue >= STRESS_TEST_SECONDS*1000) {
			terminateTest("PASSED: NO ERRORS DETECTED", PASS_COLOR);
		}
	}

	/**
	 * Shows the outcome on a full bar and ends the test in the state; resetting testStartTime
	 * stops further timer updates.
	 */
	private void terminateTest(String message, Color color) {
		testProgress.setString(message);
		testProgress.setValue(testProgress.getMaximum());
		testProgress.setForeground(color);
		state.terminateTest();
		testStartTime = -1;
		// Locale.US fixes the thousands separator, for example 12,345.
		testReport.setText(String.format(Locale.US,
				"%,d UserInput events processed by application\n",
				state.getTestCount()));
	}

	private static final int MIN_SAMPLES = 2;
	private static final int MAX_SAMPLES = 10;
	private static final int MAX_DECIMALS = 3;

	/**
	 * Implements the displayTime method. Shows the given time on the clock
	 * and updates the clock rate statistics shown at the bottom of the
	 * window. During a concurrency test, the reported time is checked for
	 * consistency instead.
	 */
	@Override
	public void displayTime(int hours, int minutes, int seconds) {
		// Each field is range-checked before it is packed into one hhmmss integer.
		if (hours < 0 || hours >= 24) throw new IllegalArgumentException(
				"displayTime argument out of range: hours=" + hours);
		if (minutes < 0 || minutes >= 60) throw new IllegalArgumentException(
				"displayTime argument out of range: minutes=" + minutes);
		if (seconds < 0 || seconds >= 60) throw new IllegalArgumentException(
				"displayTime argument out of range: seconds=" + seconds);

		// For example 12:34:56 packs to 123456, and midnight to 0.
		int time = hours*10000 + minutes*100 + seconds;
		if (!state.testStarted()) {
			state.setTimeValue(time);
			// Interrupting the blink thread on every shown time restarts the blink cycle in step
			// with the clock updates.
			blinkThread.interrupt();
			double[] metrics = clockStatistics(time);
			// Label updates go to the Swing thread; test mode is checked again there because a
			// test may have started in the meantime.
			SwingUtilities.invokeLater(() -> {
				for (JLabel label : metricLabels) {
					label.setVisible(metrics != null && !state.testStarted());
				}
				unavailableLabel.setVisible(metrics == null && !state.testStarted());
				if (metrics != null) {
					int decimals = (int)metrics[1];
					// Pads with dashes up to three places so the width stays the same; for example
					// 1 decimal formats 1.0 as " 1.0--".
					String format = " %." + decimals
							+ "f" + "-".repeat(MAX_DECIMALS - decimals);
					rateLabel.setText(String.format(Locale.US, format, metrics[0]));
				}
			});
			// The random 0 to 29 ms sleep stalls the calling application thread on every
			// normal-mode call.
			try {
				// short random delay
				Thread.sleep(ThreadLocalRandom.current().nextLong(30));
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the sleep cleared, so the caller can still see
				// the interrupt.
				Thread.currentThread().interrupt();
			}
		} else
		if (state.testRunning()) {
			// Recording the tick before the checks keeps the stall detection fed, even for ticks
			// that fail the check.
			lastTickDuringTest = System.currentTimeMillis();
			// Values reported during the first second of the test are not checked.
			if (lastTickDuringTest - testStartTime >= 1000) {
				// Only 00:00:00, 00:00:01, 12:34:56 and 12:34:57 are accepted; anything else fails
				// the test on the Swing thread and is printed to stderr.
				if (time != 0 && time != 1 && time != 123456 && time != 123457) {
					SwingUtilities.invokeLater(() -> updateTestProgress(true));
					System.err.printf("ERROR: inconsistent time %02d:%02d:%02d "
							+ "reported by application (expected one of "
							+ "00:00:00, 00:00:01, 12:34:56, 12:34:57)\n",
							hours, minutes, seconds);
				}
			}
		}
	}

	/**
	 * Implements the setAlarmIndicator method.
	 */
	@Override
	public void setAlarmIndicator(boolean on) {
		// Only updates the state; the status panel becomes visible or hidden through the listener
		// registered in the constructor.
		state.setAlarmStatus(on);
	}
}
