package bwb.mp.ui;

/**
 * A rectangle on the screen.
 */
public class Rect {
	public int x, y, width, height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
