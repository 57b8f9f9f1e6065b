package util.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import util.SimulationClock;

/**
 * A vertical slider that sets the rate of a {@link SimulationClock}: paused at the bottom, then
 * powers of two, and optionally infinity at the top. Frames forward their keys to it: the up
 * arrow speeds the simulation up, the down arrow slows it down.
 */
@SuppressWarnings("serial")
public class RateSlider extends JPanel implements KeyListener {

    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    private final SimulationClock clock;
    private final JSlider slider;
    private final int minExponent;
    private final boolean allowInfinity;
    /** Set while the slider follows the clock, so that it does not set the rate back. */
    private boolean following = false;

    /** A slider from paused over 1/8x to 16x, and infinity. */
    public RateSlider(SimulationClock clock) {
        // Positions are 0 paused, 1 to 8 for 1/8 to 16, and 9 infinity.
        this(clock, -3, 4, 1, true);
    }

    /**
     * A slider from paused over 2^minExponent to 2^maxExponent, starting at the given rate,
     * and at infinity at the top if allowInfinity is set.
     */
    public RateSlider(SimulationClock clock, int minExponent, int maxExponent, int initialRate, boolean allowInfinity) {
        super(new BorderLayout());
        this.clock = clock;
        this.minExponent = minExponent;
        this.allowInfinity = allowInfinity;
        // The extra position is for paused at 0; e.g. -3 to 4 with infinity gives top 9.
        int top = maxExponent - minExponent + 1 + (allowInfinity ? 1 : 0);
        // slider is still null inside this positionOf call, so the initial position is not clamped
        // to top.
        slider = new JSlider(JSlider.VERTICAL, 0, top, positionOf(initialRate));
        slider.setSnapToTicks(true);
        slider.setMajorTickSpacing(1);
        slider.setPaintTicks(true);
        Hashtable<Integer, JLabel> labels = new Hashtable<>();
        for (int i = 0; i <= top; i++) {
            JLabel label = new JLabel(text(rateAt(i)));
            label.setFont(LABEL_FONT);
            labels.put(i, label);
        }
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);
        // The slider does not take focus; frames forward their keys to keyPressed instead.
        slider.setFocusable(false);
        slider.addChangeListener(e -> {
            // While the slider follows the clock, its change is not sent back as a new rate.
            if (!following) {
                clock.setRate(rateAt(slider.getValue()));
            }
        });
        add(slider, BorderLayout.CENTER);
        // The clock gets the slider's snapped rate before the listener is added, so the listener's
        // first call agrees with the slider.
        clock.setRate(rateAt(slider.getValue()));
        clock.addSwingListener(clock::getRate, rate -> {
            following = true;
            slider.setValue(positionOf(rate));
            following = false;
        });
    }

    /** The rate at a slider position: 0 at the bottom, then powers of two. */
    private double rateAt(int position) {
        if (position == 0) {
            return 0;
        }
        if (allowInfinity && position == slider.getMaximum()) {
            return Double.POSITIVE_INFINITY;
        }
        // Position 1 is 2^minExponent; each step up doubles the rate.
        return Math.pow(2, minExponent + position - 1);
    }

    /** The position nearest to a rate. */
    private int positionOf(double rate) {
        if (rate <= 0) {
            return 0;
        }
        // Before the slider exists there is no top to clamp to.
        int max = slider == null ? Integer.MAX_VALUE : slider.getMaximum();
        if (rate == Double.POSITIVE_INFINITY) {
            return max;
        }
        // This is the nearest position on a log scale; rate 3 rounds to exponent 2, position 6
        // with minExponent -3, which shows rate 4.
        int position = (int) Math.round(Math.log(rate) / Math.log(2)) - minExponent + 1;
        // A positive rate never maps to paused. Without infinity, an infinite rate maps to the
        // top, 2^maxExponent.
        return Math.max(1, Math.min(position, max));
    }

    private static String text(double rate) {
        if (rate == Double.POSITIVE_INFINITY) {
            return "\u221e";
        }
        // no "x" after the numbers, so that the labels fit beside a narrow slider
        return rate < 1 && rate > 0 ? "1/" + Math.round(1 / rate) : Long.toString(Math.round(rate));
    }

    /** Up speeds the simulation up, down slows it down. */
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_UP) {
            // JSlider clamps the value, so up at the top and down at the bottom do nothing.
            slider.setValue(slider.getValue() + 1);
        } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
            slider.setValue(slider.getValue() - 1);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) { }

    @Override
    public void keyTyped(KeyEvent e) { }
}
