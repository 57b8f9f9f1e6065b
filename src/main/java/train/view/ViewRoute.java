package train.view;

import java.awt.Color;
import java.util.List;
import java.util.stream.Stream;

import train.model.DockableSegment;
import train.model.Route;

import util.Location;
import util.SimulationClock;
import util.ui.SwingAccess;

/** A route with its status label, whose train is drawn on its segments. */
class ViewRoute extends Route {
	/** This route's segments in travel order, shared with crossing routes. */
	final List<ViewSegment> segments;
	private final StatusPanel.Label label;

	ViewRoute(Location[] locations, Color color, SimulationClock clock, StatusPanel statusPanel,
			DockableSegment.SegmentMap<ViewSegment> map) {
		super(locations, color, clock, map, ViewSegment::new);
		// This runs after super() has put every location in the map, so each lookup finds the
		// shared segment.
		segments = Stream.of(locations).map(map::getExistingSegmentAt).toList();
		// The label is created on the Swing event thread.
		label = SwingAccess.getConfined(() -> statusPanel.new Label(this));
		// The label shows the owner thread's name, and the panel watches that thread end.
		addSwingListener(this::ownerThread, owner -> {
			// Until a thread calls nextSegment() the owner is null and the label keeps its text.
			if (owner != null) {
				label.setText(owner.getName());
				statusPanel.updateEntry(this, owner);
			}
		});
	}

	StatusPanel.Label getLabel() {
		return label;
	}

	@Override
	protected void trainMoved(DockableSegment place, boolean entered) {
		((ViewSegment) place).trainColor = entered ? color : null;
	}
}
