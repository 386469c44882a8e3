package utilities.geom;

/**
 * A pair of {@code double} values, used by {@link vic.routing.MuskingumNetwork} to hold the state of an element.
 * 
 */
public class Point2D {

	/**
	 * The x coordinate (the previous inflow of an element).
	 */
	public double x;

	/**
	 * The y coordinate (the previous outflow of an element).
	 */
	public double y;

	/**
	 * Constructs a point.
	 * 
	 * @param x
	 *            {@link #x}
	 * @param y
	 *            {@link #y}
	 */
	public Point2D(double x, double y) {
		// Any double is stored as given, NaN and negative flows included, with no check.
		this.x = x;
		this.y = y;
	}
}
