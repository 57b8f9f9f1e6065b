package util.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** Helpers for running code on, and drawing text for, the Swing event thread. */
public class SwingAccess {

    /**
     * Runs the supplier on the Swing event thread, waits for it and returns its result.
     * Also works when called on the event thread.
     */
    public static <T> T getConfined(Supplier<T> supplier) {
        // invokeAndWait throws an Error when called on the event thread itself, so the supplier
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (InvocationTargetException e) {
            // Rethrows the supplier's own exception, so callers see it unwrapped.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e.getCause() instanceof Error ? (Error) e.getCause() : new Error(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, then gives up.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the Swing thread", e);
        }
        return result.get();
    }

    /** Gives the Swing event thread the highest priority, so the view keeps up. */
    public static void setEdtPriorityToMax() {
        // Run through invokeLater, so that currentThread is the event thread and not the caller.
        SwingUtilities.invokeLater(() -> Thread.currentThread().setPriority(Thread.MAX_PRIORITY));
    }

    /** Returns the font with the given letter spacing (tracking), in ems. */
    public static Font fontWithTracking(Font font, double tracking) {
        return font.deriveFont(Map.of(TextAttribute.TRACKING, tracking));
    }

    /** Returns the baseline at which a text in the given font is centred vertically on y. */
    public static float verticallyAlignedStringY(float y, FontMetrics metrics) {
        // Puts the middle of the ascent-descent box on y: ascent 12 and descent 4 give y + 4, so
        // the glyphs span y - 8 to y + 8.
        return y + (metrics.getAscent() - metrics.getDescent()) / 2f;
    }
}
