package factory.model;

/** The kinds of widget the factory makes, each with its own treatment. */
public enum Widget {
    /** Must be painted, not pressed. */
    BLUE_MARBLE,
    /** Must be pressed, not painted. */
    GREEN_BLOB,
    /** Must be neither pressed nor painted. */
    GOLDEN_EGG
}
