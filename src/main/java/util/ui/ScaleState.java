package util.ui;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

/** Keeps components at their design bounds, and fonts at their design size, times a scale. */
public class ScaleState {

    private final List<DoubleConsumer> scalers = new ArrayList<>();
    private double scale = 1;

    /** Keeps the component at the given bounds times the scale. */
    public void scaleAutomatically(Component component, int x, int y, int width, int height) {
        // Each scale starts from the design bounds, so rounding never accumulates: x 15 at scale
        // 1.5 gives 23, whatever the scale was before.
        add(s -> component.setBounds((int) Math.round(x * s), (int) Math.round(y * s),
            (int) Math.round(width * s), (int) Math.round(height * s)));
    }

    /** Keeps the component's font at its current size times the scale. */
    public void scaleFontAutomatically(Component component) {
        Font font = component.getFont();
        // The font is read once, here, so later scales multiply the design size and not the last
        // scaled one.
        add(s -> component.setFont(font.deriveFont((float) (font.getSize2D() * s))));
    }

    /** Sets the scale and applies it. Call on the Swing event thread. */
    public void setScale(double scale) {
        this.scale = scale;
        scalers.forEach(scaler -> scaler.accept(scale));
    }

    private void add(DoubleConsumer scaler) {
        scalers.add(scaler);
        // Applied at once, so a component added after setScale still matches the current scale.
        scaler.accept(scale);
    }
}
