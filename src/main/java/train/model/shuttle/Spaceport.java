/*
 * Defines each spaceport as a pair of locations: a train stop and a nearby landing site. The train
 * stop is looked up in the segment map, and the shuttle flies to and from the landing site. The
 * spaceports form a fixed table, from which pick returns one at random.
 */
package train.model.shuttle;

import util.Location;
import util.RandomSet;

public class Spaceport {

	private final Location trainStop;
	private final Location landingSite;

	public Spaceport(Location trainStop, Location landingSite) {
		this.trainStop = trainStop;
		this.landingSite = landingSite;
	}

	public Location trainStop() {
		return trainStop;
	}

	public Location landingSite() {
		return landingSite;
	}

	/**
	 * A fixed table of 13 spaceports, built once when the class loads. Each entry gives the train
	 * stop first and the landing site second.
	 */
	private static final RandomSet<Spaceport> SPACEPORTS =
		new RandomSet<>(
			// Train stop -> Landing Site
			new Spaceport(new Location( 1950, 570 ), new Location( 1875, 600 )),
			new Spaceport(new Location(  650, 1050 ), new Location( 575, 1070 )),
			new Spaceport(new Location(  750, 810 ), new Location( 825, 765 )),
			new Spaceport(new Location( 1150, 310 ), new Location( 1225, 300 )),
			new Spaceport(new Location(  430, 350 ), new Location( 400, 430 )),
			new Spaceport(new Location(  210, 1150 ), new Location( 250, 1075 )),
			new Spaceport(new Location( 1048, 432 ), new Location( 1050, 275 )),
			new Spaceport(new Location( 1650, 390 ), new Location( 1575, 415 )),
			new Spaceport(new Location( 1750, 1050 ), new Location( 1775, 1165 )),
			new Spaceport(new Location(  994, 1234 ), new Location( 1025, 1150 )),
			new Spaceport(new Location( 1642, 912 ), new Location( 1675, 825 )),
			new Spaceport(new Location(  788, 1142 ), new Location( 875, 1170 )),
			new Spaceport(new Location( 1788, 358 ), new Location( 1875, 320 ))
		);

	/**
	 * Delegates to RandomSet.pick, so each new flight may land at a different spaceport.
	 */
	public static Spaceport pick() {
		return SPACEPORTS.pick();
	}
}
