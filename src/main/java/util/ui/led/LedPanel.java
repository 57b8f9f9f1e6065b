package util.ui.led;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JComponent;

/**
 * A row of LED elements, as high as the panel, sheared like italics and scaling with the panel.
 * Enabling or disabling the panel lights or unlights all of its elements.
 */
public class LedPanel extends JComponent {

    /** The colours of an LED panel. */
    public enum Tone {
        /** Red LEDs. */
        RED(new Color(255, 40, 20), new Color(45, 6, 4));

        private final Color lit, unlit;

        Tone(Color lit, Color unlit) {
            this.lit = lit;
            this.unlit = unlit;
        }
    }

    private final Tone tone;
    private final double padding, shear;
    private final List<LedElement> elements;

    /**
     * Creates a panel of the given elements.
     *
     * @param padding the space between elements, in units of the height
     * @param shear   how far the top is shifted right, in units of the height
     */
    public LedPanel(Tone tone, double padding, double shear, LedElement... elements) {
        this.tone = tone;
        this.padding = padding;
        this.shear = shear;
        this.elements = List.of(elements);
        for (LedElement element : elements) {
            element.setPanel(this);
        }
    }

    /** Returns the width the panel needs for elements of the given height. */
    public int calculateWidth(int digitHeight) {
        // Example: six 0.5 digits and two 0.1 colons, padding 0.05, shear 0.1: 3.2 + 7 × 0.05 +
        // 0.1 = 3.65, times height 40 gives 146.
        double width = shear + padding * (elements.size() - 1);
        for (LedElement element : elements) {
            width += element.width();
        }
        // Rounded up so the last element is never cut off.
        return (int) Math.ceil(width * digitHeight);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        elements.forEach(element -> element.setEnabled(enabled));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // A copy, so the scale and shear don't reach the caller's Graphics; it is disposed at the
        // end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One unit is the height on both axes, the unit the elements draw in.
        g.scale(getHeight(), getHeight());
        // Shear after translate maps (x, y) to (x + shear × (1 - y), y): the top moves right by
        // shear and the bottom stays, within the room calculateWidth adds.
        g.translate(shear, 0);
        g.shear(-shear, 0);
        for (LedElement element : elements) {
            element.draw(g, tone.lit, tone.unlit);
            // A horizontal shift is unchanged by the shear, so the elements line up along the
            // slant.
            g.translate(element.width() + padding, 0);
        }
        g.dispose();
    }
}
