package util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** A fixed set of elements, of which one is picked at random. */
public class RandomSet<T> {

    private final List<T> elements;

    /** Creates a set of the given elements. */
    @SafeVarargs
    public RandomSet(T... elements) {
        // The elements are copied into an immutable list, and a null element throws. With no
        // elements, pick() throws.
        this.elements = List.of(elements);
    }

    /** Returns one of the elements at random. */
    public T pick() {
        return elements.get(ThreadLocalRandom.current().nextInt(elements.size()));
    }
}
