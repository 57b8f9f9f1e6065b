package factory.model;

/**
 * A tool over the belt: the press or the paint sprayer. Its work is harmed when the belt moves
 * while it acts, so a program stops the belt around {@link #performAction()}.
 */
public interface Tool {

    /**
     * Blocks until a widget of the given kind reaches this tool. The belt keeps moving: the
     * program must stop it.
     */
    void waitFor(Widget widget) throws InterruptedException;

    /** Runs one cycle of the tool (pressing or spraying) and returns when it has ended. */
    void performAction() throws InterruptedException;

    /** How far the tool reaches: for the press, 0 when up and 1 when fully down. */
    double extent();

    /** Tells whether the tool is running a cycle. */
    boolean isActive();
}
