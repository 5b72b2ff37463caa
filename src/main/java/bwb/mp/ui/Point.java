package bwb.mp.ui;

/**
 * A position or a size on the screen.
 */
public class Point {
	public int x, y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Adds p to this point in place.
	 */
	public void add(Point p) {
		x += p.x;
		y += p.y;
	}
}
