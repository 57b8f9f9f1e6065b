package util;

import java.util.stream.Stream;

/** An immutable point with integer coordinates, equal to any other point at the same place. */
public record Location(int x, int y) {

    /**
     * Reads locations from whitespace-separated {@code x,y} pairs, as in the route data.
     * The empty string gives an empty array.
     */
    public static Location[] fromData(String data) {
        // Trimming and dropping empty pieces lets blank input give no locations. "1,2 30,40" gives
        // two. A pair without a comma or a number throws.
        return Stream.of(data.trim().split("\\s+"))
            .filter(pair -> !pair.isEmpty())
            .map(pair -> pair.split(","))
            .map(xy -> new Location(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])))
            .toArray(Location[]::new);
    }
}
