package factory;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.FactoryView;

/**
 * Runs the factory: one thread presses the green blobs, another paints the blue marbles. They
 * share a monitor so that the belt runs only while neither tool works.
 */
public class FactoryExample {

    private static Conveyor conveyor;
    /** The number of tools at work, guarded by FactoryExample.class. */
    private static int working = 0;

    /** Starts the factory, the belt and the two tool threads. */
    public static void main(String[] args) {
        FactoryView factory = new FactoryView();
        conveyor = factory.getConveyor();
        Tool press = factory.getPressTool();
        Tool paint = factory.getPaintTool();
        factory.startSimulation();
        conveyor.on();
        new Thread(() -> treat(press, Widget.GREEN_BLOB), "press").start();
        new Thread(() -> treat(paint, Widget.BLUE_MARBLE), "paint").start();
    }

    /** Stops the belt for every widget of the given kind and works on it with the tool. */
    private static void treat(Tool tool, Widget kind) {
        try {
            while (true) {
                // Waiting is done outside the lock, so the other thread can still stop and restart
                // the belt meanwhile.
                tool.waitFor(kind);
                synchronized (FactoryExample.class) {
                    // Only the first tool to start stops the belt. A second one finds working at 1
                    // and leaves it off.
                    if (working++ == 0) {
                        conveyor.off();
                    }
                }
                tool.performAction();
                synchronized (FactoryExample.class) {
                    // Only the last tool to finish restarts the belt, so the belt never moves
                    // under a tool still working.
                    if (--working == 0) {
                        conveyor.on();
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }
}
