/*
 * Checks that a Swing listener receives the supplier's value on the event dispatch thread, and
 * only when it changed. Three runs seeing 1, 2, 2 deliver "1" and "2".
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ObservableTest {

    private int value = 1;

    @Test
    void deliversOnlyChangedValuesOnTheEventThread() throws Exception {
        Observable observable = new Observable();
        List<String> received = new CopyOnWriteArrayList<>();
        observable.addSwingListener(() -> value,
            v -> received.add(v + (SwingUtilities.isEventDispatchThread() ? "" : " off the event thread")));
        observable.runStateChangeListeners();
        value = 2;
        observable.runStateChangeListeners();
        observable.runStateChangeListeners();
        // The empty task runs after every delivery already queued, so the list is complete before
        // the assertion.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of("1", "2"), received);
    }
}
