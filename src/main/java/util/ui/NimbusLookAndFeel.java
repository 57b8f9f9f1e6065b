package util.ui;

import java.awt.Color;

import javax.swing.UIManager;

import util.Logging;

/** Switches Swing to the Nimbus look and feel. */
public class NimbusLookAndFeel {

    /**
     * Uses Nimbus with the given control (background) colour. Where Nimbus cannot be had, the
     * default look and feel stays.
     */
    public static void enableWithControlColor(Color control) {
        // The colour is put before the look and feel is set, so Nimbus takes it when installed.
        UIManager.put("control", control);
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                }
            }
        } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException e) {
            // A failure is only logged at FINE, and the current look and feel stays.
            Logging.log("Nimbus look and feel not available: %s", e);
        }
    }
}
