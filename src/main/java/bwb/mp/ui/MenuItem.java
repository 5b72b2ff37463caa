package bwb.mp.ui;

/**
 * One option of a menu: its label and its option code.
 */
public class MenuItem {
	public static final MenuItem SEPARATOR = new MenuItem("", -1);

	public String label;
	public int code;

	public MenuItem(String label, int code) {
		this.label = label;
		this.code = code;
	}

	public boolean isSeparator() {
		return this == SEPARATOR;
	}
}
