package util.ui;

import java.awt.Color;

/**
 * Gradient stops that make a flat shape look round, like a cylinder or a dome lit from the front:
 * from the middle colour at fraction 0 to the edge colour at fraction 1, following the surface's
 * curve. For a radial gradient from the centre, or, {@link #mirrored()}, a linear one across.
 */
public class RoundedGradientParams {

    /** The stops' fractions, from 0 to 1. */
    public final float[] fractions;
    /** The stops' colours. */
    public final Color[] colors;

    /** Stops from the middle colour to the edge colour in the given number of steps. */
    public RoundedGradientParams(Color middle, Color edge, int steps) {
        // steps + 1 stops, both ends included; steps must be at least 1, as 0 makes the only
        // fraction 0/0.
        fractions = new float[steps + 1];
        colors = new Color[steps + 1];
        for (int i = 0; i <= steps; i++) {
            // With steps 2, fraction 0.5 gets weight 1 - sqrt(0.75) ≈ 0.13, so the colour stays
            // near the middle's and turns fast only close to the edge.
            double f = i / (double) steps;
            fractions[i] = (float) f;
            // facing the viewer less and less towards the edge: the surface's slope is f / sqrt(1 - f²)
            colors[i] = ColorUtil.interpolateColor(1 - Math.sqrt(1 - f * f), middle, edge);
        }
    }

    private RoundedGradientParams(float[] fractions, Color[] colors) {
        this.fractions = fractions;
        this.colors = colors;
    }

    /** The same stops from edge over middle to edge: fraction 0.5 gets the middle colour. */
    public RoundedGradientParams mirrored() {
        // The n stops on each side share the middle one: 3 stops at 0, 0.5, 1 become 5 at 0, 0.25,
        // 0.5, 0.75, 1.
        int n = fractions.length - 1;
        float[] f = new float[2 * n + 1];
        Color[] c = new Color[2 * n + 1];
        for (int i = 0; i <= n; i++) {
            // The left half is filled from the middle outwards, so the fractions stay ascending.
            f[n - i] = (1 - fractions[i]) / 2;
            f[n + i] = (1 + fractions[i]) / 2;
            c[n - i] = colors[i];
            c[n + i] = colors[i];
        }
        return new RoundedGradientParams(f, c);
    }
}
