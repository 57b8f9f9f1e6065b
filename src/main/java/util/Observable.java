package util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** A state whose values Swing components follow, updated on the event thread when they change. */
public class Observable {

    /**
     * A copy-on-write list lets a listener be added while another thread runs the listeners.
     */
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Hands the getter's value to the setter on the Swing event thread now, and again after
     * every {@link #runStateChangeListeners()} in which that value changed.
     */
    public <T> void addSwingListener(Supplier<T> getter, Consumer<T> setter) {
        Listener<T> listener = new Listener<>(getter, setter);
        listeners.add(listener);
        // The setter gets the current value at once, not only after the next change.
        listener.update();
    }

    /** Tells the listeners that the state may have changed. May be called from any thread. */
    public void runStateChangeListeners() {
        listeners.forEach(Listener::update);
    }

    private static class Listener<T> {
        private final Supplier<T> getter;
        private final Consumer<T> setter;
        /** The value last handed on; a unique object before the first one. */
        private Object last = new Object();

        Listener(Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * update is synchronized, so two threads cannot both see one change and queue the same
         * value twice, and values reach the setter in the order they were read.
         */
        synchronized void update() {
            T value = getter.get();
            if (!Objects.equals(value, last)) {
                last = value;
                SwingUtilities.invokeLater(() -> setter.accept(value));
            }
        }
    }
}
