package util.ui;

/** Java2D settings for hardware-accelerated drawing. */
public class GraphicsAcceleration {

    /**
     * Asks Java2D for the accelerated pipeline of this platform (XRender on Linux, Direct3D on
     * Windows), unless the user chose otherwise. Call before any window is created.
     */
    public static void enable() {
        setUnlessGiven("sun.java2d.xrender", "true");
        setUnlessGiven("sun.java2d.d3d", "true");
    }

    private static void setUnlessGiven(String key, String value) {
        // A value already given, for example with -D, is kept. Java2D reads these when it starts,
        // hence the call before any window.
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
