package bwb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import bwb.mp.MPMidlet;
import bwb.mp.library.MLItem;
import bwb.mp.listview.LvDataMgr;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.Menu;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import bwb.mp.listview.LvFrame;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.Menu;

/**
 * Test helper: the program started from its MIDlet class in a headless MicroEmulator in this JVM
 * (one per JVM), with keys and a picture of the screen.
 */
public class Handset {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The phone's folder (user.home); its file roots lie in .microemulator/filesystem. */
	public static File home;

	/** URLs the MIDlet handed to platformRequest: the headless emulator only reports them. */
	public static final Vector platformRequests = new Vector();
	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void start(String name, Integer proxyPort) throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (text != null && text.startsWith(REQUEST)) platformRequests.addElement(text.substring(REQUEST.length()));
			}
		});
		home = new File("target/handset-" + name).getAbsoluteFile();
		deleteAll(home);
		new File(home, ".microemulator/filesystem/e:/Music").mkdirs();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		if (proxyPort != null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		}
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--impl", "org.microemu.cldc.file.FileSystem",
				"--device", "org/microemu/device/resizable/device240x320.xml",
				"--logCallLocation", "false", "bwb.bootstrap.MPMidlet",
				"--propertiesjad", new File("MPMidlet.jad").getAbsolutePath() });
		pause(500);
	}

	public static File music(String name) {
		return new File(home, ".microemulator/filesystem/e:/Music/" + name);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static void key(int code) {
		DisplayAccess d = display(); // a key may end the MIDlet before its release
		d.keyPressed(code);
		d.keyReleased(code);
		pause(200);
	}

	/** Opens the current view's options menu ("Vælg") and chooses the item with that label. */
	public static void choose(String label) {
		key(SOFT_LEFT);
		final Menu menu = ((BaseView) current()).optionsMenu;
		int target = -1;
		for (int i = 0; i < menu.getItems().size() && target < 0; i++) {
			if (i > 0 && !menu.getItem(i).isSeparator()) tap(DOWN);
			if (label.equals(menu.getItem(i).label)) target = i;
		}
		final int at = target;
		if (at < 0 || !waitFor(2000, () -> menu.selectedIndex == at))
			throw new IllegalStateException("no menu item " + label);
		key(FIRE);
	}

	/** Moves the list's selection down to the row with that name. */
	public static void select(LvFrame list, String name) {
		for (int i = 0; i < 20 && !(list.actView.getSelectedItem() != null && name.equals(list.actView.getSelectedItem().name)); i++) {
			tap(DOWN);
			pause(60);
		}
		if (!name.equals(list.actView.getSelectedItem().name))
			throw new IllegalStateException("no row " + name);
	}

	private static void tap(int code) {
		DisplayAccess d = display(); // a key may end the MIDlet before its release
		d.keyPressed(code);
		d.keyReleased(code);
	}

	/** Waits up to ms for the condition; returns it. */
	public static boolean waitFor(long ms, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			pause(50);
		return condition.getAsBoolean();
	}

	/**
	 * Writes a song of silent MPEG1 Layer III frames (128 kbit/s, about 26 ms each) to the music
	 * folder, with an ID3v2.2 or 2.3 tag (v2 = 2 or 3, 0 for none) and, if v1, an ID3v1 tag (genre
	 * then a number), of title, artist, album and genre.
	 */
	public static File mp3(String name, int v2, boolean v1, String title, String artist, String album, String genre,
			int frames) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] values = { title, artist, album, genre };
		if (v2 > 0) {
			String[] ids = v2 == 2 ? new String[] { "TT2", "TP1", "TAL", "TCO" } : new String[] { "TIT2", "TPE1", "TALB", "TCON" };
			ByteArrayOutputStream tag = new ByteArrayOutputStream();
			for (int i = 0; i < 4; i++) {
				byte[] text = values[i].getBytes("ISO-8859-1");
				int n = text.length + 1;
				tag.write(ids[i].getBytes("ISO-8859-1"));
				if (v2 > 2) tag.write(n >>> 24);
				tag.write(new byte[] { (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
				if (v2 > 2) tag.write(new byte[2]);
				tag.write(0);
				tag.write(text);
			}
			int size = tag.size();
			out.write(new byte[] { 'I', 'D', '3', (byte) v2, 0, 0, 0, (byte) (size >> 14), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) });
			tag.writeTo(out);
		}
		for (int i = 0; i < frames; i++) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 });
			out.write(new byte[413]);
		}
		if (v1) {
			byte[] t = new byte[128];
			System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, t, 0, 3);
			for (int i = 0; i < 3; i++) {
				byte[] b = values[i].getBytes("ISO-8859-1");
				System.arraycopy(b, 0, t, 3 + 30 * i, Math.min(30, b.length));
			}
			t[127] = (byte) Integer.parseInt(genre);
			out.write(t);
		}
		File f = music(name);
		f.getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream(f);
		out.writeTo(file);
		file.close();
		return f;
	}

	/** Polls the condition every 100 ms for up to 10 s; true once it holds. */
	public static boolean waitFor(Condition c) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (c.holds()) return true;
			pause(100);
		}
		return c.holds();
	}

	/** The text of the alert shown on the current view, lines joined, spaces collapsed; "" without one. */
	public static String alert() {
		Displayable d = current();
		AlertPanel a = d instanceof BaseView ? ((BaseView) d).activeAlert : null;
		if (a == null) return "";
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < a.lines.size(); i++) b.append(a.lines.elementAt(i)).append(' ');
		return b.toString().replaceAll("\\s+", " ").trim();
	}

	public static MPMidlet midlet() {
		return (MPMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** The names of the rows of the list view, each followed by '|'. */
	public static String rows() {
		Vector data = midlet().lvFrame.actView.getData();
		StringBuffer b = new StringBuffer();
		for (int i = 0; data != null && i < data.size(); i++) b.append(((MLItem) data.elementAt(i)).name).append('|');
		return b.toString();
	}

	public static MLItem row(String name) {
		LvDataMgr view = midlet().lvFrame.actView;
		int i = view.indexOf(name);
		if (i < 0) throw new AssertionError(name + " not in " + rows());
		return view.getItemAt(i);
	}

	/** Moves the selection of the list view to the named row and presses FIRE. */
	public static void open(String name) throws Exception {
		waitFor(() -> alert().length() == 0);
		LvDataMgr view = midlet().lvFrame.actView;
		int i = view.indexOf(name);
		if (i < 0) throw new AssertionError(name + " not in " + rows());
		while (view.selectedIndex < i) key(DOWN);
		while (view.selectedIndex > i) key(UP);
		key(FIRE);
	}

	/** Back to the home list by LEFT. */
	public static void home() {
		for (int i = 0; i < 10 && midlet().lvFrame.actView.level != LvDataMgr.LEVEL_TOP; i++) key(LEFT);
	}

	/** Opens the options menu of the current view with the left soft key and chooses the item. */
	public static void menu(String label) throws Exception {
		waitFor(() -> alert().length() == 0);
		key(SOFT_LEFT);
		Menu m = ((BaseView) current()).optionsMenu;
		for (int i = 0; i < m.items.size() && !m.getItem(m.selectedIndex).label.equals(label); i++) key(DOWN);
		if (!m.getItem(m.selectedIndex).label.equals(label)) throw new AssertionError("no menu item " + label);
		key(FIRE);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static BufferedImage screen() {
		J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage img = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
		dd.paintDisplayable(img.createGraphics(), 0, 0, dd.getFullWidth(), dd.getFullHeight());
		return img;
	}

	public static void saveScreen(String name) throws Exception {
		ImageIO.write(screen(), "png", new File("target/" + name + ".png"));
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) for (int i = 0; i < children.length; i++) deleteAll(children[i]);
		f.delete();
	}
}
