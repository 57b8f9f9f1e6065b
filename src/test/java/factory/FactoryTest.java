/*
 * Tests the factory simulation with its clock at rate 8: each test gets a new simulation with the
 * belt running, works on widgets at the press (120) and the painter (280), and watches them come
 * off the belt. Tool calls block until a widget arrives or the work is done, so a treatment waits,
 * stops the belt, acts and restarts it. The debris factory draws nothing and only counts
 * fragments. One test runs the whole example until its label reports that the benchmark passed.
 */
package factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import factory.control.Debris;
import factory.control.Simulation;
import factory.control.Splatter;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.widgets.BlueMarbleView;
import factory.view.widgets.GoldenEggView;
import factory.view.widgets.GreenBlobView;
import factory.view.widgets.WidgetView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import util.ui.SwingAccess;

/**
 * Each test fails after 30 seconds, since several of them loop until a widget or a label appears.
 */
@Timeout(30)
class FactoryTest {

    private final AtomicInteger drops = new AtomicInteger();
    /**
     * Maps each widget kind to its view's constructor; each fragment the simulation asks for adds
     * one to drops.
     */
    private final Simulation<WidgetView> sim = new Simulation<>(kind -> switch (kind) {
        case BLUE_MARBLE -> BlueMarbleView::new;
        case GREEN_BLOB -> GreenBlobView::new;
        case GOLDEN_EGG -> GoldenEggView::new;
    }, t -> {
        drops.incrementAndGet();
        return new Debris.Fragment(280, 108, 0, -100, 0, 0) {
            @Override
            public void draw(Graphics2D g) { }
        };
    });

    /**
     * JUnit builds a new instance for each test method, so each test starts its own simulation
     * with the belt on.
     */
    FactoryTest() {
        sim.clock.setRate(8);
        sim.start();
        sim.conveyor.on();
    }

    @AfterEach
    void pause() {
        sim.clock.setRate(0);
    }

    /** The widget whose centre is within the tool's reach of x. */
    private WidgetView widgetAt(double x) {
        for (WidgetView w : sim.conveyor) {
            // A widget matches within 16 units either side: for x = 120, positions strictly
            // between 104 and 136.
            if (Math.abs(w.position - x) < 16) {
                return w;
            }
        }
        throw new AssertionError("no widget at " + x);
    }

    /** Waits for a widget of the kind at the tool, stops the belt, works on it, restarts. */
    private WidgetView treat(Tool tool, Widget kind, double x) throws InterruptedException {
        tool.waitFor(kind);
        // The belt is stopped before the widget is found and worked on, so it stays under the tool
        // the whole time.
        sim.conveyor.off();
        WidgetView w = widgetAt(x);
        tool.performAction();
        sim.conveyor.on();
        return w;
    }

    private void awaitCompletion(WidgetView... ws) throws InterruptedException {
        List<WidgetView> left = new ArrayList<>(List.of(ws));
        while (!left.isEmpty()) {
            // Removing by equality ignores completed widgets that were not asked for; the loop
            // ends once each given one has come off.
            left.remove(sim.conveyor.awaitNextCompletedItem());
        }
    }

    @Test
    void widgetsTreatedOnTheStoppedBeltPass() throws InterruptedException {
        WidgetView blob = treat(sim.press, Widget.GREEN_BLOB, 120);
        WidgetView marble = treat(sim.painter, Widget.BLUE_MARBLE, 280);
        awaitCompletion(blob, marble);
        assertTrue(blob.isOk());
        assertTrue(marble.isOk());
    }

    @Test
    void exampleReachesTheBenchmark() throws InterruptedException {
        FactoryExample.main(new String[0]);
        Frame frame = Stream.of(Frame.getFrames()).filter(f -> f.getTitle().equals("Widget Factory"))
                .findFirst().orElseThrow();
        // Moves the rate slider to its maximum on the event thread.
        SwingAccess.getConfined(() -> {
            JSlider rate = components(frame, JSlider.class).get(0);
            rate.setValue(rate.getMaximum());
            return null;
        });
        String status = "";
        while (!status.equals("BENCHMARK TEST PASSED")) {
            Thread.sleep(100);
            // Polls the labels every 100 ms for TOO SLOW, which fails the test, or for a text
            // starting with BENCHMARK; an empty string means neither is shown yet.
            status = SwingAccess.getConfined(() -> components(frame, JLabel.class).stream()
                    .map(JLabel::getText).filter(t -> "TOO SLOW".equals(t) || t != null && t.startsWith("BENCHMARK"))
                    .findFirst().orElse(""));
            assertFalse(status.equals("TOO SLOW"));
        }
    }

    private static <T> List<T> components(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first: a match is added before its own descendants are searched, so components in
        // nested panels are found too.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    @Test
    void wrongOrMissingTreatmentFails() throws InterruptedException {
        WidgetView marble = treat(sim.press, Widget.BLUE_MARBLE, 120);
        awaitCompletion(marble);
        // The marble was pressed instead of painted, so it fails.
        assertFalse(marble.isOk());
        WidgetView w;
        while ((w = sim.conveyor.awaitNextCompletedItem()).kind != Widget.GREEN_BLOB) {
            // Untreated widgets up to the next blob: golden eggs pass and marbles fail, and the
            // blob itself, left unpressed, fails too.
            assertEquals(w.kind == Widget.GOLDEN_EGG, w.isOk());
        }
        assertFalse(w.isOk());
    }

    @Test
    void pressingOnAMovingBeltDamages() throws InterruptedException {
        sim.press.waitFor(Widget.GREEN_BLOB);
        sim.conveyor.off();
        WidgetView blob = widgetAt(120);
        Thread press = new Thread(() -> {
            try {
                sim.press.performAction();
            } catch (InterruptedException e) {
                throw new Error(e);
            }
        });
        press.start();
        // Spins until the press is fully down, then restarts the belt beneath it, so the blob is
        // fully pressed while it moves.
        while (sim.press.extent() < 1) {
            Thread.onSpinWait();
        }
        sim.conveyor.on();
        press.join();
        awaitCompletion(blob);
        assertEquals(1.0, blob.pressed());
        assertFalse(blob.isOk());
    }

    @Test
    void paintingOnAMovingBeltSplattersAndThrowsDrops() throws InterruptedException {
        sim.painter.performAction();
        Splatter.Region region = sim.splatter.iterator().next();
        double start = region.start(), length = region.length();
        // Painting the moving belt leaves one region longer than 50 and throws more than ten
        // drops.
        assertTrue(length > 50, "length " + length);
        assertTrue(drops.get() > 10);
        while (region.start() == start) {
            Thread.sleep(1);
        }
        // The region moves with the belt but keeps its length.
        assertEquals(length, region.length());
        sim.conveyor.off();
        sim.painter.performAction();
        int regions = 0;
        for (Splatter.Region r : sim.splatter) {
            regions++;
        }
        assertEquals(1, regions, "painting on the stopped belt splatters nothing");
    }

    @Test
    void waitForReturnsOncePerWidgetOfItsKind() throws InterruptedException {
        for (Widget kind : Widget.values()) {
            sim.press.waitFor(kind);
            sim.conveyor.off();
            // Each kind's waitFor returns with a widget of that kind under the press at 120.
            assertEquals(kind, widgetAt(120).kind);
            Thread again = new Thread(() -> {
                try {
                    sim.press.waitFor(kind);
                } catch (InterruptedException e) {
                    // expected: it waits for the next one
                }
            });
            again.start();
            again.join(200);
            // A second waitFor still blocking after 200 ms shows that it does not return again for
            // the widget already under the press.
            assertTrue(again.isAlive());
            again.interrupt();
            sim.conveyor.on();
        }
    }
}
