package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;

/** One element of a {@link LedPanel}, drawn in units of the panel's height. */
public abstract class LedElement {

    /**
     * Null until a LedPanel takes this element; until then repaint does nothing.
     */
    private LedPanel panel;
    /**
     * Lit until disabled.
     */
    private boolean enabled = true;

    /** Lights the element (true), or leaves all of it unlit (false). */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        repaint();
    }

    /** Returns whether the element is lit. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Repaints the panel showing this element. */
    protected void repaint() {
        if (panel != null) {
            panel.repaint();
        }
    }

    /**
     * Set by the LedPanel constructor; an element given to a second panel repaints only that one.
     */
    void setPanel(LedPanel panel) {
        this.panel = panel;
    }

    /** Returns the width, in units of the height. */
    protected abstract double width();

    /** Draws the element in a box of the given width and height 1, lit parts in the lit colour. */
    protected abstract void draw(Graphics2D g, Color lit, Color unlit);
}
