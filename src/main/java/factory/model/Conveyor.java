package factory.model;

/** The belt that carries the widgets from left to right, past the press and the sprayer. */
public interface Conveyor {

    /** Starts the belt. */
    void on();

    /** Stops the belt. */
    void off();
}
